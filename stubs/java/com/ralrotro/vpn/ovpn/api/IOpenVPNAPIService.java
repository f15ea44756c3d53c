// Stand-in for the OpenVPN client API, as a plain in-process binder interface (no Parcel
// transactions): the calls VpnFragment makes on ExternalOpenVPNService.
package com.ralrotro.vpn.ovpn.api;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IOpenVPNAPIService extends IInterface {
    List<APIVpnProfile> getProfiles() throws RemoteException;

    void startVPN(String config) throws RemoteException;

    /** Returns null when packageName may use the API, else the Intent that asks the user. */
    Intent prepare(String packageName) throws RemoteException;

    /** Returns null when the VPN permission is granted, else the Intent that asks for it. */
    Intent prepareVPNService() throws RemoteException;

    void registerStatusCallback(IOpenVPNStatusCallback callback) throws RemoteException;

    void disconnect() throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNAPIService {
        public Stub() {
            attachInterface(this, IOpenVPNAPIService.class.getName());
        }

        /**
         * A binder from another process has no local interface, so this gives null where
         * AIDL-generated code would return a proxy.
         */
        public static IOpenVPNAPIService asInterface(IBinder binder) {
            return binder == null ? null
                    : (IOpenVPNAPIService) binder.queryLocalInterface(IOpenVPNAPIService.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
