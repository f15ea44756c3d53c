/*
 * Adapts a list of Vpn servers to a ListView. Each row shows the server name, a check mark for the
 * chosen server, a country flag, and either a signal-quality icon or a spinner. A null list passed
 * to the constructor is replaced by an empty one, so getCount returns 0 instead of throwing.
 * getView reuses rows through a VpnViewHolder tag, maps the numeric status to a drawable, and
 * hides the row for a null entry.
 */
package com.ralrotro.vpn.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrotro.vpn.Model.Vpn;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.NationalFlagUtil;

import java.util.ArrayList;
import java.util.List;

public class VpnListAdapter extends BaseAdapter {
    private Context appContext = MyApplication.getAppContext();
    private List<Vpn> vpns;
    private LayoutInflater inflater;

    public VpnListAdapter(Context context, List<Vpn> vpns) {
        if (vpns == null) {
            this.vpns = new ArrayList<Vpn>();
        } else {
            this.vpns = vpns;
        }
        // The inflater comes from the context passed in, so rows are inflated with that context's
        // theme.
        inflater = LayoutInflater.from(context);
    }

    public void setMarked(boolean checked) {
    }

    @Override
    public int getCount() {
        return vpns.size();
    }

    @Override
    public Object getItem(int position) {
        return vpns.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when entries are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Vpn vpn = vpns.get(position);
        VpnViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, and the holder is kept in the tag so recycled rows skip
            // the lookups.
            convertView = inflater.inflate(R.layout.list_item, null);
            holder = new VpnViewHolder();
            holder.statusImage = (ImageView) convertView.findViewById(R.id.status_ImageView);
            holder.titleText = (TextView) convertView.findViewById(R.id.title_TextView);
            holder.statusMarkImage = (ImageView) convertView.findViewById(R.id.status_mark_ImageView);

            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            holder.countryFlagImage = (ImageView) convertView.findViewById(R.id.country_flag);
            convertView.setTag(holder);
        } else {
            holder = (VpnViewHolder) convertView.getTag();
        }
        // A null entry still counts toward getCount, but its row is hidden.
        if (vpn != null) {
            convertView.setVisibility(View.VISIBLE);
            holder.titleText.setText(vpn.getName());
            if (vpn.isChecked()) {
                holder.statusMarkImage.setVisibility(View.VISIBLE);
            } else {
                holder.statusMarkImage.setVisibility(View.GONE);
            }
            // status -1 means the server is still being checked
            switch (vpn.getStatus()) {
                // At status 0, only the checked server gets the status_none icon; other servers
                // get resource 0, which leaves the image empty.
                case 0:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusImage.setVisibility(View.VISIBLE);
                    if (vpn.isChecked()) {
                        holder.statusImage.setImageResource(R.drawable.status_none);
                    } else {
                        holder.statusImage.setImageResource(0);
                    }
                    break;
                case -1:
                    holder.statusImage.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    break;
                // Statuses 1, 2 and 3 step from poor to normal to good.
                case 1:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusImage.setVisibility(View.VISIBLE);
                    holder.statusImage.setImageResource(R.drawable.status_poor);
                    break;
                case 2:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusImage.setVisibility(View.VISIBLE);
                    holder.statusImage.setImageResource(R.drawable.status_normal);
                    break;
                case 3:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusImage.setVisibility(View.VISIBLE);
                    holder.statusImage.setImageResource(R.drawable.status_good);
                    break;

                // Any other value, for example 4 or -2, shows the status view with no image.
                default:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusImage.setVisibility(View.VISIBLE);
                    holder.statusImage.setImageResource(0);
                    break;
            }

            // The flag is set on every bind, so a recycled row never keeps another server's flag.
            int flag = NationalFlagUtil.getFlagResId(vpn.getCountry());
            holder.countryFlagImage.setImageResource(flag);
        } else {
            convertView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches the row's five child views; each bind in getView sets all of them again.
     */
    static class VpnViewHolder {
        public ImageView statusImage;
        public ProgressBar progressBar;
        public TextView titleText;
        public ImageView statusMarkImage;
        public ImageView countryFlagImage;

        private VpnViewHolder() {}
    }
}
