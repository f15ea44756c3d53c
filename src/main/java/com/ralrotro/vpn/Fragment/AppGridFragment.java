/*
 * Shows a drag-and-drop grid of app launcher tiles kept as App database records, with an add tile
 * at index 0 and two ad tiles. onCreate seeds the records on first run, and onResume reorders them
 * and rebuilds the grid through refreshGrid, which reloads the list and installs a fresh adapter
 * for normal or edit mode. A long press enters edit mode, while back or pause leaves it, and each
 * drag writes every record's new index back as its position. EventBus events, received only
 * between onStart and onStop, reload the grid after deletes and switch the ad tiles on or off when
 * ads load.
 */
package com.ralrotro.vpn.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanvenor.ad.AdData;
import com.lanvenor.ad.DotAdManager;
import com.lanvenor.analyticsone.AnalyticsOne;
import com.facebook.ads.NativeAd;
import com.ralrotro.vpn.Activity.AppListActivity;
import com.ralrotro.vpn.Activity.PurchaseActivity;
import com.ralrotro.vpn.Adapter.AppDynamicGridAdapter;
import com.ralrotro.vpn.Event.AppDeleteEvent;
import com.ralrotro.vpn.Event.SignInEvent;
import com.ralrotro.vpn.Model.App;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.AccountUtil;
import com.ralrotro.vpn.Util.AppListUtil;
import com.ralrotro.vpn.Util.DbUtil;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.Util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AppGridFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, DynamicGridView.OnDragListener {

    private static final String TAG = AppGridFragment.class.getSimpleName();
    private DynamicGridView gridView;
    private Context context;
    /**
     * Index in this list equals grid position, which onItemClick and onDragPositionsChanged rely
     * on; refreshGrid replaces the whole list with a freshly loaded one.
     */
    private List<App> apps = new ArrayList<>();
    /**
     * Rebuilt by every refreshGrid call, so notifyDataSetChanged always targets the adapter
     * created by the latest reload.
     */
    private AppDynamicGridAdapter adapter;
    /**
     * Set only through refreshGrid; true while the grid shows edit mode, where clicks on regular
     * tiles are ignored and long press falls through to the grid.
     */
    private boolean editMode = false;
    private AnalyticsOne analytics;

    public AppGridFragment() {
    }

    public static AppGridFragment newInstance() {
        AppGridFragment fragment = new AppGridFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared analytics instance from the application, used by the lifecycle callbacks and
        // every click and drag handler.
        analytics = MyApplication.analytics;

        // check if app is launched the first time
        if (App.count(App.class) == 0) {
            // initialize the default app collection
            // add app to collection page
            App addApp = new App(true); // is add app button
            // Seed order matters: the add tile goes first so it lands at index 0, which the drag
            // handler keeps fixed, followed by the first ad tile, the default apps and the second
            // ad tile, all saved in one transaction.
            apps.add(addApp);

            // default ad app
            App adApp = new App(false);
            adApp.setIsAd(true);
            adApp.setIsSelected(false);
            apps.add(adApp);

            List<App> defaultAppList = AppListUtil.getDefaultAppList();
            apps.addAll(defaultAppList);

            App dotAdApp = new App(false);
            dotAdApp.setIsAd2(true);
            dotAdApp.setIsSelected(false);
            apps.add(dotAdApp);

            App.saveInTx(apps);
        }

        // Runs on every creation, not only on first run, and after any seeding, so the seeded ad
        // records exist when it runs.
        AppListUtil.setAppListAdUnselect();


    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before refreshGrid so the list read there reflects whatever this step changes in
        // the stored records.
        DbUtil.reorderApp();

        if (!AccountUtil.isPro()) {
        }

        // Resuming always shows the grid in normal mode, even if edit mode was on when the
        // fragment paused.
        refreshGrid(false);

        analytics.pageResume(getActivity(), TAG);
        analytics.sessionResume(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_app_grid, container, false);

        // Kept in a field because refreshGrid switches its mode and adapter; onResume runs after
        // this method, so the field is set before the first reload.
        gridView = (DynamicGridView) view.findViewById(R.id.grid_app);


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
        // Registration lasts from onStart to onStop, so delete and ad-load events posted while the
        // fragment is stopped are not delivered here.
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
     * should perform its normal back handling.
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
     * Reloads the app list, then builds a new adapter from the list, the column_count resource and
     * the edit flag, and installs it. The two branches differ only in start or stop of edit mode
     * and the flag passed to the adapter.
     */
    private void refreshGrid(boolean editMode) {

        this.editMode = editMode;

        // get app list from db
        apps = AppListUtil.getAppListcleanUnselected();

        if (editMode == true) {
            gridView.startEditMode();

            // create and assign the adapter on the grid view
            adapter = new AppDynamicGridAdapter(context, apps, getResources().getInteger(R.integer.column_count), true);

            gridView.setAdapter(adapter);
        } else {
            gridView.stopEditMode();

            // create and assign the adapter on the grid view
            adapter = new AppDynamicGridAdapter(context, apps, getResources().getInteger(R.integer.column_count), false);

            gridView.setAdapter(adapter);
        }
    }


    @Override
    public void onDragStarted(int position) {
    }

    /**
     * Moves the dragged app by adjacent swaps, then stores every index as its record's position.
     * Example: dragging from 2 to 5 swaps (2,3), (3,4) and (4,5), carrying the app to index 5 and
     * shifting the apps at 3 to 5 down to 2 to 4.
     */
    @Override
    public void onDragPositionsChanged(int oldPosition, final int newPosition) {
        // exclude add app button from re-position
        if (oldPosition == 0 || newPosition == 0) {
            return;
        }

        analytics.capture("move_app");

        // Re-order app list
        App app = apps.get(oldPosition);
        if (oldPosition < newPosition) {
            for (int i = oldPosition; i < newPosition; i++) {
                Collections.swap(apps, i, i + 1);
            }
        } else if (oldPosition > newPosition) {
            for (int i = oldPosition; i > newPosition; i--) {
                Collections.swap(apps, i, i - 1);
            }
        }

        apps.set(newPosition, app);


        // Reflect the position change to Database, for re-ordering
        for (int i = 0; i < apps.size(); i++) {
            // Each record is reloaded by id, given its list index as position, and saved on its
            // own background AsyncTask, so the writes finish after this method returns and in no
            // set order.
            final App item = App.findById(App.class, apps.get(i).getId());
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

        // Redraws at once, then again 500 ms later: the Handler posts to the calling thread, and
        // the empty task's onPostExecute notifies on the UI thread. A new task is created per drag
        // because an AsyncTask can be executed only once.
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
        Util.debug(TAG, "onItemClick: " + position);
        // Position indexes the list directly, so the list must match what the current adapter
        // shows.
        final App app = apps.get(position);

        // check if we click the add button
        if (app.isAddNewApp()) {
            // navigate user to add app activity

            analytics.capture("add_app");

            // Create the intent for changing activity
            Intent intent = new Intent(context, AppListActivity.class);

            context.startActivity(intent);
            return;
        }


        // Edit mode and the first ad tile both ignore normal clicks.
        if (editMode || app.isAd()) {
            return;
        }

        // The second ad tile opens the loaded ad's download URL with a view intent; with no ad
        // loaded, the click does nothing.
        if (app.isAd2()) {

            // open the download url of the loaded ad, if an ad is loaded
            if (DotAdManager.getAd() == null) {
                return;
            }
            final String url = DotAdManager.getAd().getDownloadUrl();

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        } else {
            // Start activity of pressed App
            String packageName = app.getPkgName();
            // getLaunchIntentForPackage returns null when the package has no launchable activity,
            // and then nothing starts, though the start_app event is still recorded.
            Intent nextIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

            HashMap<String, String> props = new HashMap<String, String>();
            props.put("package_name", app.getPkgName());

            analytics.capture("start_app", props);

            if (nextIntent != null) {
                context.startActivity(nextIntent);
            }

        }
    }

    /**
     * The first long press enters edit mode and returns true to consume it; in edit mode it
     * returns false so the grid can handle the press itself. The analytics event is recorded for
     * every long press.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // go to edit mode

        analytics.capture("long_touch_app");

        // just go to edit mode, disable further long press
        if (!editMode) {
            refreshGrid(true);
            Util.debug(TAG, "onItemLongPress: " + position);

            return true;
        }

        return false;
    }


    /**
     * Offers ad removal: the positive button opens PurchaseActivity for a signed-in user,
     * otherwise shows a toast and posts SignInEvent; cancel only closes the dialog.
     */
    private void showRemoveAdDialog() {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.remove_ad_message)
                .setTitle(R.string.remove_ad_title);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                // Go to the purchase screen
                if (AccountUtil.isSignedIn()) {
                    Intent intent = new Intent(context, PurchaseActivity.class);
                    startActivity(intent);
                } else {
                    Util.showToast(R.string.account_toast_sign_in_first);
                    EventBus.getDefault().post(new SignInEvent());
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        // Create and show the AlertDialog
        builder.show();
    }


    @Subscribe
    public void handleAppDeleteEvent(AppDeleteEvent event) {
        if (event.isCanDelete()) {
            refreshGrid(true);
        } else {
            // show dialog

            showRemoveAdDialog();
        }
    }

    @Subscribe
    public void handleAdLoadEvent(NativeAd event) {
        boolean showAd = PreferenceHelper.getBoolean("ad_du_show", true);
        boolean isPro = AccountUtil.isPro();
        App adApp = App.find(App.class, "IS_AD = ?", "1").get(0);
        if (showAd && !isPro) {
            adApp.setIsSelected(true);
            adApp.save();
        } else {
            adApp.setIsSelected(false);
            adApp.save();
        }

        adapter.notifyDataSetChanged();
        // Reloading also leaves edit mode, so an ad arriving mid-edit ends the edit session.
        refreshGrid(false);
    }

    @Subscribe
    public void handleAd2LoadEvent(AdData event) {
        boolean showAd = PreferenceHelper.getBoolean("ad_toolbox_show", true);
        boolean isPro = AccountUtil.isPro();
        App adApp = App.find(App.class, "IS_AD2 = ?", "1").get(0);
        if (showAd && !isPro) {
            adApp.setIsSelected(true);
            adApp.save();
        } else {
            adApp.setIsSelected(false);
            adApp.save();
        }

        adapter.notifyDataSetChanged();
        refreshGrid(false);
    }


}
