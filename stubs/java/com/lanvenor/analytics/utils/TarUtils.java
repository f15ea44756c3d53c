package com.lanvenor.analytics.utils;

import com.lanvenor.analytics.InternalLog;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** Stand-in for the maker's analytics SDK (not served): tar through commons-compress. No analytics server here. */
public class TarUtils {
    /** Entries are named by file name, or by path with withPath; the files are deleted after with deleteSrc. */
    public static boolean archive(List<File> files, File tar, boolean withPath, boolean deleteSrc) {
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(tar))) {
            for (File f : files) {
                out.putArchiveEntry(new TarArchiveEntry(f, withPath ? f.getPath() : f.getName()));
                org.apache.commons.io.FileUtils.copyFile(f, out);
                out.closeArchiveEntry();
            }
        } catch (IOException e) {
            InternalLog.logError(null, "DotAnalytics.Tar", "Tar error: " + tar, e);
            return false;
        }
        if (deleteSrc) {
            for (File f : files) {
                f.delete();
            }
        }
        return true;
    }
}
