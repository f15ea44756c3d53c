/*
 * Robolectric tests of analytics logging. Events and page or session events are written to
 * per-priority log files, rolled under the policy's limits, archived into gzipped tar files named
 * by package and UTC hour, and moved to an outbox on a flush. @Before copies the PolicyParser
 * limits and @After writes them back, because each test lowers some of them to force a roll.
 */
package com.ralrotro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanvenor.analytics.PolicyParser;
import com.ralrotro.vpn.Activity.QNAActivity;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Job 21: events and pages go to the priority logs, which the first commit's TBRPPolicy rolls, archives
 * and flushes. (Robolectric's files dir holds the test's name, and TBRPPolicy reads the priority from the
 * whole path: no name here holds a priority or ends in "p".)
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Context app;
    private File logs;
    private PolicyParser policy;
    /**
     * Copies of the policy's limits taken before each test and restored after it.
     */
    private Long bulk0;
    private Long bulk1;
    private Double ratio;
    private long roll0;
    private long roll2;

    @Before
    public void startHost() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        logs = new File(app.getFilesDir(), "analytics-logs");
        policy = PolicyParser.getInstance(app);
        bulk0 = policy.bulkUploadLimitP0;
        bulk1 = policy.bulkUploadLimitP1;
        ratio = policy.compressionRatio;
        roll0 = policy.RolloverLimitP0;
        roll2 = policy.RolloverLimitP2;
    }

    @After
    public void restorePolicy() {
        policy.bulkUploadLimitP0 = bulk0;
        policy.bulkUploadLimitP1 = bulk1;
        policy.compressionRatio = ratio;
        policy.RolloverLimitP0 = roll0;
        policy.RolloverLimitP2 = roll2;
    }

    @Test
    public void eventsAndPagesReachTheLogsAndRollToAFlushedArchive() throws Exception {
        Robolectric.buildActivity(QNAActivity.class).setup();
        // Starting a screen writes a page_resume event to the p1 log and a session_resume event to
        // the p2 log.
        assertTrue(read("events.p1.log").contains("\"page_resume\",\"name\":\"QNAActivity\""));
        assertTrue(read("events.p2.log").contains("\"session_resume\""));

        policy.bulkUploadLimitP0 = 100L; // 400 bytes of rolled events
        for (int i = 0; i < 8; i++) {
            MyApplication.analytics.capture("click_" + i);
        }
        // The eight clicks reach the p0 log and pass the lowered limit, so this hour's .p0.gz
        // archive exists.
        assertTrue(read("events.p0.log").contains("\"click_7\""));
        File gz = archive(".p0.gz");
        assertTrue(gz.exists());

        // Idling the main looper runs the flush, which removes the archive and leaves a file in
        // analytics-outbox whose name ends with it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gz.exists());
        assertTrue(new File(app.getFilesDir(), "analytics-outbox").list()[0].endsWith(gz.getName()));
    }

    @Test
    public void rollArchivesItsOwnPriorityWhenDueOrFullUnderTheHourName() throws Exception {
        policy.compressionRatio = 1.0;
        policy.bulkUploadLimitP0 = 1L; // a rolled p0 log is past its own limit
        page();
        // Two 10-byte rolled logs are planted by hand, one for p0 and one for p1. The p1 log is
        // then backdated past flushVariableInterval.
        File otherPriority = write("events_old.p0.log");
        File old = write("events_old.p1.log");
        old.setLastModified(System.currentTimeMillis() - policy.flushVariableInterval - 1000);

        page(); // the roll finds the old log due though under the limit
        File gz = archive(".p1.gz");
        assertTrue(gz.exists());
        assertEquals(1, rolledLogs());
        // The archive must hold exactly two entries, one of them the old p1 log.
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(gz)))) {
            String names = tar.getNextTarEntry().getName() + " " + tar.getNextTarEntry().getName();
            assertTrue(names, names.contains("events_old.p1.log") && tar.getNextTarEntry() == null);
        }
        // Ten minutes of looper time let the scheduled flush remove the archive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertFalse(gz.exists());

        policy.bulkUploadLimitP1 = logBytes() + 1; // what the next roll leaves is one byte short
        page();
        assertFalse(gz.exists());
        // At exactly the bytes the roll leaves, the limit is reached and this hour's p1 archive
        // appears again.
        policy.bulkUploadLimitP1 = logBytes();
        page();
        assertTrue(gz.exists());
        assertEquals(1, rolledLogs());

        policy.bulkUploadLimitP1 = 1L; // this hour's archive is still there: the next one waits
        page();
        // The archive from this hour still exists, so this roll leaves a second rolled log instead
        // of archiving it.
        assertEquals(2, rolledLogs());
        assertTrue(otherPriority.exists());

        policy.RolloverLimitP2 = 1L; // the low priority's roll checks the others by their own limits
        for (int i = 0; i < 3; i++) {
            MyApplication.analytics.sessionResume(app);
        }
        // After three session events the p2 roll has also archived the planted p0 log, under the
        // p0 suffix.
        assertFalse(otherPriority.exists());
        assertTrue(archive(".p0.gz").exists());
    }

    @Test
    public void highPriorityLogUnderItsLimitTakesEventsWithoutWaiting() throws Exception {
        policy.RolloverLimitP0 = 4096L;
        Thread events = new Thread(() -> { // a wait for the roll would hang the test
            for (int i = 0; i < 3; i++) {
                MyApplication.analytics.capture("click_" + i);
            }
        });
        events.start();
        // Joins with a timeout, so a blocked writer fails the assertion instead of hanging the
        // test.
        events.join(5000);
        assertFalse(events.isAlive());
        assertTrue(read("events.p0.log").contains("\"click_2\""));
    }

    private void page() {
        MyApplication.analytics.pageResume(app, "rules");
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(logs, name).toPath()), "UTF-8");
    }

    private File write(String name) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(new File(logs, name), "rw")) {
            file.setLength(10);
        }
        return new File(logs, name);
    }

    private File archive(String suffix) {
        // Uses the archives' UTC hour format, so the expected name matches only within the hour
        // the test runs.
        SimpleDateFormat hour = new SimpleDateFormat("yyyy_MM_dd_HH", Locale.US);
        hour.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new File(logs, app.getPackageName() + "_" + hour.format(new Date()) + suffix);
    }

    /** The rolled logs (p0's included), and the bytes of p1's logs, the active one included. */
    private int rolledLogs() {
        // Rolled logs carry an underscore in their names while active logs such as events.p1.log
        // do not, so this counts only the rolled ones.
        return logs.list((dir, name) -> name.contains("_") && name.endsWith(".log")).length;
    }

    private long logBytes() {
        long bytes = 0;
        // Sums every p1 log, so tests can set the limit to exactly this count or one byte above
        // it.
        for (File f : logs.listFiles((dir, name) -> name.endsWith(".p1.log"))) {
            bytes += f.length();
        }
        return bytes;
    }
}
