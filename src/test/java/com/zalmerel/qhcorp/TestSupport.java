/*
 * Shared test helpers. until waits for a condition while pumping the main looper. logIn replays
 * the login sequence against AppServer, so later steps find stored credentials, token, token type
 * and session.
 */
package com.zalmerel.qhcorp;

import android.content.Context;
import android.os.Looper;

import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.views.common.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import standin.AppServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Logs in as the stand-in server's merchant and waits for answers that arrive on other threads (server, mail) and are posted to the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Checks the condition every 20 ms for up to 20 seconds, idling the main looper each round so
     * answers posted there run; a timeout fails the test, and an interrupt is kept as the thread's
     * flag.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** As LoginActivity does: credentials, token, user info and session, then the utilities. */
    public static void logIn(Context app) throws Exception {
        IApplicationController controller = ControllerManager.Instance().getApplicationController(app);
        // Copy-on-write, so a callback thread can append while until reads the size; the size
        // counts finished steps, so step n waits for size n.
        List<String> answers = new CopyOnWriteArrayList<>();
        Utils.setCredentials(app, AppServer.MERCHANT_EMAIL, AppServer.MERCHANT_PASSWORD);
        controller.loginService((ok, result, code) -> answers.add(result.get(0)), AppServer.MERCHANT_EMAIL, AppServer.MERCHANT_PASSWORD);
        until(() -> answers.size() == 1);
        // The first answer is the token JSON; its access_token and token_type are stored before
        // the user-info call is made.
        JSONObject token = new JSONObject(answers.get(0));
        Utils.setToken(app, token.getString("access_token"));
        Utils.setTokenType(app, token.getString("token_type"));
        controller.getUserInfoService((ok, result, code) -> answers.add(result.get(0)));
        until(() -> answers.size() == 2);
        // The user-info JSON's id becomes the session; for utilities only the answer's arrival is
        // counted and its content is dropped.
        Utils.setSession(app, new JSONObject(answers.get(1)).getLong("id"));
        controller.getUtilitiesService((ok, result, code) -> answers.add("utilities"));
        until(() -> answers.size() == 3);
    }
}
