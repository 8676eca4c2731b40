// Stand-in for the payment terminal's device service (device SDK side, not served).
package com.obtatec.cloudpos.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obtatec.cloudpos.aidl.iccard.AidlICCard;
import com.obtatec.cloudpos.aidl.magcard.AidlMagCard;
import com.obtatec.cloudpos.aidl.printer.AidlPrinter;
import com.obtatec.cloudpos.aidl.rfcard.AidlRFCard;

/**
 * Bound service that hands out the terminal's readers and printer through its binder.
 */
public class DeviceService extends Service {

    private DeviceBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new DeviceBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static class DeviceBinder extends Binder {

        private final AidlMagCard magCard = new AidlMagCard();
        private final AidlICCard icCard = new AidlICCard();
        private final AidlRFCard rfCard = new AidlRFCard();
        private final AidlPrinter printer = new AidlPrinter();

        public AidlMagCard getMagCardReader() {
            return magCard;
        }

        public AidlICCard getICCardReader() {
            return icCard;
        }

        public AidlRFCard getRFCardReader() {
            return rfCard;
        }

        public AidlPrinter getPrinter() {
            return printer;
        }
    }
}
