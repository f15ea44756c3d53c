package com.lanvenor.analytics.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the maker's analytics SDK (not served): file helpers. No analytics server here. */
public class FileUtils {
    /** The files in a folder; none when it does not exist. */
    public static List<File> getFiles(String dir) {
        File[] files = new File(dir).listFiles();
        return files == null ? new ArrayList<File>() : Arrays.asList(files);
    }
}
