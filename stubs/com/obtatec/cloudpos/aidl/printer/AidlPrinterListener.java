// Stand-in for the device SDK's printer callback (com.obtatec.cloudpos.aidl.printer.AidlPrinterListener; outside code, not served).
package com.obtatec.cloudpos.aidl.printer;

import android.os.RemoteException;

public interface AidlPrinterListener {

    void onPrintFinish() throws RemoteException;

    void onError(int errorCode) throws RemoteException;

    abstract class Stub implements AidlPrinterListener {
    }
}
