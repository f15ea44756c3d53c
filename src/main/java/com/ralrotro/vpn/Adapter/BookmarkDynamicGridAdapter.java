/*
 * Feeds a draggable grid of Bookmark entries through the same item_grid layout as the app grid,
 * with child views cached in a BookmarkGridItemHolder kept in each cell's tag. bind picks a
 * built-in icon by matching the bookmark title, ignoring case, against a few known names, and
 * gives the add-new placeholder its own title and plus icon. In edit mode, which is fixed at
 * construction, real bookmarks shake and show a delete button. That button removes the record from
 * the database and from the bookmarks list, then posts a BookmarkDeleteEvent.
 */
package com.ralrotro.vpn.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotro.vpn.Event.BookmarkDeleteEvent;
import com.ralrotro.vpn.Model.Bookmark;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;

import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.greenrobot.eventbus.EventBus;

public class BookmarkDynamicGridAdapter extends BaseDynamicGridAdapter {
    /**
     * Set once in the constructor; it decides on every bind whether real bookmarks shake and show
     * the delete button.
     */
    boolean editMode;
    Context context;
    List<Bookmark> bookmarks;

    public BookmarkDynamicGridAdapter(Context context, List<Bookmark> bookmarks, int columnCount, boolean editMode) {
        super(context, bookmarks, columnCount);
        this.editMode = editMode;
        this.context = context;
        this.bookmarks = bookmarks;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BookmarkGridItemHolder holder;
        if (convertView == null) {
            // Inflated without a parent, and the holder is then stored in the tag so recycled
            // cells skip the lookups.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_grid, null);
            holder = new BookmarkGridItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BookmarkGridItemHolder) convertView.getTag();
        }

        Bookmark bookmark = (Bookmark) getItem(position);
        holder.bind(bookmark, position);
        return convertView;
    }

    class BookmarkGridItemHolder {
        public View rootView;
        public TextView titleView;
        public ImageView iconView;
        public ImageView chooseView;
        public ImageView adView;
        public ImageView deleteView;

        private BookmarkGridItemHolder(View convertView) {
            rootView = convertView;
            titleView = (TextView) convertView.findViewById(R.id.item_title);
            iconView = (ImageView) convertView.findViewById(R.id.item_img);
            chooseView = (ImageView) convertView.findViewById(R.id.item_choose);
            adView = (ImageView) convertView.findViewById(R.id.item_ad);
            deleteView = (ImageView) convertView.findViewById(R.id.item_del);
        }

        /**
         * Visibility and icon are set on every call because cells are recycled between bookmarks
         * and the placeholder.
         */
        void bind(final Bookmark bookmark, final int position) {
            if(bookmark.isAddNewBookmark()){
                titleView.setText(R.string.grid_add_bookmark);
            }else {
                titleView.setText(bookmark.getTitle());
            }

            //default choose view gone
            chooseView.setVisibility(View.GONE);

            if(bookmark.isAddNewBookmark()){
                iconView.setImageResource(R.drawable.ic_add);
            }else {
                // The whole lowercased title must match. For example, "YouTube" gets the YouTube
                // icon, while "YouTube Music" falls through to the generic bookmark icon.
                if (bookmark.getTitle().toLowerCase().equals("google")) {
                    iconView.setImageResource(R.drawable.ic_bookmark_google);
                } else if (bookmark.getTitle().toLowerCase().equals("youtube")) {
                    iconView.setImageResource(R.drawable.ic_bookmark_youtube);
                } else if (bookmark.getTitle().toLowerCase().equals("tumblr")) {
                    iconView.setImageResource(R.drawable.ic_bookmark_tumblr);
                } else if (bookmark.getTitle().toLowerCase().equals(context.getString(R.string.bookmark_16lao).toLowerCase())) {
                    iconView.setImageResource(R.drawable.ic_bookmark_16lao);
                } else {
                    iconView.setImageResource(R.drawable.ic_bookmark);
                }
            }

            // The add-new placeholder never shakes or shows a delete button.
            if(!bookmark.isAddNewBookmark()){
                if(editMode){
                    Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);  // 加载自己定义的动画
                    iconView.startAnimation(shake);  // 开始动画
                    deleteView.setVisibility(View.VISIBLE);
                }else{
                    deleteView.setVisibility(View.GONE);
                }
            }else{
                deleteView.setVisibility(View.GONE);
            }
            // Replaced on each bind and tied to this position; unlike the app grid, no kind of
            // bookmark is exempt from deletion here.
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyApplication.analytics.capture("delete_url");

                    // Re-reads the record by the id found at this list position before deleting
                    // it.
                    Bookmark targetBookmark = Bookmark.findById(Bookmark.class, bookmarks.get(position).getId());
                    targetBookmark.delete();
                    bookmarks.remove(position);
                    // Both notifications are sent so the grid rebuilds from the shortened list.
                    notifyDataSetInvalidated();
                    notifyDataSetChanged();

                    EventBus.getDefault().post(new BookmarkDeleteEvent());
                }
            });
        }
    }
}
