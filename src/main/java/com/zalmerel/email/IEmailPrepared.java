/*
 * Callback for EmailPreparedTask: success receives the mail bundle, and errors receive an
 * exception.
 */
package com.zalmerel.email;

import android.os.Bundle;

public interface IEmailPrepared {
    void onSuccess(Bundle bundle);
    void onError(Exception e);
}
