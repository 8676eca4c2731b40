/*
 * Runs a payment end to end in mail mode. AppServer answers the API, GreenMail carries the mail,
 * and MailRelay holds the server's private key and answers requests. The test logs in, turns mail
 * mode on, pays from PaymentActivity, and runs the send service the app starts. It waits for the
 * relay to answer, then advances the clock to the inbox poll and runs the reader service.
 */
package com.zalmerel.qhcorp.controller.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.zalmerel.email.MailServer;
import com.zalmerel.email.service.EmailReaderService;
import com.zalmerel.email.service.EmailSendService;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.TestSupport;
import com.zalmerel.qhcorp.views.activity.PaymentActivity;
import com.zalmerel.qhcorp.views.activity.PaymentActivityTest;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;
import standin.MailRelay;

import static com.zalmerel.email.MailTestSupport.NAUTA;
import static com.zalmerel.email.MailTestSupport.NAUTA_PASSWORD;
import static com.zalmerel.email.MailTestSupport.mailModeOn;
import static com.zalmerel.email.MailTestSupport.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A payment from PaymentActivity in mail mode (sendEmail) and the inbox poll that notifies the reply. */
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
        // Drops the service started at launch, so the next started service is the one the payment
        // triggers.
        shadowOf(app).clearStartedServices(); // the device service, bound at start
    }

    @After
    public void tearDown() throws Exception {
        // Stops the relay, then the mail server, then the API server, the reverse of set-up.
        MailRelay.stop();
        mailServer.close();
        AppServer.stop();
    }

    @Test
    public void paymentByMailIsAnsweredAtOnceAndItsReplyNotified() throws Exception {
        TestSupport.logIn(app);
        mailModeOn(app, NAUTA, NAUTA_PASSWORD);
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        PaymentActivityTest.fillForm(payment, "25.50", "4111111111111111");
        payment.findViewById(R.id.pay_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        payment.findViewById(R.id.pay_button).performClick();
        TestSupport.until(payment::isFinishing);
        // The send_by_nauta toast shows that the payment took the mail path.
        assertEquals(app.getString(R.string.send_by_nauta), ShadowToast.getTextOfLatestToast());

        runStartedService(app, EmailSendService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 501 first reports the send; later the reader replaces its text with the
        // processed count.
        assertEquals(app.getString(R.string.send_to_email), shadowOf(notifications).getNotification(501).extras.getString(Notification.EXTRA_TEXT));
        TestSupport.until(() -> relay.getAnswered().size() == 1);
        // AppServer recorded the charge with the amount and the card name entered in the form.
        assertEquals("Charged", server.getPayments().get(0).status);
        assertEquals(25.5, server.getPayments().get(0).amount, 0.001);
        assertEquals("John Doe", server.getPayments().get(0).card_name);

        // the inbox poll: its first run two minutes after start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // Waits until the poll has queued a started service before running it.
        TestSupport.until(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedService(app, EmailReaderService.class);

        // The text reports one processed reply.
        assertEquals("Se han procesados 1 correos.", shadowOf(notifications).getNotification(501).extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notifications.getNotificationChannel("channel_id"));
        // The processed reply cleared its id, which leaves SEND_IDS empty.
        assertEquals("", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("SEND_IDS", null));
    }
}
