/*
 * Answers network checks from ConnectivityManager and runs HTTP calls on Volley. Each request
 * method builds a request with its own body, content type and headers, then hands it to add. add
 * sets the current timeout with no retries, turns caching off and queues the request.
 * getRequestQueue keeps two lazily built queues for one application context, one of which trusts a
 * supplied certificate.
 */
package com.zalmerel.qhcorp.controller.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zalmerel.qhcorp.controller.api.IConnectivityController;
import com.zalmerel.qhcorp.controller.api.IInternetAvailable;
import com.zalmerel.qhcorp.views.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Network state and the app's HTTP requests on Volley. One instance is shared, so the timeout set
 * by the payment screens holds for the requests that follow.
 */
public class ConnectivityController implements IConnectivityController {

    private RequestQueue requestQueue;
    /**
     * Queue whose HTTPS connections trust only the certificate read when it was first built.
     * Certificate streams passed later are not read while this queue exists.
     */
    private RequestQueue certificateQueue;
    /**
     * The application context both queues belong to; a different one makes getRequestQueue discard
     * them.
     */
    private Context queueContext;
    /**
     * Per-request timeout for DefaultRetryPolicy, in milliseconds. It is 20000 until setTimeOut
     * changes it.
     */
    private int timeOut = 20000;

    @Override
    public boolean isWifiAvailable(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    @Override
    public boolean isMobileDataAvailable(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private boolean isConnected(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    @Override
    public void isInternetAvailable(IInternetAvailable callback, Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Runs the callback synchronously, before returning. It checks only that the active
        // network reports connected, not that any host answers.
        if (info != null && info.isConnected()) {
            callback.onInternetAvailable();
        } else {
            callback.onNotAvailable();
        }
    }

    @Override
    public void makeRequestJsonBody(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Context context, JSONObject body, InputStream certificate, Map<String, String> headers) {
        StringRequest request = new StringRequest(method, url, listener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // A null body sends no body; otherwise the JSON text is sent as UTF-8, matching
                // the declared charset.
                return body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                // A null map becomes an empty one; a given map is returned itself, not copied.
                return headers == null ? new HashMap<>() : headers;
            }
        };
        add(context, certificate, request);
    }

    @Override
    public void makeRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Context context, InputStream certificate, Map<String, String> headers) {
        StringRequest request = new StringRequest(method, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return headers == null ? new HashMap<>() : headers;
            }
        };
        add(context, certificate, request);
    }

    /**
     * Posts the params as multipart/form-data fields and the bitmap, if any, as the PNG file
     * "signature".
     */
    @Override
    public void makeFormDataPostRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Map<String, String> params, Bitmap bitmap, Map<String, String> headers, Context context) {
        // A random boundary is very unlikely to appear inside a field value or the PNG bytes.
        final String boundary = "----" + UUID.randomUUID().toString();
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "multipart/form-data; boundary=" + boundary;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    // Each param becomes one part. With boundary B, {amount=10} writes --B, a
                    // Content-Disposition line naming amount, a text/plain line, a blank line and
                    // then 10, each ended by CRLF. params must not be null.
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n"
                                + "Content-Type: text/plain; charset=utf-8\r\n\r\n" + param.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
                    }
                    if (bitmap != null) {
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"signature\"; filename=\"signature.png\"\r\n"
                                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        // The PNG bytes go straight into the body between the part headers and the
                        // closing CRLF. PNG is lossless, so the quality value has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                    }
                    out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // ByteArrayOutputStream.write(byte[]) declares IOException, and getBody may
                    // only throw AuthFailureError, so the error is wrapped.
                    throw new AuthFailureError(e.toString());
                }
                return out.toByteArray();
            }

            @Override
            public Map<String, String> getHeaders() {
                return headers == null ? new HashMap<>() : headers;
            }
        };
        add(context, null, request);
    }

    @Override
    public void makeRequestFile(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, Context context) {
        // A raw Request keeps the body as bytes, where StringRequest would decode it as text.
        Request<byte[]> request = new Request<byte[]>(method, url, errorListener) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] response) {
                listener.onResponse(response);
            }
        };
        add(context, null, request);
    }

    @Override
    public void setTimeOut(int timeOut) {
        // Only requests queued after this call get the new value, because add copies it into each
        // request's retry policy.
        this.timeOut = timeOut;
    }

    private void add(Context context, InputStream certificate, Request<?> request) {
        // Zero retries means a request that times out goes straight to the error listener instead
        // of being resent, so the backoff multiplier never applies.
        request.setRetryPolicy(new DefaultRetryPolicy(timeOut, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        getRequestQueue(context, certificate).add(request);
    }

    /**
     * The queue trusts the app's certificate when one is given; otherwise the system's.
     */
    private synchronized RequestQueue getRequestQueue(Context context, InputStream certificate) {
        // Tying the queues to the application context keeps a long-lived queue from holding an
        // Activity.
        Context applicationContext = context.getApplicationContext();
        // The contexts are compared by reference; a new application context drops both queues so
        // they are rebuilt for it.
        if (queueContext != applicationContext) {
            requestQueue = null;
            certificateQueue = null;
            queueContext = applicationContext;
        }
        // The trusting queue is built on the first call that has a certificate. If the certificate
        // can't be loaded, the factory is null and nothing is stored, so a later call tries again
        // and this request uses the plain queue.
        if (certificate != null) {
            if (certificateQueue == null) {
                SSLSocketFactory factory = getSocketFactory(certificate);
                if (factory != null) {
                    // HurlStack gets no URL rewriter and the custom factory, so HTTPS checks the
                    // server against the loaded certificate.
                    certificateQueue = Volley.newRequestQueue(applicationContext, new HurlStack(null, factory));
                }
            }
            if (certificateQueue != null) {
                return certificateQueue;
            }
        }
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(applicationContext);
        }
        return requestQueue;
    }

    /**
     * Builds a TLS socket factory whose trust store holds only the certificate read from the
     * stream. Any failure is logged and gives null.
     */
    private SSLSocketFactory getSocketFactory(InputStream certificate) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            // Reads one X.509 certificate; the stream stays with the caller and is not closed
            // here.
            keyStore.setCertificateEntry("certificate", CertificateFactory.getInstance("X.509").generateCertificate(certificate));
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            Utils.Logger(ConnectivityController.class.getName(), "certificate: " + e.toString());
            return null;
        }
    }
}
