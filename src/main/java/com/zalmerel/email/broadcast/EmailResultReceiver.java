/*
 * Adapts service results to a callback. A RESULT_OK code passes the whole bundle as the success
 * value; any other code reads a serialized exception under "exception" and reports it as an error.
 */
package com.zalmerel.email.broadcast;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class EmailResultReceiver<T> extends ResultReceiver {
    private IResultReceiverCallBack mReceiver;

    public EmailResultReceiver(Handler handler) {
        super(handler);
    }

    @SuppressWarnings("unchecked")
    public void setReceiver(IResultReceiverCallBack<T> receiver) {
        this.mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive while no receiver is set are dropped.
        if (mReceiver != null) {
            if (resultCode == Activity.RESULT_OK) {

                mReceiver.onSuccess((T) resultData);

            } else {
                Exception e = (Exception) resultData.getSerializable("exception");
                mReceiver.onError(e);
            }
        }
    }
}
