/*
 * Shows the user's installed apps in two grids: suggested apps that are installed, and installed
 * apps that are not suggested. Each item is flagged by whether its package already has a stored
 * App record. onCreate reads the suggestion list and the stored records on the main thread and
 * shows a blocking progress dialog. It then starts two AsyncTasks that each load the installed
 * apps in the background and fill one grid in onPostExecute. onPause counts the stored records
 * again to set the first-time-add flag, and sets the shared APP_STATUS_DESTROYED preference that
 * MainActivity reads on resume.
 */
package com.ralrotro.vpn.Activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvenor.analyticsone.AnalyticsOne;
import com.ralrotro.vpn.Adapter.AppGridAdapter;
import com.ralrotro.vpn.Model.App;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.AppListUtil;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.Util.Util;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

public class AppListActivity extends AppCompatActivity {

    private static final String TAG = AppListActivity.class.getSimpleName();

    private RecyclerView suggestRecyclerView;
    private RecyclerView otherRecyclerView;

    private AppGridAdapter suggestAdapter;
    private AppGridAdapter otherAdapter;

    private Toolbar toolbar;
    private ActionBar actionBar;
    private AnalyticsOne analytics;

    private TextView suggestTextView;
    private TextView otherTextView;

    /**
     * Created on first use by showProgressDialog and kept afterwards, so dismissProgressDialog can
     * test it for null and for isShowing.
     */
    private ProgressDialog progressDialog;

    /**
     * Written by both tasks' doInBackground; each onPostExecute reads it after its own load has
     * finished.
     */
    private List<App> installedApps = new ArrayList<App>();
    /**
     * Snapshot of every stored App row; buildAppItems uses it to decide each item's flag, and
     * onPause reloads it.
     */
    private List<App> allApps = new ArrayList<App>();
    private List<App> suggestApps = new ArrayList<App>();

    private int initialAppCount;
    private int currentAppCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_list);

        analytics = MyApplication.analytics;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        otherRecyclerView = (RecyclerView) findViewById(R.id.app_others);
        suggestRecyclerView = (RecyclerView) findViewById(R.id.app_suggest);

        suggestTextView = (TextView) findViewById(R.id.textViewSuggest);
        otherTextView = (TextView) findViewById(R.id.textViewOther);

        // The dialog cannot be cancelled by the user, so it stays up until OtherAppTask's
        // onPostExecute or onDestroy dismisses it.
        showProgressDialog();

        // Both lists are filled before the tasks start, so both onPostExecute methods can read
        // them.
        suggestApps = AppListUtil.getSuggestAppList();
        allApps = SugarRecord.listAll(App.class);
        // This count is taken on entry so that onPause can tell whether the stored app set grew
        // while this screen was open. The two ad slots are not apps and are not counted.
        initialAppCount = (int) App.count(App.class, "IS_AD = ? AND IS_AD2 = ?", new String[]{"0", "0"});

        // The same column_count resource sets both grids' widths and the one-row size test in
        // SuggestAppTask.
        suggestRecyclerView.setLayoutManager(
                new GridLayoutManager(this, getResources().getInteger(R.integer.column_count)));
        otherRecyclerView.setLayoutManager(
                new GridLayoutManager(this, getResources().getInteger(R.integer.column_count)));

        new SuggestAppTask().execute();
        new OtherAppTask().execute();

    }

    class SuggestAppTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            installedApps = AppListUtil.getInstalledAppList();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Keeps only suggested apps that are also installed, so a suggestion that is not on
            // the device gets no item.
            List<App> installedSuggestApps =
                    AppListUtil.getIntersectAppList(suggestApps, installedApps);

            List<App> suggestAppItems = buildAppItems(installedSuggestApps, allApps);

            // With no installed suggestions, the suggested grid and both headings are hidden, and
            // the other apps' grid is shown alone.
            if (suggestAppItems.size() == 0) {
                suggestRecyclerView.setVisibility(View.GONE);
                suggestTextView.setVisibility(View.GONE);
                otherTextView.setVisibility(View.GONE);
            } else if (suggestAppItems.size() <=
                    getResources().getInteger(R.integer.column_count)) {
                // When the items fit in one row (count at most column_count, for example 3 items
                // with 4 columns), the grid's height is set to 300 pixels.
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) suggestRecyclerView.getLayoutParams();
                params.height = 300;
                suggestRecyclerView.setLayoutParams(params);
            }

            // The adapter is set even when the list is empty, so the grid always has an adapter.
            suggestAdapter = new AppGridAdapter(suggestAppItems);
            suggestRecyclerView.setAdapter(suggestAdapter);
        }
    }

    class OtherAppTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            installedApps = AppListUtil.getInstalledAppList();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Installed apps minus the suggested ones, so the two grids do not repeat an app.
            List<App> diffAppList = AppListUtil.getDiffAppList(installedApps,
                    suggestApps);

            List<App> otherAppItems = buildAppItems(diffAppList, allApps);

            otherAdapter = new AppGridAdapter(otherAppItems);
            otherRecyclerView.setAdapter(otherAdapter);

            // Only this task closes the loading dialog, so the dialog stays until the second grid
            // is filled.
            dismissProgressDialog();
        }
    }

    @Override
    protected void onPause() {

        // The flag is set only when the store held exactly one app record (the add button) on entry
        // and holds more now. For example, 1 on entry and 2 now sets it; 0 on entry never sets it here.
        allApps = SugarRecord.listAll(App.class);
        currentAppCount = (int) App.count(App.class, "IS_AD = ? AND IS_AD2 = ?", new String[]{"0", "0"});
        if (initialAppCount == 1 && currentAppCount > initialAppCount) {
            AppListUtil.setIsFirstTimeAddApp(true);
        }

        // Under a right-to-left layout the screen leaves to the right, otherwise to the left,
        // mirroring the entry animation in onResume.
        if (Util.isRtl()) {
            overridePendingTransition(R.anim.hold_on, R.anim.out_to_right);
        } else {
            overridePendingTransition(R.anim.hold_on, R.anim.out_to_left);
        }
        analytics.pagePause(this, TAG);
        analytics.sessionPause(this);
        // Setting this makes MainActivity's next onResume skip its interstitial and clear the
        // flag.
        PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (Util.isRtl()) {
            overridePendingTransition(R.anim.in_from_right, R.anim.hold_on);
        } else {
            overridePendingTransition(R.anim.in_from_left, R.anim.hold_on);
        }
        super.onResume();
        analytics.pageResume(this, TAG);
        analytics.sessionResume(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog when the activity ends before OtherAppTask has dismissed it.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // dismiss() keeps the dialog instance, so a later showProgressDialog call shows the
            // same object again.
            progressDialog.dismiss();
        }
    }

    /**
     * Turns each app's package name into a new App flagged true when that name appears in
     * checklist. Order and duplicates of appList are kept, and only the package name is carried
     * over. For example, appList [a, b] with checklist [b, c] gives [(a, false), (b, true)], and
     * an empty appList gives an empty list.
     */
    private List<App> buildAppItems(List<App> appList, List<App> checklist) {
        List<App> result = new ArrayList<>();

        List<String> packageNameList = new ArrayList<String>();
        List<String> checklistPackageNames = new ArrayList<String>();

        for (int i = 0; i < appList.size(); i++) {
            packageNameList.add(appList.get(i).getPkgName());
        }

        for (int i = 0; i < checklist.size(); i++) {
            checklistPackageNames.add(checklist.get(i).getPkgName());
        }

        for (int i = 0; i < packageNameList.size(); i++) {

            // contains scans the whole list, so the cost grows with appList size times checklist
            // size.
            if (checklistPackageNames.contains(packageNameList.get(i))) {
                result.add(new App(packageNameList.get(i), true));
            } else {
                result.add(new App(packageNameList.get(i), false));
            }
        }
        return result;
    }
}
