// Stand-in for the OpenVPN client's status hub: keeps the log and hands every state change to the
// registered listeners on the main thread.
package com.ralrotro.vpn.ovpn.core;

import android.os.Handler;
import android.os.Looper;

import com.ralrotro.vpn.MyApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public enum ConnectionStatus {
        LEVEL_CONNECTED, LEVEL_CONNECTING, LEVEL_WAITING_FOR_USER_INPUT, LEVEL_NOTCONNECTED
    }

    public interface StateListener {
        void updateState(String state, String message, int resid, ConnectionStatus level);
    }

    public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();

    public static void clearLog() {
        log.clear();
    }

    public static void logError(int resid) {
        log.add(MyApplication.getAppContext().getString(resid));
    }

    public static void logException(String context, Exception e) {
        log.add(context + ": " + e);
    }

    /**
     * Unlike the OpenVPN client's VpnStatus, this stub adds a listener that is already registered
     * a second time and does not replay the last state to a new listener.
     */
    public static void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run later on the main thread here, whereas the OpenVPN client's VpnStatus calls
     * them at once on the calling thread.
     */
    public static void updateStateString(final String state, final String message, final int resid,
                                         final ConnectionStatus level) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StateListener l : listeners)
                    l.updateState(state, message, resid, level);
            }
        });
    }
}
