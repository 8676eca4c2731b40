/*
 * Connects the app's screens to a remote server and to a local SQLite store. Most public service
 * methods check Wi‑Fi, then mobile data, and usually real internet access through the connectivity
 * controller. A private request method then sends a Volley call, mostly with the stored token in
 * an Authorization header. Outcomes come back through IApplicationCallback.getSyncResult(success,
 * messages, code): 200 is success, 400 a connectivity failure, 500 no reply or unparseable data,
 * and any other code is the server's HTTP status. Several replies are parsed with Gson on a fresh
 * thread and written through the one shared DaoSession, replacing users, card types, currencies
 * and payment history rows. The remaining methods query that same session for lookups and per-day
 * chart totals.
 */
package com.zalmerel.qhcorp.controller.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationCallback;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IConnectivityController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.api.IFileResponseCallback;
import com.zalmerel.qhcorp.controller.api.IInternetAvailable;
import com.zalmerel.qhcorp.model.domain.ChartData;
import com.zalmerel.qhcorp.model.domain.Pay;
import com.zalmerel.qhcorp.model.domain.Search;
import com.zalmerel.qhcorp.model.domain.Utilities;
import com.zalmerel.qhcorp.model.entities.CardTypes;
import com.zalmerel.qhcorp.model.entities.Currency;
import com.zalmerel.qhcorp.model.entities.DaoMaster;
import com.zalmerel.qhcorp.model.entities.DaoSession;
import com.zalmerel.qhcorp.model.entities.PaymentHistory;
import com.zalmerel.qhcorp.model.entities.PaymentHistoryDao;
import com.zalmerel.qhcorp.model.entities.User;
import com.zalmerel.qhcorp.model.entities.UserDao;
import com.zalmerel.qhcorp.model.migration.DbOpenHelper;
import com.zalmerel.qhcorp.views.common.ChartCriteria;
import com.zalmerel.qhcorp.views.common.Keys;
import com.zalmerel.qhcorp.views.common.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns one open database and its DAO session, and every local query and every
 * response processor below shares them. The Context constructor must have run for any network
 * method, because all of them read resources, assets or preferences from context.
 */
public class ApplicationController implements IApplicationController {

    /**
     * Source of the connectivity controller for every network method. Only the Context constructor
     * sets it, and each service call asks it for the controller afresh rather than caching one.
     */
    IControllerManager manager;
    /**
     * Used for string resources, the certificate asset, shared preferences and as the argument to
     * connectivity checks. It stays null when the no-argument constructor is used.
     */
    Context context;
    /**
     * Wraps the writable database and is kept only to create daoSession.
     */
    DaoMaster daoMaster;
    /**
     * Single session through which all user, payment history, card type and currency reads and
     * writes go. Worker threads started by the response listeners write through it as well, so it
     * is used from more than one thread.
     */
    DaoSession daoSession;
    /**
     * Writable handle opened by initORM or by the no-argument constructor; the DAO master is built
     * on it.
     */
    private SQLiteDatabase database;

    @Override
    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * Constructor for normal use. The context must be assigned before initORM, because initORM
     * passes it to DbOpenHelper to locate and open the database file.
     */
    public ApplicationController(Context context) {
        this.context = context;
        // The manager singleton is fetched once here and kept for the life of the instance.
        manager = ControllerManager.Instance();
        initORM();
    }

    /**
     * Builds the DAO session from a DevOpenHelper given null for every argument and never sets
     * context or manager. Every network method and the chart queries read context, so on an
     * instance built this way only the plain DAO lookups can run.
     */
    public ApplicationController() {
        DaoMaster.DevOpenHelper devOpenHelper;
        devOpenHelper = new DaoMaster.DevOpenHelper(null, null, null);
        database = devOpenHelper.getWritableDatabase();
        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();
    }

    /**
     * Opens, creating it if needed, the database named qhcorp-db through DbOpenHelper, then builds
     * the master and the session. The order matters: the master needs the open database, and the
     * session comes from the master.
     */
    private void initORM() {
        DbOpenHelper helper = new DbOpenHelper(context, "qhcorp-db", null);
        database = helper.getWritableDatabase();
        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();
    }

    @Override
    public void loginService(final IApplicationCallback callback, String user, String password) {

        final IConnectivityController connectivityController = manager.getConnectionController();
        JSONObject json = new JSONObject();

        // Keys username, password and grant_type form the body that loginRequest posts. A
        // JSONException only logs and returns, so the callback is never called in that case.
        try {
            json.put("username", user);
            json.put("password", password);
            json.put("grant_type", "password");
        } catch (JSONException e) {
            Utils.Logger(ApplicationController.class.getName(), "loginService: JsonError " + e.toString());
            return;
        }

        // The anonymous listeners below capture this final copy of the body.
        final JSONObject finalJson = json;

        // Wi‑Fi is tried first, and mobile data counts only when Wi‑Fi is off. Each branch has its
        // own no-internet text, so the message names the link that failed.
        if (connectivityController.isWifiAvailable(context)) {
            // The reachability answer arrives through this listener: onInternetAvailable sends the
            // login, and onNotAvailable reports 400 with the Wi‑Fi text.
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               loginRequest(connectivityController, callback, finalJson);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               // Each no-internet branch builds its own one-element
                                                               // list holding the localized message.
                                                               List<String> result = new ArrayList<>();
                                                               result.add(context.getString(R.string.wifi_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        } else if (connectivityController.isMobileDataAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               loginRequest(connectivityController, callback, finalJson);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               List<String> result = new ArrayList<>();
                                                               result.add(context.getString(R.string.data_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else if (getNautaProfile() != null) {
            List<String> result = new ArrayList<>();
            result.add(context.getString(R.string.enables_the_2G_data_network));
            callback.getSyncResult(false, result, 400);
        } else {
            List<String> result = new ArrayList<>();
            result.add(context.getString(R.string.no_mobile_data_connection));
            callback.getSyncResult(false, result, 400);
        }
    }

    /**
     * Posts the JSON body to URL_SERVER + URL_LOGIN with a null certificate stream and an empty
     * header map, so no Authorization token is attached. Success passes the raw response string,
     * unparsed, as the single list element with code 200.
     */
    public void loginRequest(IConnectivityController connectivityController, final IApplicationCallback callback, final JSONObject finalJsonRequestBody) {
        final Map<String, String> params = new HashMap<>();

        connectivityController.makeRequestJsonBody(Request.Method.POST, context.getString(R.string.URL_SERVER) + context.getString(R.string.URL_LOGIN), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                List<String> result = new ArrayList<>();
                result.add(response);
                callback.getSyncResult(true, result, 200);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                List<String> result = new ArrayList<>();
                try {
                    // A missing networkResponse means no HTTP reply reached the app, for example
                    // after a timeout or a dropped connection, so 500 is reported in place of a
                    // status.
                    if (error.networkResponse == null) {
                        result.add("Server did not respond");
                        callback.getSyncResult(false, result, 500);
                    } else {
                        // The error body is read as JSON and its error_description field becomes
                        // the message. For example, a 401 reply with body
                        // {"error_description":"invalid grant"} reaches the callback as ["invalid
                        // grant"] with code 401.
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        String message = jsonObject.getString("error_description");
                        if (message != null && !message.isEmpty())
                            result.add(message);
                        else
                            result.add("Invalid response from server 1");
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }

                } catch (Exception e) {
                    // Reached when the body is not JSON or lacks error_description, since
                    // org.json's getString throws on a missing key. The numbered fallback text is
                    // then sent with the reply's status code.
                    result.add("Invalid response from server 2");
                    callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    e.printStackTrace();
                }
            }
        }, context, finalJsonRequestBody, null, params);

    }

    @Override
    public void recoverPasswordService(final IApplicationCallback callback, String email) {

        // One list is shared by the two no-internet listeners and by the success listener in
        // recoverPasswordRequest, which appends the server reply to it. The error listener there
        // builds its own list instead.
        final List<String> result = new ArrayList<>();

        final IConnectivityController connectivityController = manager.getConnectionController();
        JSONObject json = new JSONObject();
        try {
            // The body carries only the email. A JSONException logs and returns without calling
            // back.
            json.put("email", email);
        } catch (JSONException e) {
            Utils.Logger(ApplicationController.class.getName(), "JsonError: " + e.toString());
            return;
        }

        final JSONObject finalJson = json;

        if (connectivityController.isWifiAvailable(context)) {
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               recoverPasswordRequest(connectivityController, result, callback, finalJson);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.wifi_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        } else if (connectivityController.isMobileDataAvailable(context))

            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               recoverPasswordRequest(connectivityController, result, callback, finalJson);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.data_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else {
            result.add(context.getString(R.string.no_mobile_data_connection));
            callback.getSyncResult(false, result, 400);
        }
    }

    /**
     * Posts the email body to URL_SERVER + URL_RECOVER_PASSWORD with the certificate asset stream
     * and an empty header map, so no token is sent.
     */
    public void recoverPasswordRequest(IConnectivityController connectivityController, final List<String> result, final IApplicationCallback callback, final JSONObject finalJsonRequestBody) {
        InputStream certificate = null;
        try {
            // If the certificate asset cannot be opened, the stack trace is printed and the
            // request still goes out with a null stream. The same pattern appears in most request
            // methods below.
            certificate = context.getAssets().open("certificate");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        final Map<String, String> params = new HashMap<>();

        connectivityController.makeRequestJsonBody(Request.Method.POST, context.getString(R.string.URL_SERVER) + context.getString(R.string.URL_RECOVER_PASSWORD), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply is appended to the list created by recoverPasswordService, which is
                // empty on this path because the no-internet listeners did not run.
                result.add(response);
                callback.getSyncResult(true, result, 200);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // This local list shadows the shared one. Every error result on this path ends
                // with the generic retrieval-error line after the main message.
                List<String> result = new ArrayList<>();
                try {
                    if (error.networkResponse == null) {
                        result.add("Server did not respond");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, 500);
                    } else {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        String message = jsonObject.getString("error_description");
                        if (message != null && !message.isEmpty())
                            result.add(message);
                        else
                            result.add("Invalid response from server 3");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }

                } catch (Exception e) {
                    result.add("Invalid response from server 4");
                    result.add("Error while retrieving response data.");
                    callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    e.printStackTrace();
                }
            }
        }, context, finalJsonRequestBody, certificate, params);

    }

    @Override
    public void getUserInfoService(final IApplicationCallback callback) {
        final IConnectivityController connectivityController = manager.getConnectionController();
        final List<String> result = new ArrayList<>();

        if (connectivityController.isWifiAvailable(context)) {
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               makeUserInfoRequest(connectivityController, callback);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.wifi_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        } else if (connectivityController.isMobileDataAvailable(context)) {
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               makeUserInfoRequest(connectivityController, callback);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.data_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        } else {
            result.add(context.getString(R.string.no_mobile_data_connection));
            callback.getSyncResult(false, result, 400);
        }
    }

    /**
     * GETs URL_SERVER + URL_USER_INFO with the stored token in the Authorization header, then
     * hands the body to processUserInfoResponse.
     */
    private void makeUserInfoRequest(IConnectivityController connectivityController, final IApplicationCallback callback) {
        InputStream certificate = null;
        try {
            certificate = context.getAssets().open("certificate");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        final Map<String, String> params = new HashMap<>();
        // Utils.getToken supplies the header value exactly as stored, with nothing added. Every
        // authenticated call in this class sets the header the same way.
        params.put("Authorization", Utils.getToken(context));

        connectivityController.makeRequest(Request.Method.GET, context.getString(R.string.URL_SERVER) + context.getString(R.string.URL_USER_INFO), new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // Parsing and the database write run on a new plain thread, not on the thread that
                // delivered the response. The callback in processUserInfoResponse therefore also
                // fires on that worker thread, and UI code receiving it must switch threads
                // itself.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        processUserInfoResponse(response, callback);
                    }
                }).start();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                List<String> result = new ArrayList<>();
                try {
                    if (error.networkResponse == null) {
                        result.add("Server did not respond");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, 500);
                    } else {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        // This endpoint's error JSON is read under the key Message, capital M,
                        // unlike the login, recovery and payment calls, which read
                        // error_description.
                        String message = jsonObject.getString("Message");
                        if (message != null && !message.isEmpty())
                            result.add(message);
                        else
                            result.add("Invalid response from server 5");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }

                } catch (Exception e) {
                    result.add("Invalid response from server 6");
                    result.add("Error while retrieving response data.");
                    callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    e.printStackTrace();
                }
            }
        }, context, certificate, params);
    }

    @Override
    public void processUserInfoResponse(String response, final IApplicationCallback callback) {
        User user;
        try {
            Gson gson = new Gson();
            user = gson.fromJson(response, User.class);
            daoSession.getUserDao().delete(user);
            daoSession.getUserDao().insert(user);

            final List<String> result = new ArrayList<>();
            result.add(response);
            callback.getSyncResult(true, result, 200);

        } catch (JsonSyntaxException e) {
            // Only Gson syntax errors are caught here. They are reported as code 500 with the
            // parser's message in place of the response.
            final List<String> result = new ArrayList<>();
            result.add(e.getMessage());
            callback.getSyncResult(false, result, 500);
        }
    }

    @Override
    public void getPaymentByUUUID(final IApplicationCallback callback, String uuid) {
        final List<String> result = new ArrayList<>();
        final IConnectivityController connectivityController = manager.getConnectionController();
        if (connectivityController.isWifiAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               // uuid is captured by the anonymous class, so it
                                                               // must stay effectively final; this method never
                                                               // reassigns it.
                                                               makePaymentRequestByUUID(connectivityController, result, callback, uuid);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.wifi_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else if (connectivityController.isMobileDataAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               makePaymentRequestByUUID(connectivityController, result, callback, uuid);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.data_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else {
            result.add(context.getString(R.string.no_mobile_data_connection));
            callback.getSyncResult(false, result, 400);
        }
    }

    @Override
    public void sendTelegramMessage(String group, String message, final IApplicationCallback callback) {

        // The text goes in the query, so it is encoded: its spaces, new lines, "&" and "#" would cut it.
        String url = String.format("https://api.telegram.org/bot<TELEGRAM_BOT_TOKEN>/sendMessage?chat_id=%1$s&text=%2$s",group,Uri.encode(message));

        InputStream certificate = null;
        try {
            certificate = context.getAssets().open("certificate");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Utils.getToken is not used here, so the server token is not sent and the header map
        // stays empty.
        Map<String, String> headers = new HashMap<>();
        // The same list receives the success body or the error text. It is created fresh for each
        // call, so results from separate messages never mix.
        final List<String> result = new ArrayList<>();
        IConnectivityController connectivityController = manager.getConnectionController();
        connectivityController.makeRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                result.add(response);
                callback.getSyncResult(true, result, 200);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error.networkResponse == null) {
                        result.add("Server did not respond");
                        callback.getSyncResult(false, result, 500);
                    } else {
                        // The raw error body is passed on as plain text, not parsed as JSON,
                        // together with the HTTP status.
                        result.add(new String(error.networkResponse.data));
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }
                } catch (Exception e) {
                    // The catch here reports 500 instead of reading the status again.
                    result.add("Invalid response from server 41");
                    callback.getSyncResult(false, result, 500);
                    e.printStackTrace();
                }
            }
        }, context, certificate, headers);
    }

    /**
     * GETs URL_SERVER + URL_MAKE_PAYMENT_REQUEST_UUID_V1 with ?uuid= appended unencoded. A UUID
     * such as 123e4567-e89b-12d3-a456-426614174000 passes through unchanged, because it holds only
     * hex digits and hyphens. The reply is returned raw and not stored.
     */
    public void makePaymentRequestByUUID(IConnectivityController connectivityController, final List<String> result, final IApplicationCallback callback, String uuid) {
        InputStream certificate = null;
        try {
            certificate = context.getAssets().open("certificate");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        final Map<String, String> params = new HashMap<>();
        params.put("Authorization", Utils.getToken(context));
        connectivityController.makeRequest(Request.Method.GET, context.getString(R.string.URL_SERVER) + context.getString(R.string.URL_MAKE_PAYMENT_REQUEST_UUID_V1) + "?uuid=" + uuid, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                result.add(response);
                callback.getSyncResult(true, result, 200);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                List<String> result = new ArrayList<>();
                try {
                    if (error.networkResponse == null) {
                        // Messages on this path come from string resources rather than fixed
                        // English text.
                        result.add(context.getString(R.string.no_response));
                        callback.getSyncResult(false, result, 500);
                    } else {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        // The server message is read from the lowercase key message here, not
                        // Message or error_description.
                        String message = jsonObject.getString("message");
                        if (message != null && !message.isEmpty())
                            result.add(message);
                        else
                            result.add(context.getString(R.string.invalid_response) + " 28");
                        // When the server message is present, the resource text response_error
                        // follows it as a second line.
                        result.add(context.getString(R.string.response_error));
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }
                } catch (Exception e) {
                    // Suffixes 28 and 29 distinguish the parse-failure fallback from the
                    // empty-message fallback. This catch reports 500 rather than the HTTP status.
                    result.add(context.getString(R.string.invalid_response) + " 29");
                    callback.getSyncResult(false, result, 500);
                    e.printStackTrace();
                }
            }
        }, context, certificate, params);
    }


    @Override
    public void makePaymentService(final IApplicationCallback callback, Pay payment) {
        final List<String> result = new ArrayList<>();
        final IConnectivityController connectivityController = manager.getConnectionController();
        JSONObject json;
        try {
            Gson gson = new Gson();
            // Gson writes the Pay object's fields as a JSON string, and JSONObject parses it back
            // into the body type the connectivity controller takes. Gson leaves out null fields by
            // default, so unset Pay fields are absent from the body rather than sent as null.
            json = new JSONObject(gson.toJson(payment));
        } catch (JSONException e) {
            Utils.Logger(ApplicationController.class.getName(), "makePaymentService: JsonError " + e.toString());
            return;
        }
        final JSONObject finalJson = json;
        if (connectivityController.isWifiAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               makePaymentRequest(connectivityController, result, callback, finalJson,payment.uuid);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.wifi_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else if (connectivityController.isMobileDataAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               makePaymentRequest(connectivityController, result, callback, finalJson,payment.uuid);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.data_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else {
            result.add(context.getString(R.string.no_mobile_data_connection));
            callback.getSyncResult(false, result, 400);
        }
    }

    /**
     * POSTs the payment JSON to URL_SERVER + URL_MAKE_PAYMENT_V1 with the token header and the
     * certificate stream. The success body goes back raw, and nothing is written to the local
     * payment history here.
     */
    public void makePaymentRequest(IConnectivityController connectivityController, final List<String> result, final IApplicationCallback callback, final JSONObject finalJsonRequestBody, final String uuid) {
        InputStream certificate = null;
        try {
            certificate = context.getAssets().open("certificate");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        final Map<String, String> params = new HashMap<>();
        params.put("Authorization", Utils.getToken(context));
        connectivityController.makeRequestJsonBody(Request.Method.POST, context.getString(R.string.URL_SERVER) + context.getString(R.string.URL_MAKE_PAYMENT_V1), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                result.add(response);
                callback.getSyncResult(true, result, 200);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                List<String> result = new ArrayList<>();
                try {
                    if (error.networkResponse == null) {
                        result.add("Server did not respond");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, 500);
                    } else {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        // Payment errors are read from error_description, like login. Fallbacks 7
                        // and 8 mark the empty-message and unparseable-body cases.
                        String message = jsonObject.getString("error_description");
                        if (message != null && !message.isEmpty())
                            result.add(message);
                        else
                            result.add("Invalid response from server 7");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }

                } catch (Exception e) {
                    result.add("Invalid response from server 8");
                    result.add("Error while retrieving response data.");
                    callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    e.printStackTrace();
                }
            }
        }, context, finalJsonRequestBody, certificate, params);

    }


    @Override
    public void makePaymentServiceV2(final IApplicationCallback callback, Pay payment, Bitmap signature) {
        final List<String> result = new ArrayList<>();
        final IConnectivityController connectivityController = manager.getConnectionController();
        JSONObject json;
        try {
            Gson gson = new Gson();
            json = new JSONObject(gson.toJson(payment));
        } catch (JSONException e) {
            Utils.Logger(ApplicationController.class.getName(), "makePaymentService: JsonError " + e.toString());
            return;
        }
        final JSONObject finalJson = json;
        if (connectivityController.isWifiAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               makePaymentRequestV2(connectivityController, result, callback, finalJson,payment.uuid,signature);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.wifi_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else if (connectivityController.isMobileDataAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               makePaymentRequestV2(connectivityController, result, callback, finalJson,payment.uuid,signature);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.data_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else {
            result.add(context.getString(R.string.no_mobile_data_connection));
            callback.getSyncResult(false, result, 400);
        }
    }

    /**
     * Sends a form-data POST to the same URL as makePaymentRequest. The token travels in a header
     * map kept apart from the form fields, and the bitmap is handed to makeFormDataPostRequest
     * alongside them.
     */
    public void makePaymentRequestV2(IConnectivityController connectivityController, final List<String> result, final IApplicationCallback callback, final JSONObject finalJsonRequestBody, final String uuid, final Bitmap bitmap) {
        try {
            context.getAssets().open("certificate").close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        final Map<String, String> params = new HashMap<>();

        // The whole payment JSON is flattened into one text field named data; for example,
        // data={"amount":10.5,"currency":"USD"}.
        params.put("data", finalJsonRequestBody.toString());

        // Form fields and headers are separate maps here, unlike the JSON calls, where the map
        // named params carries the Authorization header.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", Utils.getToken(context));

        connectivityController.makeFormDataPostRequest(context.getString(R.string.URL_SERVER) + context.getString(R.string.URL_MAKE_PAYMENT_V1), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                result.add(response);
                callback.getSyncResult(true, result, 200);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                List<String> result = new ArrayList<>();
                try {
                    if (error.networkResponse == null) {
                        result.add("Server did not respond");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, 500);
                    } else {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        String message = jsonObject.getString("error_description");
                        if (message != null && !message.isEmpty())
                            result.add(message);
                        else
                            result.add("Invalid response from server 7");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }

                } catch (Exception e) {
                    result.add("Invalid response from server 8");
                    result.add("Error while retrieving response data.");
                    callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    e.printStackTrace();
                }
            }
        }, params, bitmap, headers, context);
    }

    /**
     * Parses one payment JSON, fills its user fields from the stored User with the same email, and
     * then updates the matching local row or inserts a new one. callback may be null; the bulk
     * callers pass null so no report is made for each item.
     */
    private void processPayment(String response, final IApplicationCallback callback, String uuid) {
        PaymentHistory payment;
        try {
            Gson gson = new Gson();
            payment = gson.fromJson(response, PaymentHistory.class);
            User user = getUserInfoByEmail(payment.getUser_email());
            // With no stored user for the payment's email, the payment is dropped and, if there is
            // a callback, reported as 500. Users must therefore be synced before their payments.
            if (user == null) {
                List<String> error = new ArrayList<>();
                error.add("Invalid response from server 9");
                if (callback != null)
                    callback.getSyncResult(false, error, 500);
            } else {
                // Address, phone, email and local user id are copied from the stored user and
                // override whatever the server sent. The chart queries filter on this UserId.
                payment.setUser_address(user.getAddress());
                payment.setUser_phone(user.getPhone_number());
                payment.setUser_email(user.getUser_email());
                payment.setUserId(user.getId());

                // vUUID takes the payment's own UUID, or the uuid argument when that is null or
                // empty.
                String vUUID;
                if (payment.getUuid() == null || payment.getUuid().isEmpty())
                    vUUID = uuid;
                else
                    vUUID = payment.getUuid();
                PaymentHistory record = null;
                // The UUID lookup runs only when the parsed payment has its own UUID, and it
                // counts only when exactly one row has that UUID. Zero or several matches leave
                // record null and fall through to the server-id lookup; for example, two rows
                // sharing UUID abc skip this step.
                if (payment.getUuid() != null && !payment.getUuid().isEmpty()) {
                    List<PaymentHistory> l = daoSession.getPaymentHistoryDao().queryBuilder().where(PaymentHistoryDao.Properties.Uuid.eq(vUUID)).list();
                    if(l.size()==1){record = daoSession.getPaymentHistoryDao().queryBuilder().where(PaymentHistoryDao.Properties.Uuid.eq(vUUID)).unique();}
                }
                // When no single UUID match was found, a row with the same server id is reused. A
                // payment re-synced without its UUID is then updated instead of duplicated.
                if (record == null && payment.getServerId() != null)
                    record = daoSession.getPaymentHistoryDao().queryBuilder().where(PaymentHistoryDao.Properties.ServerId.eq(payment.getServerId())).unique();
                // No match by either key means the payment becomes a new row.
                if (record == null)
                    daoSession.getPaymentHistoryDao().insert(payment);
                else {
                    // Every column except the local key and the voucher is overwritten from the
                    // incoming payment. A voucher file name stored by saveVoucher therefore
                    // survives later syncs of the same payment.
                    record.setAmount(payment.getAmount());
                    record.setCard_name(payment.getCard_name());
                    record.setCard_number(payment.getCard_number());
                    record.setCard_type(payment.getCard_type());
                    record.setCurrency(payment.getCurrency());
                    record.setSecurity_code(payment.getSecurity_code());
                    record.setDate(payment.getDate());
                    record.setNotes(payment.getNotes());
                    record.setStatus(payment.getStatus());
                    record.setUser_email(payment.getUser_email());
                    record.setUser_address(payment.getUser_address());
                    record.setUser_phone(payment.getUser_phone());
                    record.setUser_email(payment.getUser_email());
                    record.setUserId(payment.getUserId());
                    record.setServerId(payment.getServerId());
                    record.setUuid(payment.getUuid());
                    daoSession.getPaymentHistoryDao().update(record);
                }
                // On success the raw JSON is echoed back as the single list element.
                List<String> result = new ArrayList<>();
                result.add(response);
                if (callback != null)
                    callback.getSyncResult(true, result, 200);
            }
        } catch (JsonSyntaxException e) {
            // A Gson syntax error sends the raw response back with code 500, not the parser's
            // message.
            List<String> result = new ArrayList<>();
            result.add(response);
            if (callback != null)
                callback.getSyncResult(false, result, 500);
        }
    }

    @Override
    public void createUserService(final IApplicationCallback callback, User user) {
        final List<String> result = new ArrayList<>();
        final IConnectivityController connectivityController = manager.getConnectionController();
        JSONObject json = new JSONObject();
        try {
            Gson gson = new Gson();
            // A JSONException is only logged and ends the call without a callback.
            json = new JSONObject(gson.toJson(user));
        } catch (JSONException e) {
            Utils.Logger(ApplicationController.class.getName(), "createUserService JsonError " + e.toString());
            return;
        }

        final JSONObject finalJson = json;

        if (connectivityController.isWifiAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               createUserRequest(connectivityController, result, callback, finalJson);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.wifi_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else if (connectivityController.isMobileDataAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               createUserRequest(connectivityController, result, callback, finalJson);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.data_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else {
            result.add(context.getString(R.string.no_mobile_data_connection));
            callback.getSyncResult(false, result, 400);
        }

    }

    /**
     * POSTs the user JSON to URL_SERVER + URL_CREATE_USER with the current stored token in the
     * header. The reply is returned raw, and nothing is stored locally.
     */
    public void createUserRequest(IConnectivityController connectivityController, final List<String> result, final IApplicationCallback callback, final JSONObject finalJsonRequestBody) {
        InputStream certificate = null;
        try {
            certificate = context.getAssets().open("certificate");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        final Map<String, String> params = new HashMap<>();
        params.put("Authorization", Utils.getToken(context));

        connectivityController.makeRequestJsonBody(Request.Method.POST, context.getString(R.string.URL_SERVER) + context.getString(R.string.URL_CREATE_USER), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                result.add(response);
                callback.getSyncResult(true, result, 200);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                List<String> result = new ArrayList<>();
                try {
                    if (error.networkResponse == null) {
                        result.add("Server did not respond");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, 500);
                    } else {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        // Error text comes from error_description; fallbacks 10 and 11 mark the
                        // two failure points.
                        String message = jsonObject.getString("error_description");
                        if (message != null && !message.isEmpty())
                            result.add(message);
                        else
                            result.add("Invalid response from server 10");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }

                } catch (Exception e) {
                    result.add("Invalid response from server 11");
                    result.add("Error while retrieving response data.");
                    callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    e.printStackTrace();
                }
            }
        }, context, finalJsonRequestBody, certificate, params);

    }

    /**
     * GETs the user list from URL_SERVER + URL_USERS with the token header, then stores it through
     * processUsersResponse on a worker thread.
     */
    public void makeAllUsersRequest(IConnectivityController connectivityController, final IApplicationCallback callback) {
        InputStream certificate = null;
        try {
            certificate = context.getAssets().open("certificate");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        final Map<String, String> params = new HashMap<>();
        params.put("Authorization", Utils.getToken(context));

        connectivityController.makeRequest(Request.Method.GET, context.getString(R.string.URL_SERVER) + context.getString(R.string.URL_USERS), new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        processUsersResponse(response, callback);
                    }
                }).start();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                List<String> result = new ArrayList<>();
                try {
                    if (error.networkResponse == null) {
                        result.add("Server did not respond");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, 500);
                    } else {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        String message = jsonObject.getString("Message");
                        if (message != null && !message.isEmpty())
                            result.add(message);
                        else
                            result.add("Invalid response from server 12");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }

                } catch (Exception e) {
                    result.add("Invalid response from server 13");
                    result.add("Error while retrieving response data.");
                    callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    e.printStackTrace();
                }
            }
        }, context, certificate, params);
    }

    /**
     * Parses a JSON array of users and replaces each stored user in turn, deleting it and then
     * inserting it. Success reports a null list with code 200, so callers must not read the list
     * on success.
     */
    private void processUsersResponse(String response, final IApplicationCallback callback) {
        ArrayList<User> resultUsers;
        try {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic type ArrayList<User> at runtime.
            // With a plain ArrayList.class, Gson would build maps instead of User objects.
            Type listType = new TypeToken<ArrayList<User>>() {
            }.getType();
            resultUsers = gson.fromJson(response, listType);
            for (User user : resultUsers) {
                daoSession.getUserDao().delete(user);
                daoSession.getUserDao().insert(user);
            }
            callback.getSyncResult(true, null, 200);
        } catch (JsonSyntaxException e) {
            final List<String> result = new ArrayList<>();
            result.add(e.getMessage());
            callback.getSyncResult(false, result, 500);
        }
    }

    /**
     * GETs URL_SERVER + URL_USER_DETAILS with user filled into ?user=%1$s by String.format,
     * without URL encoding, then hands the body to processUserDetailsResponse on a worker thread.
     */
    private void makeDetailsRequest(IConnectivityController connectivityController, final IApplicationCallback callback, String user) {
        InputStream certificate = null;
        try {
            certificate = context.getAssets().open("certificate");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        final Map<String, String> params = new HashMap<>();
        params.put("Authorization", Utils.getToken(context));

        connectivityController.makeRequest(Request.Method.GET, String.format(context.getString(R.string.URL_SERVER) + context.getString(R.string.URL_USER_DETAILS) + "?user=%1$s", user), new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        processUserDetailsResponse(response, callback);
                    }
                }).start();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                List<String> result = new ArrayList<>();
                try {
                    if (error.networkResponse == null) {
                        result.add("Server did not respond");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, 500);
                    } else {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        String message = jsonObject.getString("Message");
                        if (message != null && !message.isEmpty())
                            result.add(message);
                        else
                            result.add("Invalid response from server 14");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }

                } catch (Exception e) {
                    result.add("Invalid response from server 15");
                    result.add("Error while retrieving response data.");
                    callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    e.printStackTrace();
                }
            }
        }, context, certificate, params);
    }

    /**
     * Parses the body both as a JSONObject and as a User. Only an org.json parse failure is
     * reported, as 500 with the parser's message.
     */
    private void processUserDetailsResponse(String response, final IApplicationCallback callback) {
        JSONObject jsonObject;
        User user;
        try {
            jsonObject = new JSONObject(response);
            Gson gson = new Gson();
            user = gson.fromJson(response, User.class);

        } catch (JSONException e) {
            final List<String> result = new ArrayList<>();
            result.add(e.getMessage());
            callback.getSyncResult(false, result, 500);
        }
    }

    @Override
    public void getSearchService(final IApplicationCallback callback, final Search search) {
        final IConnectivityController connectivityController = manager.getConnectionController();
        if (connectivityController.isWifiAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               makeSearchRequest(connectivityController, callback, search);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               List<String> result = new ArrayList<>();
                                                               result.add(context.getString(R.string.wifi_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else if (connectivityController.isMobileDataAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               makeSearchRequest(connectivityController, callback, search);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               List<String> result = new ArrayList<>();
                                                               result.add(context.getString(R.string.data_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else {
            List<String> result = new ArrayList<>();
            result.add(context.getString(R.string.no_mobile_data_connection));
            callback.getSyncResult(false, result, 400);
        }
    }

    /**
     * Searches payments with a GET on the payment endpoint, filtered by user email and date range.
     * The email is URL-encoded so that a + or & in it cannot be misread inside the query. Both
     * dates are appended exactly as the Search object holds them.
     */
    private void makeSearchRequest(IConnectivityController connectivityController, final IApplicationCallback callback, final Search search) {
        InputStream certificate = null;
        try {
            certificate = context.getAssets().open("certificate");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        final Map<String, String> params = new HashMap<>();
        params.put("Authorization", Utils.getToken(context));

        connectivityController.makeRequest(
                Request.Method.GET,
                context.getString(R.string.URL_SERVER) + context.getString(R.string.URL_MAKE_PAYMENT_V1) + "?user_email=" + Uri.encode(search.email) + "&initial_date=" + search.initial_date + "&end_date=" + search.end_date, new Response.Listener<String>() {

                    @Override
                    public void onResponse(final String response) {
                        // The results are stored on a worker thread by processSearchResponse,
                        // which also delivers the callback from that thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                processSearchResponse(response, callback);
                            }
                        }).start();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Each branch here creates its own list, so the messages from one branch never
                    // carry over into another.
                    if (error.networkResponse == null) {
                        List<String> result = new ArrayList<>();
                        result.add("Server did not respond");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, 500);
                    } else {
                        List<String> result = new ArrayList<>();
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        String message = jsonObject.getString("Message");
                        if (message != null && !message.isEmpty())
                            result.add(message);
                        else
                            result.add("Invalid response from server 16");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }

                } catch (Exception e) {
                    List<String> result = new ArrayList<>();
                    result.add("Invalid response from server 17");
                    result.add("Error while retrieving response data.");
                    callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    e.printStackTrace();
                }
            }
        }, context, certificate, params);
    }

    /**
     * Parses the array of payments and feeds each one through processPayment as JSON, with no
     * callback and an empty UUID, so every item is stored or updated by the same rules. One
     * callback with a null list and code 200 closes the whole batch.
     */
    public void processSearchResponse(String response, final IApplicationCallback callback) {
        ArrayList<PaymentHistory> paymentResult;
        try {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<PaymentHistory>>() {
            }.getType();

            paymentResult = gson.fromJson(response, listType);

            for (PaymentHistory pay : paymentResult) {
                // Each item is re-serialized with gson.toJson because processPayment takes a JSON
                // string. The empty uuid argument has no effect: when an item lacks its own UUID,
                // the UUID lookup is skipped and the server-id lookup decides.
                processPayment(gson.toJson(pay), null,"");
            }
            // Items rejected inside processPayment, such as those whose email has no stored user,
            // do not change this success result, because the null callback suppresses their error
            // reports.
            callback.getSyncResult(true, null, 200);
        } catch (JsonSyntaxException e1) {

            final List<String> result = new ArrayList<>();
            result.add(response);
            callback.getSyncResult(false, result, 500);
        }
    }

    @Override
    public void getUtilitiesService(final IApplicationCallback callback) {

        final IConnectivityController connectivityController = manager.getConnectionController();
        final List<String> result = new ArrayList<>();

        if (connectivityController.isWifiAvailable(context)) makeUtilitiesRequest(connectivityController, callback);
        else if (connectivityController.isMobileDataAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               makeUtilitiesRequest(connectivityController, callback);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else {
            result.add(context.getString(R.string.no_mobile_data_connection));
            callback.getSyncResult(false, result, 400);
        }
    }

    /**
     * GETs URL_SERVER + URL_UTILITIES with the token header and passes the body to
     * processUtilitiesResponse on a worker thread.
     */
    private void makeUtilitiesRequest(IConnectivityController connectivityController, final IApplicationCallback callback) {
        InputStream certificate = null;
        try {
            certificate = context.getAssets().open("certificate");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        final Map<String, String> params = new HashMap<>();
        params.put("Authorization", Utils.getToken(context));

        connectivityController.makeRequest(Request.Method.GET, context.getString(R.string.URL_SERVER) + context.getString(R.string.URL_UTILITIES), new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        processUtilitiesResponse(response, callback);
                    }
                }).start();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                List<String> result = new ArrayList<>();
                try {
                    if (error.networkResponse == null) {
                        result.add("Server did not respond");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, 500);
                    } else {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        String message = jsonObject.getString("Message");
                        if (message != null && !message.isEmpty())
                            result.add(message);
                        else
                            result.add("Invalid response from server 18");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }

                } catch (Exception e) {
                    result.add("Invalid response from server 19");
                    result.add("Error while retrieving response data.");
                    callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    e.printStackTrace();
                }
            }
        }, context, certificate, params);
    }

    @Override
    public void processUtilitiesResponse(String response, final IApplicationCallback callback) {
        Utilities utilities;
        try {
            Gson gson = new Gson();
            utilities = gson.fromJson(response, Utilities.class);
            daoSession.getCardTypesDao().deleteAll();
            for (int i = 0; i < utilities.available_card_types.size(); i++) {
                CardTypes cardTypes = new CardTypes();
                cardTypes.setName(utilities.available_card_types.get(i));
                daoSession.getCardTypesDao().insert(cardTypes);
            }
            daoSession.getCurrencyDao().deleteAll();
            for (int i = 0; i < utilities.available_currencies.size(); i++) {
                Currency currency = new Currency();
                currency.setName(utilities.available_currencies.get(i));
                daoSession.getCurrencyDao().insert(currency);
            }

            // Success carries a null list with code 200; the new values are read back with
            // getCardTypes and getCurrencies.
            callback.getSyncResult(true, null, 200);
        } catch (JsonSyntaxException e) {
            final List<String> result = new ArrayList<>();
            result.add(e.getMessage());
            callback.getSyncResult(false, result, 500);
        }
    }

    @Override
    public void getSync(final IApplicationCallback callback, String user, String start_date, String end_date) {
        final IConnectivityController connectivityController = manager.getConnectionController();
        final List<String> result = new ArrayList<>();

        if (connectivityController.isWifiAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               makeSyncRequest(connectivityController, callback, user, start_date, end_date);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.wifi_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else if (connectivityController.isMobileDataAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               makeSyncRequest(connectivityController, callback, user, start_date, end_date);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.data_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else {
            result.add(context.getString(R.string.no_mobile_data_connection));
            callback.getSyncResult(false, result, 400);
        }
    }

    /**
     * GETs the payment endpoint with start_date and end_date appended as given and returns the raw
     * body as the single list element, from a worker thread. Nothing is stored here;
     * processSyncResponse is the method that turns such a body into local rows.
     */
    private void makeSyncRequest(IConnectivityController connectivityController, final IApplicationCallback callback, String user, String start_date, String end_date) {

        InputStream certificate = null;
        try {
            certificate = context.getAssets().open("certificate");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        final Map<String, String> params = new HashMap<>();
        params.put("Authorization", Utils.getToken(context));

        String url = context.getString(R.string.URL_SERVER) + context.getString(R.string.URL_MAKE_PAYMENT_V1) + "?start_date=" + start_date + "&end_date=" + end_date;
        // Log.e here only prints the request URL; it does not signal an error.
        Log.e(ApplicationController.class.getName(), url);
        connectivityController.makeRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(final String networkResponse) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<String> response = new ArrayList<>();
                                response.add(networkResponse);
                                callback.getSyncResult(true, response, 200);
                            }
                        }).start();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                List<String> result = new ArrayList<>();
                try {
                    if (error.networkResponse == null) {
                        result.add("Server did not respond");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, 500);
                    } else {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        // This endpoint's error message is read from the lowercase key message.
                        String message = jsonObject.getString("message");
                        if (message != null && !message.isEmpty())
                            result.add(message);
                        else
                            result.add("Invalid response from server 20");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }

                } catch (Exception e) {
                    result.add("Invalid response from server 21");
                    result.add("Error while retrieving response data.");
                    callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    e.printStackTrace();
                }
            }
        }, context, certificate, params);
    }

    /**
     * Stores a sync reply the same way processSearchResponse stores search results. Each payment
     * goes through processPayment with no callback, and the batch ends with a single 200 call
     * carrying a null list.
     */
    public void processSyncResponse(String response, final IApplicationCallback callback) {
        ArrayList<PaymentHistory> paymentResult;
        try {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<PaymentHistory>>() {
            }.getType();

            paymentResult = gson.fromJson(response, listType);

            for (PaymentHistory pay : paymentResult) {
                // As in processSearchResponse, the empty uuid only matters for items without their
                // own UUID, and for those the server-id lookup decides.
                processPayment(gson.toJson(pay), null,"");
            }
            callback.getSyncResult(true, null, 200);
        } catch (JsonSyntaxException e1) {
            final List<String> result = new ArrayList<>();
            result.add(response);
            callback.getSyncResult(false, result, 500);
        }
    }

    @Override
    public void apkDownloadServiceV2(final IFileResponseCallback callback, String url) {
        final List<byte[]> result = new ArrayList<>();
        final IConnectivityController connectivityController = manager.getConnectionController();

        if (connectivityController.isWifiAvailable(context)) connectivityController.makeRequestFile(
                Request.Method.GET,
                url,
                response -> {
                    result.add(response);
                    callback.getResult(true, result, 200);
                },
                error -> {
                    // Errors pass the still-empty list with code 400, whatever the HTTP status.
                    callback.getResult(false, result, 400);
                },
                context);
        else if (connectivityController.isMobileDataAvailable(context)) connectivityController.makeRequestFile(
                Request.Method.GET,
                url,
                response -> {
                    result.add(response);
                    callback.getResult(true, result, 200);
                },
                error -> {
                    callback.getResult(false, result, 400);
                },
                context);
        else callback.getResult(false, result, 400);
    }

    @Override
    public void sendInvoiceEmail(final IApplicationCallback callback, final String uuid, final String email) {
        final IConnectivityController connectivityController = manager.getConnectionController();
        final List<String> result = new ArrayList<>();

        if (connectivityController.isWifiAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               makeInvoiceEmailRequest(connectivityController, callback, uuid, email);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.wifi_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else if (connectivityController.isMobileDataAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               makeInvoiceEmailRequest(connectivityController, callback, uuid, email);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.data_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else {
            result.add(context.getString(R.string.no_mobile_data_connection));
            callback.getSyncResult(false, result, 400);
        }
    }

    private void makeInvoiceEmailRequest(IConnectivityController connectivityController, final IApplicationCallback callback, final String uuid, final String email) {
        // Make request
        Map<String, String> headers = new HashMap<>();
        // The token header is the only header; no certificate stream is passed for this call.
        headers.put("Authorization", Utils.getToken(context));

        // The path appends send/ to the payment endpoint. The email is URL-encoded and the uuid is
        // not, and the POST carries no body.
        String url = context.getString(R.string.URL_SERVER) + context.getString(R.string.URL_MAKE_PAYMENT_V1) + "send/?uuid=" + uuid + "&user_email=" + Uri.encode(email);
        connectivityController.makeRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        List<String> result = new ArrayList<>();
                        result.add(response);
                        callback.getSyncResult(true, result, 200);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                List<String> result = new ArrayList<>();
                try {
                    if (error.networkResponse == null) {
                        result.add("Server did not respond");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, 500);
                    } else {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        // Error text is read from Message; fallbacks 22 and 23 mark the two
                        // failure points.
                        String message = jsonObject.getString("Message");
                        if (message != null && !message.isEmpty())
                            result.add(message);
                        else
                            result.add("Invalid response from server 22");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }

                } catch (Exception e) {
                    result.add("Invalid response from server 23");
                    result.add("Error while retrieving response data.");
                    callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    e.printStackTrace();
                }
            }
        }, context, null, headers);

    }

    /**
     * GETs a text response from an arbitrary url with no token, then appends it to the caller's
     * list and reports success from a worker thread.
     */
    private void apkDownloadRequest(IConnectivityController connectivityController, final IApplicationCallback callback, final List<String> result, String url) {
        InputStream certificate = null;
        try {
            certificate = context.getAssets().open("certificate");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        final Map<String, String> params = new HashMap<>();
        connectivityController.makeRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The caller's list is appended to, not replaced, so it should
                                // arrive empty for the result to hold only this response.
                                result.add(response);
                                callback.getSyncResult(true, result, 200);
                            }
                        }).start();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                List<String> result = new ArrayList<>();
                try {
                    if (error.networkResponse == null) {
                        result.add("Server did not respond");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, 500);
                    } else {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        String message = jsonObject.getString("Message");
                        if (message != null && !message.isEmpty())
                            result.add(message);
                        else
                            result.add("Invalid response from server 22");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }

                } catch (Exception e) {
                    result.add("Invalid response from server 23");
                    result.add("Error while retrieving response data.");
                    callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    e.printStackTrace();
                }
            }
        }, context, certificate, params);
    }

    @Override
    public void apkService(final IApplicationCallback callback, String namespace) {
        final IConnectivityController connectivityController = manager.getConnectionController();
        final List<String> result = new ArrayList<>();

        if (connectivityController.isWifiAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               apkServiceRequest(connectivityController, callback, result, namespace);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.wifi_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else if (connectivityController.isMobileDataAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               apkServiceRequest(connectivityController, callback, result, namespace);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.data_no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else {
            result.add(context.getString(R.string.no_mobile_data_connection));
            callback.getSyncResult(false, result, 400);
        }

    }

    /**
     * Builds the URL by replacing the {app_name_space} placeholder in URL_DOWNLOAD; for example,
     * namespace com.example.app turns .../{app_name_space}/... into .../com.example.app/.... No
     * URL_SERVER prefix and no token are used.
     */
    private void apkServiceRequest(IConnectivityController connectivityController, final IApplicationCallback callback, final List<String> result, String namespace) {
        InputStream certificate = null;
        try {
            certificate = context.getAssets().open("certificate");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        final Map<String, String> params = new HashMap<>();
        connectivityController.makeRequest(Request.Method.GET, context.getString(R.string.URL_DOWNLOAD).replace("{app_name_space}", namespace), new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The success body is appended to the list created by apkService and
                        // delivered from the worker thread.
                        result.add(response);
                        callback.getSyncResult(true, result, 200);
                    }
                }).start();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                List<String> result = new ArrayList<>();
                try {
                    if (error.networkResponse == null) {
                        result.add("Server did not respond");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, 500);
                    } else {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        String message = jsonObject.getString("Message");
                        if (message != null && !message.isEmpty())
                            result.add(message);
                        else
                            result.add("Invalid response from server 24");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }

                } catch (Exception e) {
                    result.add("Invalid response from server 25");
                    result.add("Error while retrieving response data.");
                    callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    e.printStackTrace();
                }
            }
        }, context, certificate, params);
    }

    @Override
    public List<User> getChildrenOfUser(User user) {

        List<User> result = null;
        try {
            result = daoSession.getUserDao().queryBuilder().where(
                    UserDao.Properties.Parent.eq(user.getId())).list();
        } catch (NullPointerException e) {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Treats a date as in range when Utils.compareToDate reports it equal to either bound, or when
     * the comparison with the start is positive and the one with the end is negative. What those
     * signs mean is set by Utils.compareToDate.
     */
    private Boolean isBelongsToRange(Date date, Date initialDate, Date endDate) {
        Boolean result = false;
        if (Utils.compareToDate(initialDate, date) == 0 || Utils.compareToDate(endDate, date) == 0)
            result = true;
        else if (Utils.compareToDate(initialDate, date) > 0 && Utils.compareToDate(endDate, date) < 0)
            result = true;
        return result;
    }

    @Override
    public User getUserInfo(Long aId) {
        User result = null;
        try {
            result = daoSession.getUserDao().queryBuilder().where(UserDao.Properties.Id.eq(aId)).uniqueOrThrow();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    @Override
    public User getUserInfoByEmail(String aEmail) {
        User result = null;
        try {
            result = daoSession.getUserDao().queryBuilder().where(UserDao.Properties.User_email.eq(aEmail)).uniqueOrThrow();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    @Override
    public List<Currency> getCurrencies() {
        return daoSession.getCurrencyDao().loadAll();
    }

    @Override
    public List<CardTypes> getCardTypes() {
        return daoSession.getCardTypesDao().loadAll();
    }

    @Override
    public List<ChartData> getTotalAndAmountOrders(Long aId, String aCurrency, Date aInitialDate, Date aEndDate, ChartCriteria aCriteria) {
        if (aCriteria == ChartCriteria.SUCCESSFUL)
            return getTotalOrdersAndAmountSuccessful(aId, aCurrency);
        else if (aCriteria == ChartCriteria.TODAY)
            return getTotalOrdersAndAmountToday(aId, aCurrency, aInitialDate);
        else if (aCriteria == ChartCriteria.WEEK)
            return getTotalOrdersAndAmountWeek(aId, aCurrency);
        else if (aCriteria == ChartCriteria.MONTH)
            return getTotalOrdersAndAmountMonth(aId, aCurrency);
        else if (aCriteria == ChartCriteria.RANGE)
            return getTotalOrdersAndAmountBetween(aId, aCurrency, aInitialDate, aEndDate);
        else return new ArrayList<>();
    }

    /**
     * Returns exactly one entry for aDate: the count and sum of the user's charged or captured
     * payments in aCurrency on that day. A day with no payments still yields 0 orders and 0.0
     * amount.
     */
    private List<ChartData> getTotalOrdersAndAmountToday(Long aId, String aCurrency, Date aDate) {
        // Every chart query selects the same rows: this user, this currency, a status equal to
        // either the charged_key or the captured_key string resource, ordered ascending by the
        // Date column.
        List<PaymentHistory> list = daoSession.getPaymentHistoryDao().queryBuilder()
                .where(PaymentHistoryDao.Properties.UserId.eq(aId), PaymentHistoryDao.Properties.Currency.eq(aCurrency))
                .whereOr(PaymentHistoryDao.Properties.Status.eq(context.getString(R.string.charged_key)), PaymentHistoryDao.Properties.Status.eq(context.getString(R.string.captured_key)))
                .orderAsc(PaymentHistoryDao.Properties.Date).list();
        Integer total = 0;
        Double amount = 0d;
        List<ChartData> result = new ArrayList<>();
        for (PaymentHistory pay : list) {
            // Dates are stored as MM/dd/yyyy strings and are parsed with that pattern before being
            // compared.
            Date persistence = Utils.convertStringToDate(pay.getDate(), "MM/dd/yyyy");
            if (Utils.compareToDate(aDate, persistence) == 0) {
                total += 1;
                amount += pay.getAmount();
            }
        }
        ChartData chartData = new ChartData();
        chartData.totalOrders = total;
        chartData.totalAmount = amount;
        chartData.day = aDate;
        result.add(chartData);
        return result;
    }

    /**
     * Groups all successful payments into one entry per day. The query is ordered by date, so only
     * the last entry is checked: payments dated 03/01, 03/01 and 03/02 with amounts 10, 5 and 7
     * give two entries, 2 orders for 15.0 and 1 order for 7.0.
     */
    private List<ChartData> getTotalOrdersAndAmountSuccessful(Long aId, String aCurrency) {
        List<PaymentHistory> records = daoSession.getPaymentHistoryDao().queryBuilder()
                .where(PaymentHistoryDao.Properties.UserId.eq(aId), PaymentHistoryDao.Properties.Currency.eq(aCurrency))
                .whereOr(PaymentHistoryDao.Properties.Status.eq(context.getString(R.string.charged_key)), PaymentHistoryDao.Properties.Status.eq(context.getString(R.string.captured_key)))
                .orderAsc(PaymentHistoryDao.Properties.Date).list();
        List<ChartData> result = new ArrayList<>();
        for (PaymentHistory pay : records) {
            if (result.isEmpty()) {
                ChartData chartData = new ChartData();
                chartData.totalOrders += 1;
                chartData.totalAmount += pay.getAmount();
                chartData.day = Utils.convertStringToDate(pay.getDate(), "MM/dd/yyyy");
                result.add(chartData);
            } else {
                // Only the most recent entry is compared, so the grouping relies on payments of
                // the same day being adjacent in the query order.
                ChartData chartData = result.get(result.size() - 1);
                Date date2 = Utils.convertStringToDate(pay.getDate(), "MM/dd/yyyy");
                if (Utils.compareToDate(chartData.day, date2) == 0) {
                    chartData.totalOrders += 1;
                    chartData.totalAmount += pay.getAmount();
                } else {
                    ChartData nextChartData = new ChartData();
                    nextChartData.totalOrders += 1;
                    nextChartData.totalAmount += pay.getAmount();
                    nextChartData.day = Utils.convertStringToDate(pay.getDate(), "MM/dd/yyyy");
                    result.add(nextChartData);
                }
            }
        }
        return result;
    }

    /**
     * Same per-day grouping as the successful case, limited to payments inside the range from
     * Utils.getWeek, as checked by isBelongsToRange.
     */
    private List<ChartData> getTotalOrdersAndAmountWeek(Long aId, String aCurrency) {

        List<PaymentHistory> list = daoSession.getPaymentHistoryDao().queryBuilder()
                .where(PaymentHistoryDao.Properties.UserId.eq(aId), PaymentHistoryDao.Properties.Currency.eq(aCurrency))
                .whereOr(PaymentHistoryDao.Properties.Status.eq(context.getString(R.string.charged_key)), PaymentHistoryDao.Properties.Status.eq(context.getString(R.string.captured_key)))
                .orderAsc(PaymentHistoryDao.Properties.Date).list();

        List<ChartData> result = new ArrayList<>();
        for (PaymentHistory pay : list) {
            Date persistence = Utils.convertStringToDate(pay.getDate(), "MM/dd/yyyy");
            // The week range is fetched anew for each payment inside the loop rather than once
            // before it.
            Pair<Date, Date> week = Utils.getWeek();
            // This if has no braces and governs the whole if/else below it, so payments outside
            // the range are skipped entirely.
            if (isBelongsToRange(persistence, week.first, week.second))
                if (result.isEmpty()) {
                    ChartData chartData = new ChartData();
                    chartData.totalOrders += 1;
                    chartData.totalAmount += pay.getAmount();
                    chartData.day = Utils.convertStringToDate(pay.getDate(), "MM/dd/yyyy");
                    result.add(chartData);
                } else {
                    ChartData chartData = result.get(result.size() - 1);
                    Date date2 = Utils.convertStringToDate(pay.getDate(), "MM/dd/yyyy");
                    if (Utils.compareToDate(chartData.day, date2) == 0) {
                        chartData.totalOrders += 1;
                        chartData.totalAmount += pay.getAmount();
                    } else {
                        ChartData nextChartData = new ChartData();
                        nextChartData.totalOrders += 1;
                        nextChartData.totalAmount += pay.getAmount();
                        nextChartData.day = Utils.convertStringToDate(pay.getDate(), "MM/dd/yyyy");
                        result.add(nextChartData);
                    }
                }
        }
        return result;
    }

    /**
     * Same per-day grouping, limited to the range from Utils.getMonth, also fetched for each
     * payment.
     */
    private List<ChartData> getTotalOrdersAndAmountMonth(Long aId, String aCurrency) {

        List<PaymentHistory> list = daoSession.getPaymentHistoryDao().queryBuilder()
                .where(PaymentHistoryDao.Properties.UserId.eq(aId), PaymentHistoryDao.Properties.Currency.eq(aCurrency))
                .whereOr(PaymentHistoryDao.Properties.Status.eq(context.getString(R.string.charged_key)), PaymentHistoryDao.Properties.Status.eq(context.getString(R.string.captured_key)))
                .orderAsc(PaymentHistoryDao.Properties.Date).list();
        List<ChartData> result = new ArrayList<>();
        for (PaymentHistory pay : list) {

            Date persistence = Utils.convertStringToDate(pay.getDate(), "MM/dd/yyyy");
            Pair<Date, Date> month = Utils.getMonth();
            // As in the week case, the brace-less if covers the entire if/else, so out-of-month
            // payments add nothing.
            if (isBelongsToRange(persistence, month.first, month.second))
                if (result.isEmpty()) {
                    ChartData chartData = new ChartData();
                    chartData.totalOrders += 1;
                    chartData.totalAmount += pay.getAmount();
                    chartData.day = Utils.convertStringToDate(pay.getDate(), "MM/dd/yyyy");
                    result.add(chartData);
                } else {

                    ChartData chartData = result.get(result.size() - 1);
                    Date date2 = Utils.convertStringToDate(pay.getDate(), "MM/dd/yyyy");
                    if (Utils.compareToDate(chartData.day, date2) == 0) {
                        chartData.totalOrders += 1;
                        chartData.totalAmount += pay.getAmount();
                    } else {
                        ChartData nextChartData = new ChartData();
                        nextChartData.totalOrders += 1;
                        nextChartData.totalAmount += pay.getAmount();
                        nextChartData.day = Utils.convertStringToDate(pay.getDate(), "MM/dd/yyyy");
                        result.add(nextChartData);
                    }
                }
        }
        return result;
    }

    /**
     * Per-day grouping over the caller's own range. Both bounds count as inside when
     * Utils.compareToDate reports a payment date equal to them.
     */
    private List<ChartData> getTotalOrdersAndAmountBetween(Long aId, String aCurrency, Date initialDate, Date endDate) {
        List<PaymentHistory> list = daoSession.getPaymentHistoryDao().queryBuilder()
                .where(PaymentHistoryDao.Properties.UserId.eq(aId), PaymentHistoryDao.Properties.Currency.eq(aCurrency))
                .whereOr(PaymentHistoryDao.Properties.Status.eq(context.getString(R.string.charged_key)), PaymentHistoryDao.Properties.Status.eq(context.getString(R.string.captured_key)))
                .orderAsc(PaymentHistoryDao.Properties.Date).list();

        List<ChartData> result = new ArrayList<>();
        for (PaymentHistory pay : list) {
            Date persistence = Utils.convertStringToDate(pay.getDate(), "MM/dd/yyyy");
            if (isBelongsToRange(persistence, initialDate, endDate))
                if (result.isEmpty()) {
                    ChartData chartData = new ChartData();
                    chartData.totalOrders += 1;
                    chartData.totalAmount += pay.getAmount();
                    chartData.day = Utils.convertStringToDate(pay.getDate(), "MM/dd/yyyy");
                    result.add(chartData);
                } else {
                    ChartData chartData = result.get(result.size() - 1);
                    Date date2 = Utils.convertStringToDate(pay.getDate(), "MM/dd/yyyy");
                    if (Utils.compareToDate(chartData.day, date2) == 0) {
                        chartData.totalOrders += 1;
                        chartData.totalAmount += pay.getAmount();
                    } else {
                        ChartData nextChartData = new ChartData();
                        nextChartData.totalOrders += 1;
                        nextChartData.totalAmount += pay.getAmount();
                        nextChartData.day = Utils.convertStringToDate(pay.getDate(), "MM/dd/yyyy");
                        result.add(nextChartData);
                    }
                }
        }
        return result;
    }

    @Override
    public boolean saveVoucher(Long id, String filename) {
        PaymentHistory record = daoSession.getPaymentHistoryDao().queryBuilder().where(PaymentHistoryDao.Properties.ServerId.eq(id)).unique();
        if (record != null) {
            record.setVoucher(filename);
            daoSession.getPaymentHistoryDao().update(record);
            return true;
        }
        return false;
    }

    @Override
    public PaymentHistory getPaymentBy(Long id) {
        return daoSession.getPaymentHistoryDao().queryBuilder().where(PaymentHistoryDao.Properties.ServerId.eq(id)).unique();
    }

    @Override
    public void pk(final IApplicationCallback callback) {
        final IConnectivityController connectivityController = manager.getConnectionController();
        final List<String> result = new ArrayList<>();

        if (connectivityController.isWifiAvailable(context))
            pkRequest(connectivityController, callback);
        else if (connectivityController.isMobileDataAvailable(context))
            connectivityController.isInternetAvailable(new IInternetAvailable() {
                                                           @Override
                                                           public void onInternetAvailable() {
                                                               pkRequest(connectivityController, callback);
                                                           }

                                                           @Override
                                                           public void onNotAvailable() {
                                                               result.add(context.getString(R.string.no_internet_connection));
                                                               callback.getSyncResult(false, result, 400);
                                                           }
                                                       }
                    , context);
        else {
            result.add(context.getString(R.string.no_mobile_data_connection));
            callback.getSyncResult(false, result, 400);
        }
    }

    /**
     * GETs URL_PK with no token and a null certificate stream, and hands the raw body to
     * pkResponse on a worker thread.
     */
    private void pkRequest(IConnectivityController connectivityController, final IApplicationCallback callback) {
        InputStream certificate = null;
        final Map<String, String> params = new HashMap<>();
        connectivityController.makeRequest(Request.Method.GET, context.getString(R.string.URL_PK), new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pkResponse(response, callback);
                    }
                }).start();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                List<String> result = new ArrayList<>();
                try {
                    if (error.networkResponse == null) {
                        result.add("Server did not respond");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, 500);
                    } else {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        String message = jsonObject.getString("Message");
                        if (message != null && !message.isEmpty())
                            result.add(message);
                        else
                            result.add("Invalid response from server 26");
                        result.add("Error while retrieving response data.");
                        callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    }

                } catch (Exception e) {
                    result.add("Invalid response from server 27");
                    result.add("Error while retrieving response data.");
                    callback.getSyncResult(false, result, error.networkResponse.statusCode);
                    e.printStackTrace();
                }
            }
        }, context, certificate, params);
    }

    /**
     * Wraps the raw body as the only list element and reports success with 200.
     */
    private void pkResponse(String response, final IApplicationCallback callback) {
        final List<String> result = new ArrayList<>();
        result.add(response);
        callback.getSyncResult(true, result, 200);
    }

    private Pair<String, String> getNautaProfile() {
        // Reads the stored email and password from the preferences file named after the package.
        // Returns null when either is missing or empty, otherwise the pair of email and password.
        // loginService only checks it for null, to choose its offline message.
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String email = sharedPref.getString(Keys.EMAIL_NAUTA, "");
        String pass = sharedPref.getString(Keys.PASSWORD_NAUTA, "");
        if (email.isEmpty() || pass.isEmpty()) return null;
        else return Pair.create(email, pass);
    }

    @Override
    public void removeSession(Long userId) {
        daoSession.getUserDao().deleteByKey(userId);
    }

}
