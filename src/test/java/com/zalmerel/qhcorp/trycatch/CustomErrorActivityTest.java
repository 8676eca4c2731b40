/*
 * Checks the crash path end to end. An exception reaching a running LoginActivity must finish it,
 * record a process kill and open CustomErrorActivity with the full trace. That trace must be
 * written to a log file and, on demand, posted in numbered parts to BotApiServer. setUp starts the
 * crash library's content provider so its handler is in place and saves the previous default
 * handler, which tearDown restores. The second test shows that a failed send is not reported as
 * sent.
 */
package com.zalmerel.qhcorp.trycatch;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.TestSupport;
import com.zalmerel.qhcorp.controller.service.ApkService;
import com.zalmerel.qhcorp.views.activity.ApkActivity;
import com.zalmerel.qhcorp.views.activity.LoginActivity;
import com.zalmerel.qhcorp.views.activity.SplashScreenActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.BotApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomErrorActivityTest {

    private Application app;
    private Thread.UncaughtExceptionHandler hostHandler;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The crash provider sets the JVM-wide default handler; keeping the earlier one lets
        // tearDown undo that before the next test.
        hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The host creates no content providers by itself: start the crash library's, as the manifest names it.
        ProviderInfo crashProvider = app.getPackageManager().resolveContentProvider(app.getPackageName() + ".customactivityoncrashinitprovider", 0);
        Robolectric.setupContentProvider(Class.forName(crashProvider.name).asSubclass(ContentProvider.class), crashProvider.authority);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
        BotApiServer.stop();
    }

    @Test
    public void crashOpensErrorScreenWhoseReportReachesTheBot() throws Exception {
        LoginActivity running = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Thread main = Thread.currentThread();
        // A crash whose details need more than one 4000-character part.
        main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("boom in the running app: " + String.join("", Collections.nCopies(3000, "x"))));

        assertTrue(running.isFinishing());
        // The kill is only recorded by ShadowCustomActivityOnCrash, so the test run itself goes
        // on.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomErrorActivity.class.getName(), crash.getComponent().getClassName());
        CustomErrorActivity screen = Robolectric.buildActivity(CustomErrorActivity.class, crash).setup().get();

        String details = ((TextView) screen.findViewById(R.id.error_details)).getText().toString();
        assertTrue(details.contains("java.lang.IllegalStateException: boom in the running app"));
        assertTrue(details.length() > 4000);
        // Opening the error screen starts ApkService.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(service -> service.getComponent().getClassName().equals(ApkService.class.getName())));
        // Main-looper time passes so work the screen posted, such as writing the log, can run
        // before the directory is listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        File[] logs = app.getExternalFilesDir("Logs").listFiles();
        assertEquals(1, logs.length);
        // Logs holds a single file, whose content is exactly the screen's details plus one line
        // separator.
        assertEquals(details + System.lineSeparator(), new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8));

        BotApiServer bot = BotApiServer.start();
        screen.findViewById(R.id.sendButton).performClick();
        // Ceiling division: details of 4100 characters give (4100 + 3999) / 4000 = 2 parts.
        int parts = (details.length() + 3999) / 4000;
        TestSupport.until(() -> bot.getMessages().size() == parts);
        List<BotApiServer.Message> messages = new ArrayList<>(bot.getMessages());
        // Parts may arrive in any order, so they are sorted by the number between "Message " and "
        // - " before being joined.
        messages.sort(Comparator.comparing(message -> Integer.valueOf(message.text.substring("Message ".length(), message.text.indexOf(" - ")))));
        StringBuilder report = new StringBuilder();
        for (int i = 0; i < parts; i++) {
            String prefix = "Message " + (i + 1) + " - ";
            assertTrue(messages.get(i).text.startsWith(prefix));
            // Every part must carry the same chat_id value.
            assertEquals("<TELEGRAM_CHAT_ID>", messages.get(i).chat_id);
            report.append(messages.get(i).text.substring(prefix.length()));
        }
        // Joining the parts without their prefixes gives back the details exactly, so nothing is
        // lost or repeated at the 4000-character cuts.
        assertEquals(details, report.toString());

        screen.findViewById(R.id.upgrade_button).performClick();
        assertEquals(ApkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Clearing the kill record means the next wasKilled check proves that Restart kills the
        // process again, not the earlier crash.
        ShadowProcess.clearKilledProcesses();
        screen.findViewById(R.id.restart_button).performClick();
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void failedReportIsNotShownAsSent() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        Thread main = Thread.currentThread();
        main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("boom"));
        CustomErrorActivity screen = Robolectric.buildActivity(CustomErrorActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        // No bot API is listening: the report's answer is a failure.
        screen.findViewById(R.id.sendButton).performClick();
        // No BotApiServer is started here, so the send fails; until() polls until its failure text
        // is the latest toast.
        TestSupport.until(() -> "Server did not respond".equals(ShadowToast.getTextOfLatestToast()));
        // The report_sent toast must never have been shown at all, not just been replaced by a
        // later one.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.report_sent)));
    }
}
