/*
 * Checks where the splash screen sends the user. Each test seeds the stored login state through
 * Utils, launches the splash activity, lets two seconds of main-looper time pass, and reads which
 * activity it started. Only a stored session leads to MainActivity; no state, or a token alone,
 * leads to LoginActivity.
 */
package com.zalmerel.qhcorp.views.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.impl.QHCorpApplication;
import com.zalmerel.qhcorp.views.common.Utils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before each test so the splash screen runs with external storage write
        // permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Intent launch() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(((TextView) splash.findViewById(R.id.textAuthorAndVersion)).getText().toString().endsWith("2.0"));
        // Runs the main-looper tasks that fall due within two seconds of emulated time. If a
        // routing step were scheduled later, no activity would have started,
        // getNextStartedActivity would give null, and the callers would fail on getComponent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void withoutSessionRoutesToLogin() {
        assertTrue(app instanceof QHCorpApplication);
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void tokenWithoutSessionRoutesToLogin() {
        Utils.setToken(app, "abc");
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void storedSessionRoutesToMain() {
        Utils.setSession(app, 1L);
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
