/*
 * Tests sign-in when requests travel by mail. MailServer holds the NAUTA account and the relay's
 * account, and MailRelay answers requests using AppServer's private key. Each exchange is driven
 * by hand with sendAndRead(): the queued EmailSendService is run, the test waits for the relay's
 * answer, then five seconds of looper time pass before EmailReaderService is run. A full sign-in
 * takes three such rounds. The other tests cover a missing account, a malformed reply and a reply
 * that never comes.
 */
package com.zalmerel.qhcorp.views.activity;

import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.zalmerel.email.MailServer;
import com.zalmerel.email.service.EmailReaderService;
import com.zalmerel.email.service.EmailSendService;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.TestSupport;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.views.common.Utils;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** LoginActivity's sign-in through the mail relay, with mail mode switched on in the settings sheet. */
@RunWith(RobolectricTestRunner.class)
public class LoginByMailTest {

    private Application app;
    private AppServer server;
    private AutoCloseable mailServer;
    private MailRelay relay;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted before the servers and the app start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = AppServer.start();
        mailServer = MailServer.start(NAUTA, NAUTA_PASSWORD, MailRelay.ADDRESS, MailRelay.PASSWORD);
        // The relay is built with AppServer's private key and answers the requests that arrive by
        // mail.
        relay = MailRelay.start(server.getPrivateKey());
        shadowOf(app).clearStartedServices(); // the device service, bound at start
    }

    @After
    public void tearDown() throws Exception {
        // Services are stopped in the reverse order they were started.
        MailRelay.stop();
        mailServer.close();
        AppServer.stop();
    }

    private void signIn(LoginActivity login) {
        ((EditText) login.findViewById(R.id.email)).setText(AppServer.MERCHANT_EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(AppServer.MERCHANT_PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    /** The request mail goes out (prepared in the background), then the inbox is read 5 s later. */
    private void sendAndRead(int answered) {
        // The app only queues the send service; the test waits for it and runs it itself.
        TestSupport.until(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedService(app, EmailSendService.class);
        // getAnswered() counts every answer so far, so the expected count grows by one each round:
        // 1, 2, 3.
        TestSupport.until(() -> relay.getAnswered().size() == answered);
        // Passing five seconds lets the app queue the reader service, which is then run by hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        runStartedService(app, EmailReaderService.class);
    }

    @Test
    public void signInByMailGoesToMain() {
        signIn(mailModeOn(app, NAUTA, NAUTA_PASSWORD));
        sendAndRead(1); // token
        sendAndRead(2); // user info
        sendAndRead(3); // utilities

        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(server.getUser(AppServer.MERCHANT_EMAIL).id, Utils.getSession(app));
        // Only the number of currencies stored is compared here.
        assertEquals(AppServer.CURRENCIES.size(), ControllerManager.Instance().getApplicationController(app).getCurrencies().size());
    }

    @Test
    public void withoutNautaAccountShowsItsMessage() {
        signIn(mailModeOn(app, "", ""));

        assertEquals(app.getString(R.string.nauta_verified), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void malformedReplyEndsTheLogin() {
        LoginActivity login = mailModeOn(app, NAUTA, NAUTA_PASSWORD);
        signIn(login);
        Bundle reply = new Bundle();
        reply.putString("ids", "{}");
        // A reply whose ids value is an empty JSON object is handed straight to the activity,
        // skipping the mail services.
        login.OnProcessingMail(reply, 0);

        // The progress dialog is closed, and the failure is shown as invalid credentials.
        assertFalse(login.dialog.isShowing());
        assertEquals(app.getString(R.string.invalid_credentials), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noAnswerInTimeGivesUpAndClearsTheSession() {
        signIn(mailModeOn(app, NAUTA, NAUTA_PASSWORD));
        sendAndRead(1); // token
        // With the relay down after the token round, the user-info request goes out but is never
        // answered.
        MailRelay.stop();
        TestSupport.until(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedService(app, EmailSendService.class); // user info, never answered
        // Six reads five seconds apart, 30 seconds in all, find no answer.
        for (int read = 0; read < 6; read++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            runStartedService(app, EmailReaderService.class);
        }

        assertEquals(app.getString(R.string.nauta_off), ShadowToast.getTextOfLatestToast());
        // The token is reset to a single space.
        assertEquals(" ", Utils.getToken(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five more seconds pass with no new service queued, so reading has stopped.
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
