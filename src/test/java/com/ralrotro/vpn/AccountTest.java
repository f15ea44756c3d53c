/*
 * Robolectric tests of the account tab against StubServers, covering startup with and without a
 * reachable backend, the minimum-version check, sign-in and log-out, the gift-box check-in,
 * purchases, share rewards and retries of failed requests. Each test starts the host in @Before
 * and opens its activities through open(), so @After can tear them down. Replies arrive on other
 * threads, so the tests wait on visible text with waitFor. The guest's usage text reading 500
 * signals that the startup exchange has finished, and most tests wait for it before acting.
 */
package com.ralrotro.vpn;

import static com.ralrotro.vpn.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.ralrotro.vpn.Activity.CheckInActivity;
import com.ralrotro.vpn.Activity.MainActivity;
import com.ralrotro.vpn.Activity.PurchaseActivity;
import com.ralrotro.vpn.Activity.ShareActivity;
import com.ralrotro.vpn.Util.AccountUtil;
import com.ralrotro.vpn.Util.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

import stubserver.StubServers;

/** Jobs 2, 3, 11, 13 and 14: the account tab, sign-in, check-in, purchase and share, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Every controller opened by open() is kept here so teardown can destroy it. A test that
     * closes one early removes it first, so it is not destroyed twice.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startHost() {
        Host.start();
    }

    @After
    public void closeActivities() {
        // Servers are started again before teardown, because some tests stop them and later tests
        // expect them running.
        StubServers.start();
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    /** Starts an activity as a device does: its window (and the pager's fragments) up before answers arrive. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // The whole lifecycle runs up to resumed and top-resumed before returning, so network
        // replies land in a laid-out window with the pager's fragments attached.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).create().start().postCreate(null)
                .visible().resume().topActivityResumed(true);
        opened.add(c);
        return c.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Toasts posted from callbacks appear only once the main looper runs, so the looper is
        // drained before the latest toast is read.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    private static GridView grid(Activity a) {
        return (GridView) a.findViewById(R.id.me_gridView);
    }

    private static String gridText(Activity a, int position) {
        // Asks the adapter for a fresh view instead of reading a shown child, so this works even
        // before the grid has laid that cell out.
        View item = grid(a).getAdapter().getView(position, null, grid(a));
        return ((TextView) item.findViewById(R.id.item_title)).getText().toString();
    }

    private static void clickGrid(Activity a, int position) {
        // Clicks by position and id, with no view. In these tests cell 0 is the sign-in/log-out
        // entry, cell 1 is purchase/renew and cell 3 is share.
        grid(a).performItemClick(null, position, position);
    }

    /** Answers the sign-in intent as the host's account picker does. */
    private static void answerPicker(Activity a, String email) throws Exception {
        // The sign-in click must have started the picker for a result. Replying RESULT_OK with
        // KEY_ACCOUNT_NAME supplies the chosen account, and the first cell switching to log out
        // shows that the sign-in completed.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        waitFor(() -> a.getString(R.string.account_log_out).equals(gridText(a, 0)));
    }

    private MainActivity signedIn(String email) throws Exception {
        MainActivity a = open(MainActivity.class, null);
        // Waits for the guest startup before clicking, so the sign-in does not race the first
        // account reply.
        waitFor(() -> "500".equals(text(a, R.id.pl_textUsage)));
        clickGrid(a, 0);
        answerPicker(a, email);
        return a;
    }

    private static String message(Dialog d) {
        TextView text = d.findViewById(android.R.id.message);
        // A dialog without a message view counts as an empty message, so shown() can scan every
        // dialog without a null check.
        return text == null ? "" : text.getText().toString();
    }

    private static long shown(String message) {
        // Counts every dialog shown so far in the test whose message matches exactly. This lets a
        // test assert that a dialog appeared once and never a second time.
        return ShadowDialog.getShownDialogs().stream().filter(d -> message.equals(message(d))).count();
    }

    @Test
    public void startShowsDataLeftAndGiftBoxNoAnswerOffersRetryWhichRecovers() throws Exception {
        MainActivity a = open(MainActivity.class, null);
        waitFor(() -> "500".equals(text(a, R.id.pl_textUsage)));
        assertEquals("M", text(a, R.id.textM));
        assertEquals(View.VISIBLE, a.findViewById(R.id.im_gift_box).getVisibility());
        // The first activity is closed early and dropped from opened, so teardown does not destroy
        // it again.
        opened.remove(0).pause().stop().destroy();

        // With the servers stopped, startup fails and must show the retry button, the
        // network-error text and a login-failed toast. Restarting the servers and pressing retry
        // then reaches the usual 500.
        StubServers.stop();
        MainActivity b = open(MainActivity.class, null);
        View retry = b.findViewById(R.id.buttonRetry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(b.getString(R.string.me_network_error), text(b, R.id.textLoading));
        assertEquals(b.getString(R.string.toast_login_failed), toast());

        StubServers.start();
        retry.performClick();
        waitFor(() -> "500".equals(text(b, R.id.pl_textUsage)));
    }

    @Test
    public void versionBelowServerMinimumToastsServerTextAndOffersUpdate() throws Exception {
        // Raises the server's minimum version through a system property. It is cleared in finally
        // so later tests see the default.
        System.setProperty("stubserver.minVersion", "9.0");
        try {
            MainActivity a = open(MainActivity.class, null);
            String update = a.getString(R.string.dialog_need_update);
            waitFor(() -> shown(update) > 0);
            // The toast carries the server's own text rather than a string resource.
            assertEquals("This version is no longer supported, please update the app",
                    toast());
        } finally {
            System.clearProperty("stubserver.minVersion");
        }
    }

    @Test
    public void signInShowsAccountAndGoProOnceSilentSignInOnStartLogOutToGuest() throws Exception {
        // Registers this account's usage with StubServers, so after sign-in the usage text changes
        // from the guest's 500 to 80.
        StubServers.useData("ann@example.com", 420 * 1024);
        MainActivity a = signedIn("ann@example.com");
        waitFor(() -> "80".equals(text(a, R.id.pl_textUsage)));
        String goPro = a.getString(R.string.dialog_go_pro);
        // The go-pro dialog is shown once after sign-in. The same count is checked after
        // reopening, which proves the silent sign-in on start does not show it again.
        assertEquals(1, shown(goPro));
        opened.remove(0).pause().stop().destroy();

        // A fresh MainActivity signs the saved account in without a picker, so the first cell
        // reads log out and the account's 80 shows again.
        MainActivity b = open(MainActivity.class, null);
        waitFor(() -> a.getString(R.string.account_log_out).equals(gridText(b, 0))
                && "80".equals(text(b, R.id.pl_textUsage)));
        assertEquals(1, shown(goPro));

        clickGrid(b, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> b.getString(R.string.account_sign_in).equals(gridText(b, 0))
                && "500".equals(text(b, R.id.pl_textUsage)));
        assertEquals("", AccountUtil.getUserEmail()); // the guest's account reply saved no stale account
    }

    @Test
    public void giftBoxOpensCheckInTicketThenToastsCheckedInAndNoAnswerCloses() throws Exception {
        MainActivity a = open(MainActivity.class, null);
        View giftBox = a.findViewById(R.id.im_gift_box);
        waitFor(() -> "500".equals(text(a, R.id.pl_textUsage)));
        giftBox.performClick();
        // The gift box starts CheckInActivity. Robolectric does not launch started activities, so
        // the captured intent is used to open it by hand.
        Intent checkIn = shadowOf(a).getNextStartedActivity();
        assertEquals(CheckInActivity.class.getName(), checkIn.getComponent().getClassName());

        CheckInActivity c = open(CheckInActivity.class, checkIn);
        // The check-in reply fills in the 5M data text and the ticket info formatted with 10.
        waitFor(() -> "5M".equals(text(c, R.id.textData)));
        assertEquals(String.format(c.getString(R.string.check_in_ticket_info), 10), text(c, R.id.textInfo));

        // A second tap after checking in only toasts; the assertNull below proves nothing was
        // started.
        giftBox.performClick();
        assertEquals(a.getString(R.string.toast_checked_in_already), toast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // With the servers stopped, a fresh check-in screen finishes itself and toasts the login
        // failure, reusing the same intent.
        StubServers.stop();
        CheckInActivity failed = open(CheckInActivity.class, checkIn);
        waitFor(failed::isFinishing);
        assertEquals(a.getString(R.string.toast_login_failed), toast());
    }

    @Test
    public void purchaseWithoutStoreAsksSignInAndCompletedPurchaseMakesAccountPro() throws Exception {
        MainActivity a = open(MainActivity.class, null);
        waitFor(() -> "500".equals(text(a, R.id.pl_textUsage)));
        // Cell 1 opens PurchaseActivity for a result. As a guest, the monthly plan toasts
        // sign-in-first and finishes, and handing its result back to MainActivity starts the
        // account picker.
        clickGrid(a, 1);
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        PurchaseActivity month = open(PurchaseActivity.class, started.intent);
        month.findViewById(R.id.purchase_month).performClick();
        assertEquals(a.getString(R.string.account_toast_sign_in_first), toast());
        assertTrue(month.isFinishing());
        shadowOf(a).receiveResult(started.intent, shadowOf(month).getResultCode(), shadowOf(month).getResultIntent());
        answerPicker(a, "bob@example.com");

        PurchaseActivity year = open(PurchaseActivity.class, null);
        // Clears earlier toasts so the next assertion proves a new toast was shown, not the one
        // from the monthly attempt.
        ShadowToast.reset();
        // Even after signing in, the yearly plan in this environment shows the same sign-in-first
        // toast and finishes.
        year.findViewById(R.id.purchase_year).performClick();
        assertEquals(a.getString(R.string.account_toast_sign_in_first), toast());
        assertTrue(year.isFinishing());

        // Calls the purchase callback directly with a hand-built monthly purchase record. The
        // account then turns pro, so cell 1 reads renew and textM shows the days unit.
        open(PurchaseActivity.class, null).onProductPurchased("vip_on_month", new TransactionDetails(
                new PurchaseInfo("{\"orderId\":\"GPA.1\",\"productId\":\"vip_on_month\",\"purchaseToken\":\"t\"}", "")));
        waitFor(() -> a.getString(R.string.account_renew).equals(gridText(a, 1)));
        assertEquals(a.getString(R.string.days), text(a, R.id.textM));
    }

    @Test
    public void facebookAndGooglePlusShareResultsPostShareReward() throws Exception {
        MainActivity a = signedIn("cy@example.com");
        waitFor(() -> "500".equals(text(a, R.id.pl_textUsage)));
        clickGrid(a, 3);
        Intent share = shadowOf(a).getNextStartedActivity();
        int[] buttons = {R.id.btn_share_to_facebook, R.id.btn_share_to_google_plus};
        String[] usage = {"510", "520"};
        // Each share button is tried in a fresh ShareActivity opened from the same intent. A
        // RESULT_OK from the send chooser toasts success and finishes the screen, and each post
        // raises the usage: 500 becomes 510 after the first button and 520 after the second.
        for (int i = 0; i < 2; i++) {
            ShareActivity s = open(ShareActivity.class, share);
            s.findViewById(buttons[i]).performClick();
            Intent send = shadowOf(s).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_SEND, send.getAction());
            shadowOf(s).receiveResult(send, Activity.RESULT_OK, null);
            assertEquals(s.getString(R.string.toast_share_success), toast());
            assertTrue(s.isFinishing());
            // Copied to an effectively final local so the lambda can capture it while i keeps
            // changing.
            String expected = usage[i];
            waitFor(() -> expected.equals(text(a, R.id.pl_textUsage)));
        }
    }

    @Test
    public void signInCheckInAndShareWhoseFirstTryFailsUseTheRetrysAnswer() throws Exception {
        MainActivity a = open(MainActivity.class, null);
        waitFor(() -> "500".equals(text(a, R.id.pl_textUsage))); // a success resets the shared retry count
        // Replaces HttpUtil's static OkHttpClient through reflection with a copy whose interceptor
        // counts calls. The original client is put back in finally so later tests use it again.
        Field client = HttpUtil.class.getDeclaredField("client");
        client.setAccessible(true);
        OkHttpClient real = (OkHttpClient) client.get(null);
        AtomicInteger calls = new AtomicInteger();
        // Calls 0, 2, 4 and so on throw before reaching the network, while calls 1, 3, 5 and so on
        // proceed, so each request's retry is the attempt that succeeds.
        client.set(null, real.newBuilder().addInterceptor(chain -> {
            if (calls.getAndIncrement() % 2 == 0) throw new IOException("network error"); // every first try
            return chain.proceed(chain.request());
        }).build());
        try {
            clickGrid(a, 0);
            answerPicker(a, "dee@example.com");
            CheckInActivity c = open(CheckInActivity.class, new Intent(a, CheckInActivity.class));
            waitFor(() -> "5M".equals(text(c, R.id.textData)));
            ShareActivity s = open(ShareActivity.class, new Intent());
            s.findViewById(R.id.btn_share_to_facebook).performClick();
            shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            // Sign-in, check-in and share must each have used their retry's answer for the usage
            // to reach 515.
            waitFor(() -> "515".equals(text(a, R.id.pl_textUsage)));
        } finally {
            client.set(null, real);
        }
    }
}
