/*
 * Tests the update flow from the server's offer to the install Intent. offer() makes AppServer
 * publish an APK and runs ApkService once, waiting until the offer is stored under SERVER_SETTING;
 * some tests write that preference directly instead. setUp gives the installed package the
 * signature of the build's qhcorp.apk, so the app's check can compare a download against it. setUp
 * also moves external storage so the download directory lies inside it. AppServer is stopped after
 * each test.
 */
package com.zalmerel.qhcorp.views.activity;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.TestSupport;
import com.zalmerel.qhcorp.controller.service.ApkService;
import com.zalmerel.qhcorp.views.common.Preferences;
import com.zalmerel.qhcorp.views.widget.AppSettingBottomSheet;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApkActivityTest {

    private Application app;
    /**
     * Where an accepted APK is expected to be written; its absence shows a refused download was
     * not kept.
     */
    private File download;

    /** An APK the build made: the app's resource apk, signed with the app's test key or with another key. */
    private static File apk(String name) throws Exception {
        // Both APKs are read by name from the root of the test classpath.
        return new File(ApkActivityTest.class.getResource("/" + name).toURI());
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        download = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "qh-corp.apk");
        // As on a device, the app's external files (<root>/Android/data/<package>) lie in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(app.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile().toPath());
        // As on a device, the installed app carries the signature of the key it was signed with.
        PackageManager pm = app.getPackageManager();
        // The signatures read from the archive are copied onto the installed package's info, so
        // the app's signature check compares real values.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                pm.getPackageArchiveInfo(apk("qhcorp.apk").getPath(), PackageManager.GET_SIGNATURES).signatures;
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    /** The server offers the APK; ApkService asks for the offered version and stores it. */
    private void offer(String apkName) throws Exception {
        AppServer.start().offerApk(app.getPackageName(), "2.0.88", "<b>Faster payments</b>", Files.readAllBytes(apk(apkName).toPath()));
        // The service's intent is handled on the calling thread, but the server's reply arrives
        // asynchronously, hence the wait on the stored preference.
        Robolectric.buildIntentService(ApkService.class, new Intent(app, ApkService.class)).create().handleIntent();
        TestSupport.until(() -> !Preferences.getStringPreference(app, "SERVER_SETTING", "").isEmpty());
    }

    private static String text(ApkActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void updateNoticeThenDownloadVerifyAndInstall() throws Exception {
        offer("qhcorp.apk");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.menu_option);
        TestSupport.until(() -> login.getSupportFragmentManager().findFragmentByTag("AppSettingBottomSheet") != null);
        AppSettingBottomSheet sheet = (AppSettingBottomSheet) login.getSupportFragmentManager().findFragmentByTag("AppSettingBottomSheet");
        TextView notice = sheet.getDialog().findViewById(R.id.txtUpdateVersion);
        assertEquals(View.VISIBLE, notice.getVisibility());
        // 2.0.88 is newer than the installed 2.0, so the settings sheet shows the notice with the
        // offered version.
        assertEquals("Disponible: 2.0.88", notice.getText().toString());
        sheet.getDialog().findViewById(R.id.btnApkSetting).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ApkActivity.class.getName(), open.getComponent().getClassName());

        ApkActivity screen = Robolectric.buildActivity(ApkActivity.class, open).setup().get();
        assertEquals("Installed version: 2.0", text(screen, R.id.txtVersionInstalled));
        assertEquals("Available version: 2.0.88", text(screen, R.id.txtVersionUpdate));
        // The features were offered as HTML; the screen shows only their text.
        assertEquals("Faster payments", text(screen, R.id.txtInfoUpdate));

        screen.findViewById(R.id.btnAceptar).performClick();
        // Accepting downloads, verifies and starts the installer, and the screen finishes once
        // that is done; until() polls for it.
        TestSupport.until(screen::isFinishing);

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer reads the file through a content Uri, so the Intent must grant read
        // permission.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        assertEquals("com.zalmerel.qhcorp.provider", uri.getAuthority());
        // The installer finds the written file through the app's FileProvider.
        FileProvider provider = Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager().resolveContentProvider(uri.getAuthority(), 0)).get();
        try (Cursor file = provider.query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("qh-corp.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        // The written file matches the offered bytes exactly.
        assertArrayEquals(Files.readAllBytes(apk("qhcorp.apk").toPath()), Files.readAllBytes(download.toPath()));
    }

    @Test
    public void apkSignedWithAnotherKeyIsRefused() throws Exception {
        offer("qhcorp-other-key.apk");
        ApkActivity screen = Robolectric.buildActivity(ApkActivity.class).setup().get();
        screen.findViewById(R.id.btnAceptar).performClick();
        // Any toast marks the end of the refused check.
        TestSupport.until(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.install_error), ShadowToast.getTextOfLatestToast());
        // The download is not kept, the screen stays open and no installer is started.
        assertFalse(download.exists());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void versionWithMoreDigitsIsOfferedAsNewer() throws Exception {
        // As strings, "10.0" sorts before "2.0" because '1' < '2'; the visible accept button shows
        // the app still ranks 10.0 above the installed 2.0.
        AppServer.start().offerApk(app.getPackageName(), "10.0", "", Files.readAllBytes(apk("qhcorp.apk").toPath()));
        Robolectric.buildIntentService(ApkService.class, new Intent(app, ApkService.class)).create().handleIntent();
        TestSupport.until(() -> !Preferences.getStringPreference(app, "SERVER_SETTING", "").isEmpty());
        ApkActivity screen = Robolectric.buildActivity(ApkActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnAceptar).getVisibility());
    }

    @Test
    public void refuseRecordsPendingUpdateAndCloses() {
        // The offer is written straight into SERVER_SETTING as the version/features JSON the
        // screen reads, with no server involved.
        Preferences.saveStringPreference(app, "SERVER_SETTING", "{\"version\":\"2.0.88\",\"features\":\"\"}");
        ApkActivity screen = Robolectric.buildActivity(ApkActivity.class).setup().get();

        screen.findViewById(R.id.btnRechazar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the confirmation posted before the preference and the finishing state are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Preferences.getBooleanPreference(app, "PENDING_UPDATE_APK", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingsSheetNoticesANewerVersionWithFewerDigits() {
        // 2.1.0 against the installed 2.0 must still count as newer and show the notice.
        Preferences.saveStringPreference(app, "SERVER_SETTING", "{\"version\":\"2.1.0\",\"features\":\"\"}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.menu_option);
        TestSupport.until(() -> login.getSupportFragmentManager().findFragmentByTag("AppSettingBottomSheet") != null);
        AppSettingBottomSheet sheet = (AppSettingBottomSheet) login.getSupportFragmentManager().findFragmentByTag("AppSettingBottomSheet");
        assertEquals(View.VISIBLE, sheet.getDialog().findViewById(R.id.txtUpdateVersion).getVisibility());
    }
}
