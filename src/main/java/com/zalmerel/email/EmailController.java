/*
 * Routes send and read requests to background services. Each call wraps the caller's callback in a
 * result receiver bound to the main looper, copies the request bundle into an intent and starts
 * the service, which reports back through that receiver.
 */
package com.zalmerel.email;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zalmerel.email.broadcast.EmailResultReceiver;
import com.zalmerel.email.broadcast.IResultReceiverCallBack;
import com.zalmerel.email.service.EmailReaderService;
import com.zalmerel.email.service.EmailSendService;

import se.simbio.encryption.Encryption;

public class EmailController implements IEmailController {

    private Context context;
    private static EmailController instance = null;

    private EmailController(Context context) {
        this.context = context;
    }

    /**
     * The first call fixes the context, and later calls return the same instance and ignore their
     * argument.
     */
    public static EmailController getInstance(Context context) {
        if (instance == null) {
            instance = new EmailController(context);
        }
        return instance;
    }

    @Override
    public void send(final Bundle bundle, final IResultReceiverCallBack iResultReceiverCallBack) {
        // A handler on the main looper makes the callback run on the main thread, whichever thread
        // the service reports from.
        EmailResultReceiver emailResultReceiver = new EmailResultReceiver<>(new Handler(context.getMainLooper()));
        emailResultReceiver.setReceiver(iResultReceiverCallBack);
        Intent i = new Intent(context, EmailSendService.class);
        i.setAction(EmailSendService.ACTION);
        i.putExtras(bundle);
        // The service finds the receiver under the key "receiver". Because the bundle extras are
        // copied first, this key replaces any entry of the same name in the bundle.
        i.putExtra("receiver", emailResultReceiver);
        context.startService(i);
    }

    @Override
    public void read(final Bundle bundle, final IResultReceiverCallBack iResultReceiverCallBack) {
        EmailResultReceiver emailResultReceiver = new EmailResultReceiver<>(new Handler(context.getMainLooper()));
        emailResultReceiver.setReceiver(iResultReceiverCallBack);
        Intent i = new Intent(context, EmailReaderService.class);
        i.setAction(EmailReaderService.ACTION);
        i.putExtras(bundle);
        i.putExtra("receiver", emailResultReceiver);
        context.startService(i);
    }

    @Override
    public Encryption encryption(String key, String salt) {
        // Each call builds a new Encryption object from the given key and salt, and nothing is
        // cached.
        return Encryption.getDefault(key, salt,new byte[16]);
    }
}
