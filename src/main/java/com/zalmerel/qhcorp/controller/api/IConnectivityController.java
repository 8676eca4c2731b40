/*
 * Network checks and HTTP requests for the app. The request methods return nothing: answers reach
 * the Volley listeners later, and the certificate and header arguments may be null.
 */
package com.zalmerel.qhcorp.controller.api;

import android.content.Context;
import android.graphics.Bitmap;
import com.android.volley.Response;
import java.io.InputStream;
import java.util.Map;
import org.json.JSONObject;

/**
 * Network state and HTTP requests.
 */
public interface IConnectivityController {
    boolean isWifiAvailable(Context context);

    boolean isMobileDataAvailable(Context context);

    /**
     * Answers through the IInternetAvailable callback instead of a return value.
     */
    void isInternetAvailable(IInternetAvailable callback, Context context);

    void makeRequestJsonBody(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Context context, JSONObject body, InputStream certificate, Map<String, String> headers);

    void makeRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Context context, InputStream certificate, Map<String, String> headers);

    /**
     * Sends params and an optional bitmap as a multipart form. It takes no method or certificate
     * argument, so it always posts.
     */
    void makeFormDataPostRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Map<String, String> params, Bitmap bitmap, Map<String, String> headers, Context context);

    void makeRequestFile(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, Context context);

    void setTimeOut(int timeOut);
}
