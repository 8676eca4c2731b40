package com.zalmerel.qhcorp.controller.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.Gson;
import com.zalmerel.email.MailServer;
import com.zalmerel.email.service.EmailReaderService;
import com.zalmerel.email.service.EmailSendService;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.TestSupport;
import com.zalmerel.qhcorp.model.domain.Pay;
import com.zalmerel.qhcorp.model.domain.Token;
import com.zalmerel.qhcorp.views.common.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.AppServer;
import standin.MailRelay;

import static com.zalmerel.email.MailTestSupport.NAUTA;
import static com.zalmerel.email.MailTestSupport.NAUTA_PASSWORD;
import static com.zalmerel.email.MailTestSupport.fetchPk;
import static com.zalmerel.email.MailTestSupport.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J13: a payment through the mail relay (sendEmail) and the inbox poll that notifies the reply. */
@RunWith(RobolectricTestRunner.class)
public class QHCorpApplicationTest {

    private QHCorpApplication app;
    private AppServer server;
    private AutoCloseable mailServer;
    private MailRelay relay;

    @Before
    public void setUp() throws Exception {
        app = (QHCorpApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = AppServer.start();
        mailServer = MailServer.start(NAUTA, NAUTA_PASSWORD, MailRelay.ADDRESS, MailRelay.PASSWORD);
        relay = MailRelay.start(server.getPrivateKey());
        fetchPk(app);
        Utils.setNauta(app, NAUTA, NAUTA_PASSWORD);
        shadowOf(app).clearStartedServices(); // the device service, bound at start
    }

    @After
    public void tearDown() throws Exception {
        MailRelay.stop();
        mailServer.close();
        AppServer.stop();
    }

    @Test
    public void paymentByMailIsAnsweredAtOnceAndItsReplyNotified() throws Exception {
        List<String> login = new ArrayList<>();
        app.iApplicationController.loginService((ok, result, code) -> login.add(result.get(0)), AppServer.MERCHANT_EMAIL, AppServer.MERCHANT_PASSWORD);
        TestSupport.until(() -> !login.isEmpty());
        Token token = new Gson().fromJson(login.get(0), Token.class);
        Utils.setToken(app, token.access_token);
        Utils.setTokenType(app, token.token_type);

        Pay pay = new Pay();
        pay.name = "ANA MERCHANT";
        pay.card_type = "Visa";
        pay.card = "4242424242424242";
        pay.expiration = "12/30";
        pay.security = "123";
        pay.currency = "USD";
        pay.amount = "25.50";
        pay.uuid = UUID.randomUUID().toString();
        List<String> answer = new ArrayList<>();
        app.sendEmail(new JSONObject(new Gson().toJson(pay)), (ok, result, code) -> answer.add(ok + " " + code + " " + result.get(0)));
        TestSupport.until(() -> !answer.isEmpty());
        assertEquals("true 200 " + app.getString(R.string.send_by_nauta), answer.get(0));

        runStartedService(app, EmailSendService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.send_to_email), shadowOf(notifications).getNotification(501).extras.getString(Notification.EXTRA_TEXT));
        TestSupport.until(() -> relay.getAnswered().size() == 1);
        assertEquals("Charged", server.getPayments().get(0).status);
        assertEquals(pay.uuid, server.getPayments().get(0).uuid);

        // the inbox poll: its first run two minutes after start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        TestSupport.until(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedService(app, EmailReaderService.class);

        assertEquals("Se han procesados 1 correos.", shadowOf(notifications).getNotification(501).extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notifications.getNotificationChannel("channel_id"));
        assertEquals("", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("SEND_IDS", null));
    }
}
