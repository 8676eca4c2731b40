/*
 * Update screen that shows the installed version and, from the server settings JSON kept in
 * preferences, the offered version and its features, with a download button when that version is
 * newer. Download asks the application controller for the APK bytes at the stored URL and writes
 * them to qh-corp.apk in the app's downloads folder. It hands the file to the system installer
 * only if its package name and signatures match the running app. Refuse asks for confirmation,
 * then records a pending-update flag and closes. initUpdate and onUpdateAPK parse the same
 * preference, and onInstalledAPK must read the same path that onUpdateAPK writes.
 */
package com.zalmerel.qhcorp.views.activity;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.model.domain.Apk;
import com.zalmerel.qhcorp.views.common.Preferences;
import com.zalmerel.qhcorp.views.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;

public class ApkActivity extends AppCompatActivity {

    IControllerManager manager;
    Toolbar toolbar;
    TextView txtVersionInstalled, txtVersionUpdate, txtInfoUpdate;
    Button btnRefuse, btnDownload;
    RelativeLayout rlyInfo;
    private long enqueue;
    private DownloadManager dm;
    /**
     * Toggles the features panel. rlyInfo's tag holds the state, 0 for collapsed and any other
     * number for expanded, and its text must parse through Integer.valueOf.
     */
    private View.OnClickListener onClickFeaturesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tag = Integer.valueOf(rlyInfo.getTag().toString());
            // Expanding shows txtInfoUpdate's parent and turns the arrow up; collapsing reverses
            // both.
            if (tag == 0) {
                ((View) txtInfoUpdate.getParent()).setVisibility(View.VISIBLE);
                rlyInfo.setTag(1);
                ((TextView) rlyInfo.findViewById(R.id.txt)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_black_24dp, 0);
            } else {
                ((View) txtInfoUpdate.getParent()).setVisibility(View.GONE);
                rlyInfo.setTag(0);
                ((TextView) rlyInfo.findViewById(R.id.txt)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
            }
        }
    };
    private View.OnClickListener onClickRefuseListener = v -> onRechazar();
    private View.OnClickListener onClickDownloadListener = v -> onUpdateAPK();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_apk);
        ButterKnife.bind(this);
        manager = ControllerManager.Instance();

        // The toolbar has to be bound before it becomes the action bar, which ButterKnife.bind
        // above ensures.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);

        toolbar.setTitleTextColor(Color.WHITE);
        getSupportActionBar().setTitle(R.string.title_apk_activity);

        btnRefuse.setOnClickListener(onClickRefuseListener);
        btnDownload.setOnClickListener(onClickDownloadListener);
        rlyInfo.setOnClickListener(onClickFeaturesListener);

        initUpdate();
    }

    /**
     * Installs the downloaded file. A missing file, or one that fails the signature check, shows
     * install_error, and a failing file is also deleted.
     */
    private void onInstalledAPK() {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "qh-corp.apk");
        if (!file.exists()) {
            Toast.makeText(this, R.string.install_error, Toast.LENGTH_SHORT).show();
        } else if (!isSignedLikeInstalledApp(file)) {
            file.delete();
            Toast.makeText(this, R.string.install_error, Toast.LENGTH_SHORT).show();
        } else {
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            } else {
                fileUri = Uri.fromFile(file);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            // The installer starts in a new, cleared task, and this screen then finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Read permission lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
            finish();
        }
    }

    /**
     * True only when the archive parses, has this app's package name and carries signatures, and
     * its signature set equals the installed app's.
     */
    private boolean isSignedLikeInstalledApp(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)
                || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            Signature[] installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // The signatures are compared as sets, so order is ignored: archive [A] against
            // installed [A, B] fails, while [B, A] against [A, B] passes.
            return installed != null && new HashSet<>(Arrays.asList(installed)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void initUpdate() {
        try {
            // If the app's own package info is not found, the error is only logged and the screen
            // stays as laid out.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            Utils.Logger(ApkActivity.class.getName(), "version: " + version);
            txtVersionInstalled.setText(txtVersionInstalled.getText().toString() + " " + version);
            final String settingServer = Preferences.getStringPreference(getBaseContext(), Utils.SERVER_SETTING, "");
            // An empty preference (the default) means no server settings are stored, so the
            // features text falls back to the string resource and the panel is hidden.
            if (!settingServer.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<Apk>() {
                }.getType();
                try {
                    Apk details = gson.fromJson(settingServer, type);
                    txtVersionUpdate.setText(txtVersionUpdate.getText().toString() + details.version);
                    // Below Android N the features text is left unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        txtInfoUpdate.setText(Html.fromHtml(details.features, Html.FROM_HTML_MODE_COMPACT));
                    }
                    // The version text, download button and features panel show only when
                    // Apk.isNewer judges the server version newer than the installed one.
                    if (Apk.isNewer(details.version, version)) {
                        txtVersionUpdate.setVisibility(View.VISIBLE);
                        btnDownload.setVisibility(View.VISIBLE);
                        rlyInfo.setVisibility(View.VISIBLE);
                    } else {
                        txtVersionUpdate.setVisibility(View.GONE);
                        btnDownload.setVisibility(View.GONE);
                        rlyInfo.setVisibility(View.GONE);
                    }
                } catch (JsonSyntaxException e) {
                    Utils.Logger(ApkActivity.class.getName(), "UpdateAPK: " + e.toString());
                }
            } else {
                txtInfoUpdate.setText(getString(R.string.features));
                rlyInfo.setVisibility(View.GONE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Utils.Logger(ApkActivity.class.getName(), "Error PackageManager: " + e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Confirm marks the update as pending in preferences and closes the screen; cancel only closes
     * the dialog.
     */
    private void onRechazar() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ApkActivity.this, R.style.MyDialogTheme);
        alertDialog.setTitle(R.string.title_alert);
        alertDialog.setMessage("Debe actualizar su aplicación a la versión disponible. Conectesé a la wifi más cercana. Es muy probable que existan errores de incompatibilidad.");
        alertDialog.setPositiveButton("Aceptar", (dialog, which) -> {
            Preferences.saveBooleanPreference(getBaseContext(), Utils.PENDING_UPDATE_APK, true);
            dialog.dismiss();
            finish();
        });
        alertDialog.setNegativeButton("Cancelar", (dialog, which) -> {
            dialog.dismiss();
        });
        Dialog dlg = alertDialog.create();
        dlg.show();
    }

    private void onUpdateAPK() {
        // With no stored server settings, a tap does nothing.
        final String settingServer = Preferences.getStringPreference(getBaseContext(), Utils.SERVER_SETTING, "");
        if (!settingServer.isEmpty()) {
            Gson gson = new Gson();
            Type type = new TypeToken<Apk>() {
            }.getType();
            try {
                final Apk details = gson.fromJson(settingServer, type);
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "qh-corp.apk");
                // An existing file is only deleted on this tap; the download starts on the next
                // one.
                if (file.exists()) {
                    file.delete();
                } else {
                    // Disabling the button blocks repeat downloads while the request runs, and
                    // every failure path enables it again with the error text.
                    btnDownload.setText(R.string.download);
                    btnDownload.setEnabled(false);
                    IControllerManager controllerManager = ControllerManager.Instance();
                    final IApplicationController applicationController = controllerManager.getApplicationController(getBaseContext());
                    applicationController.apkDownloadServiceV2((success, result, statusCode) -> {
                        if (success) {
                            try {
                                // result.get(0) holds the downloaded bytes. Append is false, so
                                // the file is replaced, and the stream closes before the install
                                // check reads the file.
                                try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) {
                                    fileOutputStream.write(result.get(0));
                                }
                                onInstalledAPK();
                            } catch (IOException e) {
                                Log.e("Exception", "File write failed: " + e.toString());
                                btnDownload.setText(R.string.error_occurred);
                                btnDownload.setEnabled(true);
                            }
                        } else {
                            btnDownload.setText(R.string.error_occurred);
                            btnDownload.setEnabled(true);
                        }
                    }, details.url);
                }
            } catch (JsonSyntaxException e) {
                Utils.Logger(ApkActivity.class.getName(), "UpdateAPK: " + e.toString());
            }
        }
    }
}
