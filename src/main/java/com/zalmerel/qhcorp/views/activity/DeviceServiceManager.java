/*
 * Keeps one process-wide manager that binds the terminal's DeviceService and caches the readers it
 * hands out. bindDeviceService resets the state and starts binding. When the system calls
 * onServiceConnected, the binder and its chip and contactless readers replace the placeholders.
 * The magnetic reader and the printer are asked of the binder on each call. unBindDeviceService
 * undoes the binding made by the last bindDeviceService.
 */
package com.zalmerel.qhcorp.views.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obtatec.cloudpos.aidl.iccard.AidlICCard;
import com.obtatec.cloudpos.aidl.magcard.AidlMagCard;
import com.obtatec.cloudpos.aidl.printer.AidlPrinter;
import com.obtatec.cloudpos.aidl.rfcard.AidlRFCard;
import com.obtatec.cloudpos.service.DeviceService;

/**
 * Binds the terminal's device service and hands out its readers and printer. The chip and
 * contactless readers are never null: until the service is connected they are readers of the
 * manager's own.
 */
public class DeviceServiceManager {

    /**
     * Created lazily in getInstance, which is synchronized so that two threads can't each make
     * one.
     */
    private static DeviceServiceManager instance;

    private Context context;
    private boolean bound;
    private DeviceService.DeviceBinder deviceService;
    private AidlICCard icCard = new AidlICCard();
    private AidlRFCard rfCard = new AidlRFCard();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other type is ignored, and the placeholder readers stay in place.
            if (service instanceof DeviceService.DeviceBinder) {
                deviceService = (DeviceService.DeviceBinder) service;
                icCard = deviceService.getICCardReader();
                rfCard = deviceService.getRFCardReader();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the binder is cleared: icCard and rfCard keep the readers taken at connect
            // time.
            deviceService = null;
        }
    };

    public static synchronized DeviceServiceManager getInstance() {
        if (instance == null) {
            instance = new DeviceServiceManager();
        }
        return instance;
    }

    public void bindDeviceService(Context context) {
        // The application context is kept so the singleton doesn't hold on to an activity; the
        // given context is used only when it has none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Rebinding drops the readers of any earlier connection, so none of them is handed out
        // before the new connection is made.
        deviceService = null;
        icCard = new AidlICCard();
        rfCard = new AidlRFCard();
        Intent intent = new Intent(this.context, DeviceService.class);
        // bindService returns whether the binding was accepted, and unBindDeviceService unbinds
        // only then, since unbinding a connection that was never bound throws.
        bound = this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void unBindDeviceService() {
        if (bound && context != null) {
            context.unbindService(connection);
        }
        bound = false;
        deviceService = null;
    }

    /**
     * null until the device service is connected.
     */
    public AidlMagCard getMagCardReader() {
        return deviceService != null ? deviceService.getMagCardReader() : null;
    }

    public AidlICCard getICCardReader() {
        return icCard;
    }

    public AidlRFCard getRfCardReader() {
        return rfCard;
    }

    /**
     * null until the device service is connected.
     */
    public AidlPrinter getPrintManager() {
        return deviceService != null ? deviceService.getPrinter() : null;
    }
}
