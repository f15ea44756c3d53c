package com.lanvenor.analytics.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/** Stand-in for the maker's analytics SDK (not served): gzip through java.util.zip. No analytics server here. */
public class GZipUtils {
    public static void compress(File src, File dest, boolean deleteSrc) throws IOException {
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(dest))) {
            org.apache.commons.io.FileUtils.copyFile(src, out);
        }
        if (deleteSrc) {
            src.delete();
        }
    }
}
