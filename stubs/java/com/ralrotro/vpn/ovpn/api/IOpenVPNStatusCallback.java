// Stand-in for the OpenVPN client API's status callback, as a plain in-process binder interface.
package com.ralrotro.vpn.ovpn.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNStatusCallback extends IInterface {
    void newStatus(String uuid, String state, String message, String level) throws RemoteException;

    /**
     * Unlike AIDL stubs, no descriptor is attached here.
     */
    abstract class Stub extends Binder implements IOpenVPNStatusCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
