/*
 * Loads the native paping library when the class loads and exposes its paping call through one
 * shared instance.
 */
package com.lanvenor.paping;

public class Paping {
    static {
        System.loadLibrary("paping");
    }

    static public Paping instance = new Paping();

    private Paping() {}

    public native String paping(String hosts, int timeout, int connect_timeout,
                                        int interval);
}
