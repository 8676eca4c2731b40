/*
 * When the broadcast arrives, reads the stored mail credentials from the app's private preferences
 * and starts the reading service with them. If either credential is empty, it logs the problem and
 * stops.
 */
package com.zalmerel.email.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalmerel.email.service.EmailReaderService;

public class ExecuteAlarmReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.zalmerel.email.broadcast.ExecuteAlarmReceiver";
    private static final String EMAIL = "Email.Nauta";
    private static final String PASS = "Password.Nauta";
    public static final int REQUEST_CODE = 123456789;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("ExecuteAlarmReceiver", context.getPackageName());
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);
        String email = sharedPreferences.getString(EMAIL, "");
        String pass = sharedPreferences.getString(PASS, "");

        if (email.isEmpty() || pass.isEmpty()){
            Log.e("ExecuteAlarmReceiver", "nauta credential no found");
            return;
        }

        // Unlike EmailController.read, this intent sets no action and no result receiver, so the
        // service gets only the credentials and reports to no one.
        Intent serviceIntent = new Intent(context, EmailReaderService.class);
        serviceIntent.putExtra("EMAIL", email);
        serviceIntent.putExtra("PASSWORD", pass);
        context.startService(serviceIntent);
    }
}
