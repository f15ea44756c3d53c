// Stand-in for the Facebook SDK: nothing needs setting up for the stand-in share dialog.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /**
     * Empty here, whereas the real SDK sets up its shared state on this call.
     */
    public static void sdkInitialize(Context context) {
    }
}
