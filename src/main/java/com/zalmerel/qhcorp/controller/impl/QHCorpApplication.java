/*
 * Runs app-wide setup and mail-based messaging for the process. onCreate binds the device service,
 * takes the controllers from the ControllerManager singleton and sets up the crash screen. Two
 * minutes later it starts a timer that polls mail every two minutes, but only while SEND_IDS and
 * the stored email credentials are all non-empty. Read results go to processedAttachment, which
 * opens and decrypts the matching zip files and, if any succeeds, posts a notification. sendEmail
 * builds a payment request with EmailPreparedTask, answers its callback, then sends it through
 * EmailController; SendResultReceiver posts the outcome through onStartNotification.
 */
package com.zalmerel.qhcorp.controller.impl;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalmerel.email.EmailController;
import com.zalmerel.email.EmailPreparedTask;
import com.zalmerel.email.IEmailPrepared;
import com.zalmerel.email.broadcast.IResultReceiverCallBack;
import com.zalmerel.email.exception.FunctionalException;
import com.zalmerel.email.util.AESEncryption;
import com.zalmerel.email.util.ProcessMail;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationCallback;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.api.IFileController;
import com.zalmerel.qhcorp.trycatch.CustomErrorActivity;
import com.zalmerel.qhcorp.views.activity.DeviceServiceManager;
import com.zalmerel.qhcorp.views.activity.MainActivity;
import com.zalmerel.qhcorp.views.activity.SplashScreenActivity;
import com.zalmerel.qhcorp.views.common.Keys;
import com.zalmerel.qhcorp.views.common.Utils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class QHCorpApplication extends Application {
    /**
     * Set once in onCreate from the ControllerManager singleton; iFileController is what
     * processedAttachment uses to read attachment files.
     */
    public IControllerManager iControllerManager;
    public IFileController iFileController;
    public IApplicationController iApplicationController;
    /**
     * Non-null once initTask has run, which keeps the polling timer from being scheduled twice.
     */
    TimerTask timerTask;

    @Override
    public void onCreate() {
        super.onCreate();

        DeviceServiceManager.getInstance().bindDeviceService(this);

        iControllerManager = ControllerManager.Instance();
        iApplicationController = iControllerManager.getApplicationController(getBaseContext());
        iFileController = iControllerManager.getFileController(getBaseContext());

        // A Handler built without a Looper here uses the main thread's Looper, so initTask runs on
        // the main thread two minutes after start; the timer it creates then runs its ticks on its
        // own thread.
        new Handler().postDelayed(() -> initTask(), 120_000);//2min

        // The same preferences file the timer and sendEmail read, named after the package;
        // SEND_IDS is only read in this file.
        SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences(getBaseContext().getPackageName(), Context.MODE_PRIVATE);
        Log.e("IDs", "... " + sharedPreferences.getString("SEND_IDS", ""));
        Utils.Logger(QHCorpApplication.class.getName(), "IDs ... " + sharedPreferences.getString("SEND_IDS", ""));

        // Crash screen setup: details hidden, a restart button that reopens SplashScreenActivity,
        // and crashes less than 2000 ms apart treated as a crash loop by the library rather than
        // shown again.
        CaocConfig.Builder
                .create()
                .enabled(true)
                .showErrorDetails(false)
                .showRestartButton(true)
                .trackActivities(true)
                .minTimeBetweenCrashesMs(2000)
                .errorDrawable(R.drawable.ic_logo)
                .restartActivity(SplashScreenActivity.class)
                .errorActivity(CustomErrorActivity.class)
                .eventListener(new CustomEventListener())
                .apply();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Android calls onTerminate only in emulated process environments, so this unbind is not
        // reached on a real device.
        DeviceServiceManager.getInstance().unBindDeviceService();
    }

    private void initTask() {
        if (this.timerTask != null) {
            return;
        }

        Timer timer = new Timer();
        // Each tick reloads preferences, so credential or SEND_IDS changes made between ticks take
        // effect on the next poll.
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                Date date = new Date(System.currentTimeMillis());
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                Utils.Logger(QHCorpApplication.class.getName(), "#### Servicio corriendo " + sdf.format(date) + " ####");

                SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                String ids = sharedPreferences.getString("SEND_IDS", "");
                // An empty SEND_IDS means nothing is awaited, so the tick ends before touching
                // credentials or the mail reader.
                if (ids.isEmpty()) {
                    return;
                }

                String user = sharedPreferences.getString(Keys.EMAIL_NAUTA, "");
                String password = sharedPreferences.getString(Keys.PASSWORD_NAUTA, "");

                // The reader takes the credentials under the keys EMAIL and PASSWORD.
                Bundle bundle = new Bundle();
                bundle.putString("EMAIL", user);
                bundle.putString("PASSWORD", password);

                // If either credential is missing, the tick is skipped; the timer keeps running
                // and checks again two minutes later.
                if (user.isEmpty() || password.isEmpty()) {
                    Utils.Logger(QHCorpApplication.class.getName(), "ExecuteAlarmReceiver nauta credential no found");
                    return;
                }

                // A new ReadyResultReceiver is made for each tick; the reader's outcome comes back
                // through its onSuccess or onError.
                EmailController.getInstance(getApplicationContext()).read(bundle, new ReadyResultReceiver(QHCorpApplication.this));

            }
        };

        // Zero initial delay with a 120000 ms period: with the two-minute Handler delay, the first
        // poll comes about two minutes after start, then one every two minutes after each run
        // starts.
        timer.schedule(timerTask, 0, 120_000);
    }

    /**
     * Holds the application through a WeakReference and turns a read result into attachment
     * processing and a notification.
     */
    private static class ReadyResultReceiver implements IResultReceiverCallBack<Bundle> {
        private WeakReference<QHCorpApplication> ref;

        public ReadyResultReceiver(QHCorpApplication singleton) {
            this.ref = new WeakReference<>(singleton);
        }

        @Override
        public void onSuccess(Bundle data) {
            Utils.Logger(QHCorpApplication.class.getName(), "SendResultReceiver " + data.getString("message"));

            // A notification is posted only when processedAttachment returns true, meaning at
            // least one attachment was decrypted; its text is the bundle's "message".
            boolean ready = ref.get().processedAttachment(data.getString("ids"));
            if (ready) {
                ref.get().onStartNotification(MainActivity.class, true, true, data.getString("message"), "");
            }
        }

        @Override
        public void onError(Exception exception) {
            Utils.Logger(QHCorpApplication.class.getName(), "SendResultReceiver " + (exception == null ? "null" : exception.toString()));
            // The exception is cast to FunctionalException to take its text for the notification.
            ref.get().onStartNotification(MainActivity.class, true, true, ((FunctionalException) exception).getString(), "");
        }
    }

    /**
     * Expects the reader's "ids", a JSON array of ProcessMail JSON: each id "a" becomes the file
     * "a.zip" in the "Attachment" external directory. Null or empty input returns false at once;
     * otherwise true when an attachment was read and decrypted.
     */
    private boolean processedAttachment(String ids) {
        if (ids == null) {
            return false;
        }

        if (ids.isEmpty()) {
            return false;
        }

        // Gson parses the JSON array into strings; each element is itself a ProcessMail JSON
        // object, parsed again in the loop.
        ArrayList<String> arrayList = new Gson().fromJson(ids, new TypeToken<ArrayList<String>>() {}.getType());
        // The AES key is kept Base64-encoded under PUBLIC_KEY_AES in the package preferences.
        String key = getBaseContext().getSharedPreferences(getBaseContext().getPackageName(), Context.MODE_PRIVATE).getString("PUBLIC_KEY_AES", "");
        SecretKey secret;
        boolean ready = false;

        if (!arrayList.isEmpty()) {
            for (String val : arrayList) {
                // For example the element {"id":"abc"} yields the file name "abc.zip".
                val = new Gson().fromJson(val, ProcessMail.class).id + ".zip";
                // An empty result from readFile skips the file without touching ready.
                String newContent = iFileController.readFile(getExternalFilesDir("Attachment").toString(), val);
                Utils.Logger(QHCorpApplication.class.getName(), "read " + newContent);

                if (!newContent.isEmpty()) {
                    try {
                        // The key is decoded again for each file; SecretKeySpec takes every
                        // decoded byte, so a 16, 24 or 32 byte key gives AES-128, 192 or 256.
                        byte[] recoveredKey = Base64.decode(key, Base64.DEFAULT);
                        secret = new SecretKeySpec(recoveredKey, 0, recoveredKey.length, "AES");

                        newContent = AESEncryption.decrypt(newContent, secret);
                        // Once one file decrypts, ready stays true even if later files fail; the
                        // decrypted text is only logged.
                        ready = true;
                        Utils.Logger(QHCorpApplication.class.getName(), "newContent: " + newContent);
                    } catch (Exception e) {
                        // A decode or decrypt failure is logged and the loop goes on with the next
                        // file.
                        Utils.Logger(QHCorpApplication.class.getName(), "processedAttachment: " + e.toString());
                    }
                }
            }
        }

        return ready;
    }

    public void onStartNotification(Class aClass, boolean sound, boolean vibrate, String text, String message) {
        Intent intentNotify = new Intent(getBaseContext(), aClass);
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK makes
        // the opened activity the task's only one.
        intentNotify.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Using the current time as request code gives each notification its own PendingIntent
        // instead of sharing one.
        PendingIntent pIntent = PendingIntent.getActivity(getBaseContext(), (int) System.currentTimeMillis(), intentNotify, 0);

        //construir la notificación
        Notification n;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, the notification needs a channel, here "channel_id", made here.
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("channel_id", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            n = new Notification.Builder(getBaseContext(), "channel_id")
                    .setContentTitle(getBaseContext().getString(R.string.app_name))
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_logo)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true).build();
        } else {
            // Before Android O there are no channels, so the builder takes only the context.
            n = new Notification.Builder(getBaseContext())
                    .setContentTitle(getBaseContext().getString(R.string.app_name))
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_logo)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true).build();
        }

        // Sound and vibration are added to the built notification's defaults bit mask rather than
        // through the builder.
        if (sound) {
            n.defaults |= Notification.DEFAULT_SOUND;
        }

        if (vibrate) {
            n.defaults |= Notification.DEFAULT_VIBRATE;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 501 makes each new notification replace the one before.
        notificationManager.notify(501, n);
    }

    public void sendEmail(JSONObject object, IApplicationCallback callback) {
        String uuid =  UUID.randomUUID().toString();
        // The request is stored as <uuid>.zip in the same "Attachment" directory that
        // processedAttachment reads from.
        String route = getExternalFilesDir("Attachment") + "/"+ uuid +".zip";

        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String user = sharedPreferences.getString(Keys.EMAIL_NAUTA, "");
        String password = sharedPreferences.getString(Keys.PASSWORD_NAUTA, "");

        // Without credentials nothing is sent, yet the callback gets success true and code 200
        // with a prompt to set up the account.
        if (user.isEmpty() || password.isEmpty()) {
            List<String> messages = new ArrayList<>();
            messages.add(getString(R.string.setup_your_nauta_account));
            callback.getSyncResult(true, messages, 200);
            return;
        }

        // The request goes to URL_SERVER followed by URL_MAKE_PAYMENT_V1 as a POST, carrying the
        // token from Utils.getToken.
        EmailPreparedTask emailPreparedTask =
                new EmailPreparedTask(getBaseContext(), user, password, object, getString(R.string.URL_SERVER)+getString(R.string.URL_MAKE_PAYMENT_V1),"POST", Utils.getToken(getBaseContext()), uuid, route, new IEmailPrepared() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        List<String> messages = new ArrayList<>();
                        messages.add(getString(R.string.send_by_nauta));
                        // The callback is answered as soon as preparation succeeds, before
                        // sending; delivery success or failure arrives later only as a
                        // notification from SendResultReceiver.
                        callback.getSyncResult(true, messages, 200);

                        EmailController.getInstance(getApplicationContext()).send(bundle, new SendResultReceiver(QHCorpApplication.this));
                    }

                    @Override
                    public void onError(Exception e) {
                        List<String> messages = new ArrayList<>();
                        messages.add(getString(R.string.error_sending_mail));
                        // A failure while preparing reports false with code 500, and nothing is
                        // sent.
                        callback.getSyncResult(false, messages, 500);
                    }
                });

        emailPreparedTask.execute();
    }

    /**
     * Like ReadyResultReceiver, but success posts the message directly with no attachment
     * processing.
     */
    private static class SendResultReceiver implements IResultReceiverCallBack<Bundle> {
        private WeakReference<QHCorpApplication> ref;

        public SendResultReceiver(QHCorpApplication singleton) {
            this.ref = new WeakReference<>(singleton);
        }

        @Override
        public void onSuccess(Bundle data) {
            Utils.Logger(QHCorpApplication.class.getName(), "SendResultReceiver " + data.getString("message"));
            ref.get().onStartNotification(MainActivity.class, true, true, data.getString("message"), "");
        }

        @Override
        public void onError(Exception exception) {
            Utils.Logger(QHCorpApplication.class.getName(), "SendResultReceiver " + (exception == null ? "null" : exception.toString()));
            ref.get().onStartNotification(MainActivity.class, true, true, ((FunctionalException) exception).getString(), "");
        }
    }

    /**
     * Only logs the crash screen's events; restarting and closing are left to the library's own
     * handling.
     */
    private static class CustomEventListener implements CustomActivityOnCrash.EventListener {
        @Override
        public void onLaunchErrorActivity() {
            Utils.Logger(QHCorpApplication.class.getName(),"onLaunchErrorActivity()");
        }

        @Override
        public void onRestartAppFromErrorActivity() {
            Utils.Logger(QHCorpApplication.class.getName(),"onLaunchErrorActivity()");
        }

        @Override
        public void onCloseAppFromErrorActivity() {
            Utils.Logger(QHCorpApplication.class.getName(),"onCloseAppFromErrorActivity()");
        }
    }
}
