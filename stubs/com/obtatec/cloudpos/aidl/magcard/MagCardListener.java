// Stand-in for the device SDK's magnetic card callback (com.obtatec.cloudpos.aidl.magcard.MagCardListener; outside code, not served).
package com.obtatec.cloudpos.aidl.magcard;

import android.os.RemoteException;

public interface MagCardListener {

    void onTimeout() throws RemoteException;

    void onSuccess(TrackData trackData) throws RemoteException;

    void onGetTrackFail() throws RemoteException;

    void onError(int errorCode) throws RemoteException;

    void onCanceled() throws RemoteException;

    abstract class Stub implements MagCardListener {
    }
}
