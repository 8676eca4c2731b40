/*
 * Callback that receives the finished signature as a Bitmap.
 */
package com.zalmerel.qhcorp.controller.api;

import android.graphics.Bitmap;

/**
 * Receives the signature.
 */
public interface ISignatureFinish {
    void saveSignatureBitmap(Bitmap bitmap);
}
