/*
 * Contract for starting the mail send and read services with a callback, and for building an
 * Encryption from a key and a salt.
 */
package com.zalmerel.email;

import android.os.Bundle;

import com.zalmerel.email.broadcast.IResultReceiverCallBack;

import se.simbio.encryption.Encryption;

public interface IEmailController {
    void send(Bundle bundle, IResultReceiverCallBack iResultReceiverCallBack);
    void read(Bundle bundle, IResultReceiverCallBack iResultReceiverCallBack);
    Encryption encryption(String key, String salt);
}
