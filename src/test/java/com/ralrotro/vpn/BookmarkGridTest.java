/*
 * Drives the bookmark grid on MainActivity through Robolectric: each test starts the host, builds
 * the main activity and waits until the grid shows the seeded entries before tapping,
 * long-pressing, deleting, dragging or adding. The grid helpers come from AppGridTest, so both
 * grid tests read titles and the next started intent the same way. The first test waits for the
 * reordered list to reach the Bookmark table before pressing Back, because leaving edit mode
 * reloads the grid from the stored order.
 */
package com.ralrotro.vpn;

import static com.ralrotro.vpn.AppGridTest.cell;
import static com.ralrotro.vpn.AppGridTest.drag;
import static com.ralrotro.vpn.AppGridTest.nextStarted;
import static com.ralrotro.vpn.AppGridTest.tap;
import static com.ralrotro.vpn.AppGridTest.titles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.ralrotro.vpn.Activity.AddBookmarkActivity;
import com.ralrotro.vpn.Activity.MainActivity;
import com.ralrotro.vpn.Model.Bookmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkGridTest {

    private ActivityController<MainActivity> main;
    private GridView grid;
    private List<String> seeded;

    @Before
    public void startMain() throws Exception {
        // Host.start runs before the activity is built, so binds, VPN permission and the running
        // task are already answered while MainActivity creates itself.
        Host.start();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        grid = main.get().findViewById(R.id.grid_bookmark);
        // Expected titles in grid order: position 0 is the add cell, then three named entries,
        // then one read from a string resource; titles(grid) is compared as a whole list, so order
        // counts.
        seeded = asList(main.get().getString(R.string.grid_add_bookmark), "Google", "Youtube", "Tumblr",
                main.get().getString(R.string.bookmark_16lao));
        // The grid fills asynchronously, so the looper is idled until the titles match instead of
        // asserting at once.
        Host.waitFor(() -> titles(grid).equals(seeded));
    }

    @Test
    public void bookmarkGridOpensEditsDeletesAndReorders() throws Exception {
        // Position 2 is "Youtube" in the seeded order; outside edit mode a tap starts a view
        // intent for its address.
        tap(grid, 2);
        Intent open = nextStarted(main.get());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://links.example:16030/14eb6901bf7840f798f260ca6dbe0468", open.getDataString());

        // A long press enters edit mode; after idling, the delete button on cell 3 ("Tumblr") is
        // visible.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, 1), 1, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, cell(grid, 3).findViewById(R.id.item_del).getVisibility());
        // In edit mode a tap opens nothing, so no started intent is queued.
        tap(grid, 1);
        assertEquals(null, nextStarted(main.get()));
        // Deleting cell 3 drops "Tumblr" and leaves four titles with the last seeded entry moved
        // up.
        cell(grid, 3).findViewById(R.id.item_del).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(asList(seeded.get(0), "Google", "Youtube", seeded.get(4)), titles(grid));

        // Dragging position 2 onto 1 swaps "Youtube" and "Google" on screen.
        drag(grid, 2, 1);
        List<String> moved = asList(seeded.get(0), "Youtube", "Google", seeded.get(4));
        assertEquals(moved, titles(grid));
        // Saving the order is asynchronous; the test waits until the stored row at index 1 in
        // POSITION order is "Youtube", so the reload after Back reads the new order.
        Host.waitFor(() -> "Youtube".equals(Bookmark.listAll(Bookmark.class, "POSITION").get(1).getTitle()));
        // Back leaves edit mode on the bookmark page; the grid reloads the stored order.
        ((ViewPager) main.get().findViewById(R.id.viewPager_vpn)).setCurrentItem(1);
        // With pager item 1 showing, Back ends edit mode: the order stays as dragged and the
        // delete buttons are gone.
        main.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(moved, titles(grid));
        assertEquals(View.GONE, cell(grid, 1).findViewById(R.id.item_del).getVisibility());
        main.pause().stop().destroy();
    }

    @Test
    public void addBookmarkRefusesEmptyAndInvalidInputAndSavesWithScheme() throws Exception {
        // Position 0 is the add cell; its intent is used to build the form, and main is paused so
        // that resuming it later reloads the grid.
        tap(grid, 0);
        Intent add = nextStarted(main.get());
        main.pause();
        ActivityController<AddBookmarkActivity> form = Robolectric.buildActivity(AddBookmarkActivity.class, add).setup();
        AddBookmarkActivity a = form.get();
        EditText title = a.findViewById(R.id.editTextTitle);
        EditText url = a.findViewById(R.id.editTextUrl);
        View done = a.findViewById(R.id.buttonDone);
        // Each row holds title, URL and the toast expected; the rows check an empty title, then an
        // empty URL, then a URL that fails validation.
        String[][] refused = {{"", "", "Please input title"}, {"News", "", "Please input url"},
                {"News", "not a url", "Invalid url"}};
        for (String[] input : refused) {
            title.setText(input[0]);
            url.setText(input[1]);
            done.performClick();
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
            // A refused input only shows a toast; the form stays open.
            assertFalse(a.isFinishing());
        }
        url.setText("example.org/News"); // the path keeps its case
        done.performClick();
        assertTrue(a.isFinishing());
        form.pause().stop().destroy();

        // Resuming main reloads the grid, where the new bookmark comes right after the add cell.
        main.resume();
        ShadowLooper.idleMainLooper();
        assertEquals("News", titles(grid).get(1));
        tap(grid, 1);
        assertEquals("http://example.org/News", nextStarted(main.get()).getDataString());
        main.pause().stop().destroy();
    }
}
