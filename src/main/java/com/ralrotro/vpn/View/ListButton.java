/*
 * Row widget that inflates the listbutton layout and shows a title together with at most one of a
 * picture, a version text or a switch icon, chosen by setMode. It listens to its own touches,
 * tinting its background while pressed and returning to white afterwards, and still lets click
 * listeners run.
 */
package com.ralrotro.vpn.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrotro.vpn.R;

public class ListButton extends RelativeLayout implements View.OnTouchListener{

    /**
     * Only MODE_DEFAULT, MODE_VERSION and MODE_SETTINGS change the layout; MODE_NONE and any
     * unknown value show the title alone.
     */
    public static final int MODE_NONE=-1;
    public static final int MODE_DEFAULT=0;
    public static final int MODE_VERSION=1;
    public static final int MODE_SETTINGS=2;

    private ImageView mainImage;
    private ImageView iconView;
    private TextView titleView;
    private TextView versionView;
    private ImageButton switchButton;


    public ListButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.listbutton, this);
        mainImage=(ImageView)findViewById(R.id.imageView1);
        iconView=(ImageView)findViewById(R.id.icon);
        titleView=(TextView)findViewById(R.id.textTitle);
        versionView=(TextView)findViewById(R.id.textView2);
        switchButton=(ImageButton)findViewById(R.id.switch1);
        // White is the resting background, the same colour onTouch restores.
        setBackgroundResource(android.R.color.white);
        setOnTouchListener(this);
    }

    public ListButton(Context context){
        super(context);
    }

    /**
     * Every case sets all five views, so modes can be switched in any order without leftovers from
     * an earlier mode.
     */
    public void setMode(int mode){
        switch (mode){
            case MODE_DEFAULT:
                titleView.setVisibility(VISIBLE);
                switchButton.setVisibility(GONE);
                mainImage.setVisibility(VISIBLE);
                versionView.setVisibility(GONE);
                iconView.setVisibility(GONE);
                break;
            case MODE_SETTINGS:
                titleView.setVisibility(VISIBLE);
                switchButton.setVisibility(VISIBLE);
                mainImage.setVisibility(GONE);
                versionView.setVisibility(GONE);
                iconView.setVisibility(GONE);
                break;
            case MODE_VERSION:
                titleView.setVisibility(VISIBLE);
                switchButton.setVisibility(GONE);
                mainImage.setVisibility(GONE);
                versionView.setVisibility(VISIBLE);
                iconView.setVisibility(GONE);
                break;
            case MODE_NONE:
                titleView.setVisibility(VISIBLE);
                switchButton.setVisibility(GONE);
                mainImage.setVisibility(GONE);
                versionView.setVisibility(GONE);
                iconView.setVisibility(GONE);
                break;
            // Unknown modes give the same result as MODE_NONE.
            default:
                titleView.setVisibility(VISIBLE);
                switchButton.setVisibility(GONE);
                mainImage.setVisibility(GONE);
                versionView.setVisibility(GONE);
                iconView.setVisibility(GONE);
                break;
        }
    }

    public void setImageResource(int resourceId){
        mainImage.setImageResource(resourceId);
    }

    public void setTitleText(String info){
        titleView.setText(info);
    }

    public void setTextView2Text(CharSequence info){
        versionView.setText(info);
    }

    /**
     * Only the drawable changes; an ImageButton has no checked state, so nothing here keeps the
     * value.
     */
    public void setSwitchValue(boolean isChecked){
        if(isChecked){
            switchButton.setImageResource(R.drawable.switcher_open);
        }else{
            switchButton.setImageResource(R.drawable.switcher_close);
        }
    }

    /**
     * Callers attach their own click handling to the switch through this getter.
     */
    public ImageButton getSwitch(){
        return switchButton;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN tints the row, and every other action, including moves while the finger is
        // still down, restores white.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                setBackgroundResource(R.color.colorBlank);
                break;
            case MotionEvent.ACTION_UP:
                setBackgroundResource(android.R.color.white);
                break;
            case MotionEvent.ACTION_CANCEL:
                setBackgroundResource(android.R.color.white);
                break;
            default:
                setBackgroundResource(android.R.color.white);
                break;
        }
        // Returning false leaves the event unconsumed, so the view's normal touch handling and its
        // click listener still run.
        return false;
    }
}
