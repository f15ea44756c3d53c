/*
 * Binds App entries to a RecyclerView grid where tapping an icon toggles whether that app is
 * selected, shows or hides a check mark and writes the change straight to the database through
 * Sugar ORM. Selecting saves the bound App record; deselecting deletes the first stored record
 * with the same package name. A touch listener tints the cell while it is pressed and returns
 * false, so the click listener still fires.
 */
package com.ralrotro.vpn.Adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotro.vpn.Model.App;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.orm.SugarRecord;

import java.util.List;

public class AppGridAdapter extends RecyclerView.Adapter<AppGridAdapter.ViewHolder> {
    /**
     * Taken from the parent in onCreateViewHolder; it stays null until the first holder is
     * created.
     */
    Context context;
    List<App> apps;
    List<App> allApps;

    public AppGridAdapter(List<App> apps) {
        this.apps = apps;
    }

    @Override
    public AppGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_grid, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final AppGridAdapter.ViewHolder holder, int position) {
        // Reloads every stored App from the database on each bind.
        allApps = SugarRecord.listAll(App.class);

        final App app = apps.get(position);
        // A package that cannot be found gets the "Add apps" label and the default activity icon.
        holder.textView.setText(loadLabel(app.getPkgName()));
        holder.imageView.setImageDrawable(loadIcon(app.getPkgName()));
        if (app.isSelected()) {
            holder.selectTag.setVisibility(View.VISIBLE);
        } else {
            holder.selectTag.setVisibility(View.GONE);
        }
        // The listener changes the bound App object itself, so the toggled state survives rebinds
        // of this position as long as the list holds the same object.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.isSelected()) {
                    holder.selectTag.setVisibility(View.GONE);
                    app.setIsSelected(false);

                    // PKG_NAME is the Sugar column for pkgName; the record is matched by package
                    // name rather than by this object's id.
                    final App deleteApp = App.find(App.class, "PKG_NAME=?", app.getPkgName()).get(0);
                    deleteApp.delete();
                } else {
                    holder.selectTag.setVisibility(View.VISIBLE);
                    app.setIsSelected(true);

                    // Sugar's save inserts the record, or updates it if it already has an id.
                    app.save();
                }
            }
        });
        // DOWN tints the cell, and both UP and CANCEL restore white, so a gesture that slides off
        // the cell does not leave it tinted.
        holder.imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    holder.itemView.setBackgroundResource(R.color.colorDividingLine);

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    holder.itemView.setBackgroundResource(android.R.color.white);
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    holder.itemView.setBackgroundResource(android.R.color.white);
                }
                // Returning false leaves the event unconsumed, so the click listener above still
                // runs.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    private Drawable loadIcon(String pkgName) {
        PackageManager pm = MyApplication.getAppContext().getPackageManager();
        Drawable d;
        try {
            d = pm.getApplicationIcon(pkgName);
        } catch (PackageManager.NameNotFoundException e) {
            d = pm.getDefaultActivityIcon();
        }
        return d;
    }

    private String loadLabel(String pkgName) {
        PackageManager pm = MyApplication.getAppContext().getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (String) (info != null ? pm.getApplicationLabel(info) : "Add apps");
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public ImageView imageView;
        public ImageView selectTag;

        public ViewHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.item_title);
            imageView = (ImageView) itemView.findViewById(R.id.item_img);
            selectTag = (ImageView) itemView.findViewById(R.id.item_choose);
        }
    }
}
