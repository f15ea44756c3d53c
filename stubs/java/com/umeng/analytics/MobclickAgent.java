// Stand-in for Umeng analytics: the app only sets its debug mode, which changes nothing here.
package com.umeng.analytics;

public class MobclickAgent {

    public static void setDebugMode(boolean debugMode) {
    }
}
