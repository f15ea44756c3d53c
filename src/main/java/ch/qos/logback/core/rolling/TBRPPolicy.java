/*
 * Rolls analytics log files per priority, reading the priority (0, 1 or 2) from "p0", "p1" or "p2"
 * in the file name. On every event, isTriggeringEvent reads size and history limits from the
 * shared PolicyParser and pushes them into the size-and-time trigger before deferring to it. After
 * each rollover, leftover .gz archives are flushed again. Then, for each priority checked, its
 * .pN.log files under files/analytics-logs are tarred, gzipped and handed to EventTracker with a
 * randomized delay once their total size reaches the bulk limit or the elapse deadline in
 * nextCheck has passed.
 */
package ch.qos.logback.core.rolling;

import android.content.Context;

import ch.qos.logback.core.rolling.helper.Compressor;
import ch.qos.logback.core.rolling.helper.UnifiedFileNamePattern;

import com.lanvenor.analytics.ContextHolder;
import com.lanvenor.analytics.EventTracker;
import com.lanvenor.analytics.InternalLog;
import com.lanvenor.analytics.PolicyParser;
import com.lanvenor.analytics.utils.DateUtils;
import com.lanvenor.analytics.utils.FileUtils;
import com.lanvenor.analytics.utils.GZipUtils;
import com.lanvenor.analytics.utils.TarUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TBRPPolicy<E> extends TimeBasedRollingPolicy<E> {
  private static final String LOGTAG = "DotAnalytics.TBRP";

  /**
   * Reason codes for delayFlush: ELAPSE and REPAIR each pick a delay window from the policy, while
   * SIZE leaves the delay at 0.
   */
  private static final int TRIGGER_REASON_SIZE   = 0;
  private static final int TRIGGER_REASON_ELAPSE = 1;
  private static final int TRIGGER_REASON_REPAIR = 2;

  /**
   * Next elapse deadline per priority, in UTC milliseconds and indexed 0..2 by request code. The
   * matching initCheck slot is false until elapseReset has seeded it, so the first elapseCheck
   * computes a deadline instead of comparing against 0.
   */
  protected long[] nextCheck = {0L, 0L, 0L};
  protected boolean[] initCheck = {false, false, false};

  @Override
  public void start() {
    super.start();
    // Replaces the patterns built by super.start() with UnifiedFileNamePattern instances; the WCS
    // one is built from the pattern without the compression suffix.
    fileNamePattern = new UnifiedFileNamePattern(fileNamePatternStr, context);
    fileNamePatternWCS = new UnifiedFileNamePattern(Compressor.computeFileNameStr_WCS(fileNamePatternStr, compressionMode), context);
  }

  @Override
  public void rollover() throws RolloverFailure {
    Context context = ContextHolder.getInstance().getApplicationContext();
    PolicyParser policyParser = PolicyParser.getInstance(context);
    InternalLog.logDebug(context, LOGTAG, "Rolling ...");
    // If the base rollover throws RolloverFailure, none of the repair, capacity or elapse work
    // below runs.
    super.rollover();
    int p = getPriority();
    prePost(context, p);
    // for p2, also check p0 and p1
    if (p == 2) {
      checking(context, policyParser, 0);
      checking(context, policyParser, 1);
    }
    checking(context, policyParser, p);
  }

  @Override
  public boolean isTriggeringEvent(File activeFile, final E event) {
    // The cast requires the configured triggering policy to be a SizeAndTimeBasedFNATP; any other
    // type throws ClassCastException here.
    SizeAndTimeBasedFNATP<E> myTimeBasedFileNamingAndTriggeringPolicy = (SizeAndTimeBasedFNATP<E>) getTimeBasedFileNamingAndTriggeringPolicy();
    Context context = ContextHolder.getInstance().getApplicationContext();
    InternalLog.logDebug(context, LOGTAG, "filename: " + activeFile.getName() + " length: " + activeFile.length());
    InternalLog.logDebug(context, LOGTAG, "default file maxsize: " + myTimeBasedFileNamingAndTriggeringPolicy.getMaxFileSize());
    InternalLog.logDebug(context, LOGTAG, "default file maxhistory: " + this.getMaxHistory());
    PolicyParser policyParser = PolicyParser.getInstance(context);
    // With no policy there are no limits, so the event never triggers a roll.
    if (policyParser == null) {
      return false;
    }
    // The limit follows the file name's priority; a name with no p0/p1/p2 marker gets 0, which any
    // length reaches.
    long realFileMaxSize = getRolloverLimit(activeFile, policyParser);
    // apply the limits from the policy
    myTimeBasedFileNamingAndTriggeringPolicy.setMaxFileSize(bytes2String(realFileMaxSize));
    InternalLog.logDebug(context, LOGTAG, "real file maxsize: " + bytes2String(realFileMaxSize));
    // dataExpiration is in milliseconds and is divided down to whole hours, truncating:
    // 259,200,000 becomes 72, and anything under 3,600,000 becomes 0.
    setMaxHistory((int) (policyParser.dataExpiration / 3600L / 1000L));
    InternalLog.logDebug(context, LOGTAG, "real file maxhistory: " + this.getMaxHistory());

    // Priority 2 files never take this branch and rely only on the base trigger.
    if (getPriority() != 2 && activeFile.length() >= realFileMaxSize) {
      // at the limit: wait until the underlying trigger fires
      while (!super.isTriggeringEvent(activeFile, event)) {
      }
      return true;
    }
    return super.isTriggeringEvent(activeFile, event);
  }

  /**
   * Defaults to 2 when the active name has no marker; p0 is tested first, so a name containing
   * both p0 and p1 counts as 0.
   */
  private int getPriority() {
    int p = 2;
    String activeFileName = getActiveFileName();
    if (activeFileName.contains("p0")) {
      p = 0;
    } else if (activeFileName.contains("p1")) {
      p = 1;
    } else if (activeFileName.contains("p2")) {
      p = 2;
    }
    return p;
  }

  /**
   * Divides the policy's upload limit by compressionRatio and rounds, e.g. 1,000,000 / 4.0 gives
   * 250,000. Any other request code yields 0, so capacityCheck passes as soon as files exist.
   */
  private long getBulkUploadLimit(PolicyParser policyParser, int requestCode) {
    long fileSizeLimit = 0L;
    if (requestCode == 0) {
      fileSizeLimit = Math.round(policyParser.bulkUploadLimitP0.longValue() / policyParser.compressionRatio.doubleValue());
    } else if (requestCode == 1) {
      fileSizeLimit = Math.round(policyParser.bulkUploadLimitP1.longValue() / policyParser.compressionRatio.doubleValue());
    } else if (requestCode == 2) {
      fileSizeLimit = Math.round(policyParser.bulkUploadLimitP2.longValue() / policyParser.compressionRatio.doubleValue());
    }
    return fileSizeLimit;
  }

  /**
   * Uses the same substring order as getPriority; a name with no marker yields 0.
   */
  private long getRolloverLimit(File activeFile, PolicyParser policyParser) {
    long fileSizeLimit = 0L;
    if (activeFile.getName().contains("p0")) {
      fileSizeLimit = policyParser.RolloverLimitP0;
    } else if (activeFile.getName().contains("p1")) {
      fileSizeLimit = policyParser.RolloverLimitP1;
    } else if (activeFile.getName().contains("p2")) {
      fileSizeLimit = policyParser.RolloverLimitP2;
    }
    return fileSizeLimit;
  }

  /**
   * Returns false when there are no log files for the priority, when this hour's .gz already
   * exists, or when tar or gzip fails; only a true result leads to a flush.
   */
  private boolean archiving(Context context, int requestCode) {
    List<File> files = getFiles(FileUtils.getFiles(context.getFilesDir() + "/analytics-logs"), requestCode);
    if (files.size() == 0) {
      return false;
    }
    String now = DateUtils.formatDate(DateUtils.curUTC(), "yyyy_MM_dd_HH");
    File tar = new File(context.getFilesDir() + "/analytics-logs/" + context.getPackageName() + "_" + now + ".p" + requestCode + ".tar");
    File gz = new File(context.getFilesDir() + "/analytics-logs/" + context.getPackageName() + "_" + now + ".p" + requestCode + ".gz");
    // One archive per priority per UTC hour. A second trigger in the same hour (say at 14:05 and
    // again at 14:40) does not overwrite; its files wait for the next hour.
    if (gz.exists()) {
      InternalLog.logDebug(context, LOGTAG, "The same name gzip file(" + gz.getAbsolutePath() + ") is existed, archiving next time.");
      return false;
    }
    for(File f: files) {
      InternalLog.logDebug(context, LOGTAG, "Archiving the file for requestCode " + requestCode + " : " + f.getName());
    }
    if (!TarUtils.archive(files, tar, false, true)) {
      return false;
    }
    try {
      GZipUtils.compress(tar, gz, true);
    } catch (Exception e) {
      InternalLog.logError(context, LOGTAG, "Compress gzip error for variable data p" + requestCode, e);
      return false;
    }
    return true;
  }

  /**
   * Size takes precedence over elapse: when the byte budget is reached, the elapse test is
   * skipped. After either trigger, the deadline is recomputed from whatever log files remain.
   */
  private void checking(Context context, PolicyParser parser, int requestCode) {
    if (capacityCheck(context, requestCode, getBulkUploadLimit(parser, requestCode))) {
      // archiving this
      archiveAndFlush(context, requestCode, TRIGGER_REASON_SIZE);
      elapseReset(context, parser, requestCode);
    } else if (elapseCheck(context, parser, requestCode)) {
      archiveAndFlush(context, requestCode, TRIGGER_REASON_ELAPSE);
      elapseReset(context, parser, requestCode);
    }
  }

  /**
   * Any p0.gz or p1.gz over 20 bytes is flushed whatever the current priority, but p2.gz only
   * during a p2 rollover. Each matching file schedules its own flush, so two leftover p0 archives
   * mean two flushes. rollover ignores the returned count.
   */
  private int prePost(Context context, int requestCode) {
    int tranCount = 0;
    // Check all archived logs
    for (File f : FileUtils.getFiles(context.getFilesDir() + "/analytics-logs")) {
      if (f.getName().contains("p0.gz") && f.length() > 20) {
        InternalLog.logDebug(context, LOGTAG, "The last high priority variable data maybe existed, transmit it first: " + f.getName());
        delayFlush(context, 0, TRIGGER_REASON_REPAIR);
        tranCount++;
      } else if (f.getName().contains("p1.gz") && f.length() > 20) {
        InternalLog.logDebug(context, LOGTAG, "The last middle priority variable data maybe existed, transmit it first: " + f.getName());
        delayFlush(context, 1, TRIGGER_REASON_REPAIR);
        tranCount++;
      } else if (f.getName().contains("p2.gz") && f.length() > 20) {
        if (requestCode == 2) {
          InternalLog.logDebug(context, LOGTAG, "The last variable data maybe existed, transmit it first: " + f.getName());
          delayFlush(context, 2, TRIGGER_REASON_REPAIR);
          tranCount++;
        }
      }
    }
    return tranCount;
  }

  /**
   * Sums the lengths of the priority's log files; with no files it returns false even when the
   * limit is 0.
   */
  private boolean capacityCheck(Context context, int requestCode, long limit) {
    List<File> files = getFiles(FileUtils.getFiles(context.getFilesDir() + "/analytics-logs"), requestCode);
    if (files.size() == 0) {
      return false;
    }
    long totalSize = 0L;
    for (File f: files) {
      totalSize += f.length();
    }
    return totalSize >= limit;
  }

  /**
   * The deadline is the oldest file's lastModified, passed through ts2UTC, plus
   * flushVariableInterval; an oldest file at 10:00 with a one-hour interval gives 11:00. With no
   * files, the clock starts from now.
   */
  private void elapseReset(Context context, PolicyParser parser, int requestCode) {
    List<File> files = getFiles(FileUtils.getFiles(context.getFilesDir() + "/analytics-logs"), requestCode);
    if (files.size() == 0) {
      this.nextCheck[requestCode] = DateUtils.curUTC() + parser.flushVariableInterval;
      InternalLog.logDebug(context, LOGTAG, "No have oldest file, estimate next trigger time by current time for requestCode " + requestCode + " is: " +
              DateUtils.formatDate(this.nextCheck[requestCode], "yyyy-MM-dd HH:mm:ss"));
      return;
    }
    File oldest = files.get(0);
    for(File f: files) {
      oldest = f.lastModified() < oldest.lastModified() ? f : oldest;
    }
    InternalLog.logDebug(context, LOGTAG, "The oldest file is: " + oldest.getName());
    this.nextCheck[requestCode] = DateUtils.ts2UTC(oldest.lastModified()).getTime() + parser.flushVariableInterval;
    InternalLog.logDebug(context, LOGTAG, "Estimate next trigger time for requestCode " + requestCode + " is: " +
            DateUtils.formatDate(this.nextCheck[requestCode], "yyyy-MM-dd HH:mm:ss"));
  }

  /**
   * Does not advance the deadline, so it keeps returning true on every rollover until checking
   * calls elapseReset.
   */
  private boolean elapseCheck(Context context, PolicyParser parser, int requestCode) {
    if (!this.initCheck[requestCode]) {
      elapseReset(context, parser, requestCode);
      this.initCheck[requestCode] = true;
    }
    if (DateUtils.curUTC() < this.nextCheck[requestCode]) {
      InternalLog.logDebug(context, LOGTAG, "RequsetCode " + requestCode + " will be triggerred at " + DateUtils.formatDate(this.nextCheck[requestCode], "yyyy-MM-dd HH:mm:ss"));
      return false;
    } else {
      return true;
    }
  }

  /**
   * The delay is since plus genRandom(until - since), e.g. since 60,000 and until 180,000 give
   * 60,000 to 179,999. SIZE keeps the delay at 0, so the flush is requested for now.
   */
  private void delayFlush(Context context, int requestCode, int reason) {
    long delay = 0L;
    PolicyParser policyParser = PolicyParser.getInstance(context);
    if (policyParser != null) {
      if (reason == TRIGGER_REASON_ELAPSE) {
        delay = genRandom(policyParser.flushVariableUntil - policyParser.flushVariableSince) + policyParser.flushVariableSince;
      } else if (reason == TRIGGER_REASON_REPAIR) {
        delay = genRandom(policyParser.flushRepairUntil - policyParser.flushRepairSince) + policyParser.flushRepairSince;
      }
      InternalLog.logDebug(context, LOGTAG, "Trigger time is reached for requestCode " + requestCode + ", smooth it to: " +
              DateUtils.formatDate(DateUtils.curUTC() + delay, "yyyy-MM-dd HH:mm:ss"));
      EventTracker tracker = EventTracker.createTracker(context);
      if (tracker != null) {
        tracker.flushVariableData(requestCode, delay);
      }
    } else {
      InternalLog.logDebug(context, LOGTAG, "delayFlush: policyParser is null");
    }
  }

  /**
   * Requests a flush only when a new archive was actually written.
   */
  private void archiveAndFlush(Context context, int requestCode, int reason) {
    if (archiving(context, requestCode)) {
      delayFlush(context, requestCode, reason);
    }
  }

  /**
   * Keeps names ending in ".pN.log" that also contain an underscore, in input order: for code 1,
   * "a_b.p1.log" is kept but "ab.p1.log" is skipped.
   */
  public List<File> getFiles(List<File> files, int requestCode) {
    List<File> rfiles = new ArrayList<>();
    String suffix = ".p" + requestCode + ".log";
    for(File f: files) {
      if (f.getName().endsWith(suffix) && f.getName().contains("_")) {
        rfiles.add(f);
      }
    }
    return rfiles;
  }

  /**
   * Builds the size string for setMaxFileSize, truncating: 3,145,728 gives 3MB, 1,048,576 gives
   * 1024KB because the MB test is strict, 2,048 gives 2KB, and 1,024 stays "1024".
   */
  private String bytes2String(long bytes) {
    String result;
    if (bytes / 1024L > 1024L) {
      result = String.valueOf(bytes / 1024L / 1024L) + "MB";
    } else if (bytes > 1024L) {
      result = String.valueOf(bytes / 1024L) + "KB";
    } else {
      result = String.valueOf(bytes);
    }
    return result;
  }

  /**
   * Returns a value in [0, range) from a Random seeded with the current UTC milliseconds, with
   * range narrowed to int. Zero is returned directly because nextInt rejects a zero bound.
   */
  public Long genRandom(Long range) {
    if (range == 0)
      return 0L;
    Long current = DateUtils.curUTC();
    return (long) (new Random(current).nextInt(range.intValue()));
  }
}
