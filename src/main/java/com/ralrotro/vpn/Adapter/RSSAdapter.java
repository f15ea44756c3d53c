/*
 * Shows RSSItem entries as list_item_feed rows with a title, a description and a Picasso
 * thumbnail, and opens the item's link through an ACTION_VIEW intent when a row is tapped.
 */
package com.ralrotro.vpn.Adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotro.vpn.Model.RSSItem;
import com.ralrotro.vpn.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RSSAdapter extends RecyclerView.Adapter<RSSAdapter.CustomViewHolder> {

    /**
     * Used both for the Picasso image loads and for starting the viewer activity.
     */
    Context context;
    List<RSSItem> items;

    public RSSAdapter(Context context, List<RSSItem> items){
        this.context = context;
        this.items = items;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_feed, parent, false);
        return new CustomViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int position) {
        final RSSItem item = items.get(position);
        holder.textTitle.setText(item.getTitle());
        holder.textDescription.setText(item.getDescription());

        // The image is scaled to 100 by 100 pixels, center-cropped to fill that box, and loaded
        // into the row's image view.
        Picasso.with(context)
                .load(item.getImage())
                .centerCrop()
                .resize(100, 100)
                .into(holder.imageView);

        //set on click listener
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is captured as a final variable, so a tap opens the link of the item
                // bound at that time; whichever installed app handles the URI's scheme receives
                // it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(item.getLink()));
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the three row views once per inflated row so later binds only set their content.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder{
        protected ImageView imageView;
        protected TextView textTitle;
        protected TextView textDescription;

        public CustomViewHolder(View v) {
            super(v);

            imageView = (ImageView) v.findViewById(R.id.feed_image);
            textTitle = (TextView) v.findViewById(R.id.feed_title);
            textDescription = (TextView) v.findViewById(R.id.feed_description);
        }
    }
}
