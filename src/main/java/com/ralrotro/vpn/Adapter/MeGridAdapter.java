/*
 * Adapts a list of MeItem entries to a grid by inflating item_grid cells and filling each one with
 * the item's title resource and icon. The list is stored by reference and never copied, so the
 * count and cells follow whatever the caller changes in it before the grid asks again.
 */
package com.ralrotro.vpn.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotro.vpn.Model.MeItem;
import com.ralrotro.vpn.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Action grid of the account screen. An item's icon is loaded from its iconUrl when that is set,
 * else taken from its iconResId.
 */
public class MeGridAdapter extends BaseAdapter {
    Context context;
    List<MeItem> items;

    public MeGridAdapter(Context context, List<MeItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are added to or removed from
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused as they are, and only a null convertView costs an inflation;
        // inflating with attachToRoot false leaves adding the cell to the grid.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grid, parent, false);
        }
        MeItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.item_title)).setText(item.getNameResId());
        ImageView iconView = (ImageView) convertView.findViewById(R.id.item_img);
        // A non-empty URL wins and is loaded with Picasso. A null or empty URL falls back to the
        // bundled iconResId, which also replaces any image left in a recycled cell.
        if (item.getIconUrl() != null && !item.getIconUrl().isEmpty()) {
            Picasso.with(context).load(item.getIconUrl()).into(iconView);
        } else {
            iconView.setImageResource(item.getIconResId());
        }
        return convertView;
    }
}
