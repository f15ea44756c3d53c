// Stand-in for the ss-local (shadowsocks local proxy) process: runs the ss-local binary the app
// ships with a JSON profile. No such binary ships here, so createSsLocal returns null.
package com.lanvenor.sslocal;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SsLocalProcess {
    private final File binary;
    private Process process;

    private SsLocalProcess(File binary) {
        this.binary = binary;
    }

    public static SsLocalProcess createSsLocal(Context context) {
        File binary = new File(context.getApplicationInfo().nativeLibraryDir, "libss-local.so");
        return binary.canExecute() ? new SsLocalProcess(binary) : null;
    }

    /** config: the ss-local JSON profile. */
    public void start(Context context, String config) {
        File file = new File(context.getFilesDir(), "ss-local.json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(config.getBytes("UTF-8"));
            process = new ProcessBuilder(binary.getPath(), "-c", file.getPath()).start();
        } catch (IOException e) {
            Log.e("SsLocalProcess", "ss-local did not start", e);
        }
    }

    public void destroy() {
        if (process != null)
            process.destroy();
    }
}
