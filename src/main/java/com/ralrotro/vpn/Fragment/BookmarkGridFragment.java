/*
 * Shows a drag-and-drop grid of web bookmarks kept as Bookmark database records, with an add tile
 * at index 0. onCreate seeds an add tile and four defaults on first run, and onResume reorders the
 * stored records and rebuilds the grid through refreshGrid, which reloads bookmarks by their
 * stored position and installs a fresh adapter for normal or edit mode. A long press enters edit
 * mode, while back or pause leaves it, and each drag writes every bookmark's new index back as its
 * position. A delete event, received only between onStart and onStop, reloads the grid and keeps
 * edit mode on.
 */
package com.ralrotro.vpn.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanvenor.analyticsone.AnalyticsOne;
import com.ralrotro.vpn.Activity.AddBookmarkActivity;
import com.ralrotro.vpn.Adapter.BookmarkDynamicGridAdapter;
import com.ralrotro.vpn.Event.BookmarkDeleteEvent;
import com.ralrotro.vpn.Model.Bookmark;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.DbUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BookmarkGridFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, DynamicGridView.OnDragListener {

    private static final String TAG = BookmarkGridFragment.class.getSimpleName();
    private DynamicGridView gridView;
    private Context context;
    /**
     * Index in this list equals grid position; refreshGrid replaces the whole list with records
     * sorted by their POSITION column.
     */
    private List<Bookmark> bookmarks = new ArrayList<>();
    private BookmarkDynamicGridAdapter adapter;
    /**
     * Set only through refreshGrid; while true, clicks on bookmarks other than the add tile are
     * ignored.
     */
    private boolean editMode = false;
    private AnalyticsOne analytics;

    public BookmarkGridFragment() {
    }

    public static BookmarkGridFragment newInstance() {
        BookmarkGridFragment fragment = new BookmarkGridFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared analytics instance from the application, used by the lifecycle callbacks and the
        // click and drag handlers.
        analytics = MyApplication.analytics;

        // check if app is launched the first time
        if (Bookmark.count(Bookmark.class) == 0) {
            // initialize the default bookmark collection
            Bookmark addBookmark = new Bookmark(true); // is add bookmark button
            // The add tile is added first so it sits at index 0, which the drag handler keeps
            // fixed; the four defaults follow and all five are saved in one transaction.
            bookmarks.add(addBookmark);

            Bookmark bookmark1 = new Bookmark("Google", "http://links.example:16030/55696e416d794a65bdca8fbc7c501949");
            bookmarks.add(bookmark1);
            Bookmark bookmark2 = new Bookmark("Youtube", "http://links.example:16030/14eb6901bf7840f798f260ca6dbe0468");
            bookmarks.add(bookmark2);
            Bookmark bookmark3 = new Bookmark("Tumblr", "http://links.example:16030/84f539589a8f4e48a6187ab4f03c6c97");
            bookmarks.add(bookmark3);
            Bookmark bookmark4 = new Bookmark(getString(R.string.bookmark_16lao),
                    "http://links.example:16030/4ceaf26a1af44ea0acb674dd86c76f85");
            bookmarks.add(bookmark4);

            Bookmark.saveInTx(bookmarks);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs before refreshGrid so the reload sees any change it makes to stored positions.
        DbUtil.reorderBookmark();
        refreshGrid(false);

        analytics.pageResume(getActivity(), TAG);
        analytics.sessionResume(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bookmark_grid, container, false);

        gridView = (DynamicGridView) view.findViewById(R.id.grid_bookmark);

        gridView.setOnDragListener(this);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so delete events posted while the fragment is
        // stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        // Leaving the screen drops edit mode and reloads the list, so an unfinished edit session
        // does not survive a pause.
        refreshGrid(false);
        analytics.pagePause(getActivity(), TAG);
        analytics.sessionPause(getActivity());
        super.onPause();
    }

    /**
     * Returns false when it consumed the press by leaving edit mode, and true when the caller
     * should handle back normally.
     */
    public boolean onBackPressed() {
        // check if we are on edit mode
        if (editMode) {
            // when user press back while on edit mode, turn off the edit mode
            refreshGrid(false);
            return false;
        }

        // otherwise, let super class handle the click
        return true;
    }


    /**
     * Sorting by POSITION makes list order follow the positions the drag handler saves. A new
     * adapter with the column_count resource and the edit flag replaces the old one each time.
     */
    private void refreshGrid(boolean editMode) {

        this.editMode = editMode;

        // get bookmark list from db
        bookmarks = Bookmark.listAll(Bookmark.class, "POSITION");

        if (editMode == true) {
            gridView.startEditMode();

            // create and assign the adapter on the grid view
            adapter = new BookmarkDynamicGridAdapter(context, bookmarks, getResources().getInteger(R.integer.column_count), true);

            gridView.setAdapter(adapter);
        } else {
            gridView.stopEditMode();

            // create and assign the adapter on the grid view
            adapter = new BookmarkDynamicGridAdapter(context, bookmarks, getResources().getInteger(R.integer.column_count), false);

            gridView.setAdapter(adapter);
        }
    }


    @Override
    public void onDragStarted(int position) {
    }

    /**
     * Moves the dragged bookmark by adjacent swaps, then stores every index as its position.
     * Example: dragging from 4 to 1 swaps (4,3), (3,2) and (2,1), placing the bookmark at 1 and
     * shifting those at 1 to 3 up to 2 to 4.
     */
    @Override
    public void onDragPositionsChanged(int oldPosition, final int newPosition) {
        // exclude add bookmark button from re-position
        if (oldPosition == 0 || newPosition == 0) {
            return;
        }

        analytics.capture("move_url");

        // Re-order bookmark list
        Bookmark bookmark = bookmarks.get(oldPosition);
        if (oldPosition < newPosition) {
            for (int i = oldPosition; i < newPosition; i++) {
                Collections.swap(bookmarks, i, i + 1);
            }
        } else if (oldPosition > newPosition) {
            for (int i = oldPosition; i > newPosition; i--) {
                Collections.swap(bookmarks, i, i - 1);
            }
        }

        bookmarks.set(newPosition, bookmark);


        // Reflect the position change to Database, for re-ordering
        for (int i = 0; i < bookmarks.size(); i++) {
            // Each record is reloaded by id, given its index, and saved on its own background
            // task, so the saves complete after this method returns and in no set order.
            final Bookmark item = Bookmark.findById(Bookmark.class, bookmarks.get(i).getId());
            item.setPosition(i);
            // run db update as async task
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    item.save();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                }
            }.execute();
        }

        // Redraws now and again 500 ms later; the delayed AsyncTask notifies from onPostExecute on
        // the UI thread, and a new task is built per drag because each can run only once.
        adapter.notifyDataSetChanged();

        // notify the adapter about the data change, so it can re-render the grid view
        final AsyncTask<Void, Void, Void> refreshTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                adapter.notifyDataSetChanged();
            }
        };

        final Handler handler = new Handler();
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                refreshTask.execute();
            }
        };
        handler.postDelayed(refresh, 500);


    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick: " + position);
        // Position indexes the list directly, so it must match the current adapter's data.
        final Bookmark bookmark = bookmarks.get(position);

        // check if we click the add button
        if (bookmark.isAddNewBookmark()) {
            // navigate user to add bookmark activity

            analytics.capture("add_url");

            // Create the intent for changing activity
            Intent intent = new Intent(context, AddBookmarkActivity.class);

            context.startActivity(intent);
            return;
        }


        if (editMode) {
            return;
        }

        // The case-insensitive title match only picks the analytics event; both branches open the
        // stored URL with a view intent.
        if (bookmark.getTitle().toLowerCase().equals("google")) {
            analytics.capture("start_url_google");

            // Start activity of pressed bookmark
            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bookmark.getUrl()));
            context.startActivity(browseIntent);
        } else {
            analytics.capture("start_url");

            // Start web browse activity of pressed bookmark
            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bookmark.getUrl()));
            context.startActivity(browseIntent);
        }
    }

    /**
     * The first long press enters edit mode and returns true; once in edit mode it returns false
     * so the grid can handle the press, such as a drag.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // go to edit mode

        analytics.capture("long_touch_url");

        // just go to edit mode, disable further long press
        if (!editMode) {
            refreshGrid(true);

            return true;
        }

        return false;
    }

    @Subscribe
    public void onEvent(BookmarkDeleteEvent event) {
        refreshGrid(true);
    }

}
