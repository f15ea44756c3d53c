/*
 * Shows a scrolling list of RSS items. onCreate sets up the toolbar and a spaced RecyclerView,
 * builds the feed URL, then starts FeedLoadTask. The task parses the feed on a background thread
 * and passes the result to the UI thread, where an RSSAdapter is built for it. The task writes the
 * activity's feed field from the worker thread, and displayFeed relies on recyclerView and context
 * having been set in onCreate before execute is called.
 */
package com.ralrotro.vpn.Activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.lanvenor.analyticsone.AnalyticsOne;
import com.ralrotro.vpn.Adapter.RSSAdapter;
import com.ralrotro.vpn.Model.RSSFeed;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.XmlPullParserUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class NewsActivity extends AppCompatActivity {

    private static final String TAG = NewsActivity.class.getSimpleName();

    private AnalyticsOne    analytics;
    private Toolbar         toolbar;
    private ActionBar       actionBar;

    private RecyclerView    recyclerView;
    private RSSAdapter      adapter;

    URL     feedUrl;
    RSSFeed feed;

    /**
     * Holds the activity itself so the inner task can hand it to RSSAdapter as the Context.
     */
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        analytics = MyApplication.analytics;
        /*
         * Toolbar
         */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        recyclerView = (RecyclerView) findViewById(R.id.rv_rss);
        // Adds a 10-pixel gap above every row except the first; see SpaceItemDecoration.
        recyclerView.addItemDecoration(new SpaceItemDecoration(10));

        // If the string is malformed the exception is only printed, feedUrl stays null, and the
        // load task below still starts.
        try {
            feedUrl = new URL(getRssFeedUrl());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        new FeedLoadTask().execute();
    }

    public static String getRssFeedUrl() {
        return "http://rss.gem.is/partner/idtMaster.xml";
    }

    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpaceItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // The row at position 0 gets no top offset, so spacing falls only between rows: with
            // three rows, rows 1 and 2 each get top = 10.
            if(parent.getChildPosition(view) != 0)
                outRect.top = spacing;
        }
    }

    class FeedLoadTask extends AsyncTask<Void,Void,RSSFeed> {

        @Override
        protected RSSFeed doInBackground(Void... params) {
            // Runs off the main thread because parsing fetches the feed, and it also stores the
            // result in the activity's feed field.
            feed = XmlPullParserUtil.parseXml(feedUrl);
            return feed;
        }

        @Override
        protected void onPostExecute(RSSFeed feed) {
            // onPostExecute runs on the UI thread, so touching the RecyclerView here is allowed.
            displayFeed(feed);

        }

        protected void displayFeed(RSSFeed feed) {
            Log.d(TAG, "onPostExecute: "+feed.getItemCount());
            // Every load builds a fresh adapter over feed.getAllItems() and replaces any adapter
            // already set.
            adapter = new RSSAdapter(context, feed.getAllItems());
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }
}
