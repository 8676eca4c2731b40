/*
 * Shows the app version, seeds a stored value under Keys.PK when none exists, and requests
 * WRITE_EXTERNAL_STORAGE through Dexter. Granting leads to OnNextActivity, which waits 2 s and
 * opens MainActivity when a session exists; every other path ends in LoginActivity. Denial shows a
 * toast and closes the screen.
 */
package com.zalmerel.qhcorp.views.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.views.common.Keys;
import com.zalmerel.qhcorp.views.common.Preferences;
import com.zalmerel.qhcorp.views.common.Utils;
import com.zalmerel.qhcorp.views.widget.AppSettingBottomSheet;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Created only in OnNauta to show the settings sheet.
     */
    AppSettingBottomSheet appSettingBottomSheet = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        TextView textAuthorAndVersion = findViewById(R.id.textAuthorAndVersion);
        // Appends the version text, which is empty when the package lookup fails.
        textAuthorAndVersion.setText(textAuthorAndVersion.getText().toString() + " " + getVersion());

        // The permission result drives navigation, while initPK runs right away without waiting
        // for it.
        OnCheckingPermissionAccount();
        initPK();
    }

    private void OnNextActivity() {
        new Handler().postDelayed(() -> {

            // -1 means no session; any other value goes straight to MainActivity.
            if (Utils.getSession(this) != -1) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();

            } else {
                //TOKEN
                Utils.Logger(SplashScreenActivity.class.getName(), Utils.getToken(this));

                // The token is trimmed and "bearer" removed before the empty test, so a value
                // holding only that prefix counts as no token.
                if (Utils.getToken(this).trim().replace("bearer", "").isEmpty()) {
                    //NAUTA MAIL
                    Pair<String, String> nauta = Utils.getNauta(this);

                    // Both parts of the pair must be non-empty to go to login here; otherwise
                    // OnViewModeOption stores REQUEST_BY_NAUTA as false and then opens login.
                    if (!(nauta.first.isEmpty() || nauta.second.isEmpty())) {
                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                        finish();

                    } else {
                        OnViewModeOption();
                    }
                } else {
                    // A token without a session: the login was not completed.
                    OnWifi();
                }
            }
        }, 2000);
    }

    private void OnViewModeOption() {
        Preferences.saveBooleanPreference(this, Utils.REQUEST_BY_NAUTA, false);
        OnWifi();//DEFAULT OPTION "WIFI"
    }

    private void OnNauta() {
        appSettingBottomSheet = new AppSettingBottomSheet();
        appSettingBottomSheet.setSingleOnlyByNauta(true);

        // Both choices on the sheet lead to the same OnLogin check.
        appSettingBottomSheet.addListenerNautaMode(new AppSettingBottomSheet.INautaMode() {
            @Override
            public void execute() {
                OnLogin();
            }

            @Override
            public void cancel() {
                OnLogin();
            }
        });
        appSettingBottomSheet.show(getSupportFragmentManager(), "AppSettingBottomSheet");
    }

    private void OnLogin() {
        Pair<String, String> nauta = Utils.getNauta(this);

        // Same test as in OnNextActivity; missing values fall back to the default mode.
        if (!(nauta.first.isEmpty() || nauta.second.isEmpty())) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();

        } else {
            OnViewModeOption(); //DEFAULT OPTION "WIFI"
        }
    }

    private void OnWifi() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }


    //PERMISSIONS

    /*STORAGE*/
    private void OnCheckingPermissionAccount() {
        // Dexter reports the result through AppPermissionListener, which forwards it to the show
        // methods below.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new AppPermissionListener(this))
                .check();
    }

    public void showPermissionGranted(String permission) {
        OnNextActivity();
    }

    /**
     * Any denial, permanent or not, ends the activity.
     */
    public void showPermissionDenied(String permission, boolean isPermanentlyDenied) {
        Toast.makeText(this.getBaseContext(), R.string.denied_permission, Toast.LENGTH_SHORT).show();
        finish();
    }

    //EXPLAIN PERMISSION
    public void showPermissionRationale(final PermissionToken token) {
        // Cancel or dismissing the dialog cancels the request, and OK continues it.
        new AlertDialog.Builder(this)
                .setTitle(R.string.assigned_permission)
                .setMessage(R.string.assigned_permission_message)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                    token.cancelPermissionRequest();
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    token.continuePermissionRequest();
                })
                .setOnDismissListener(dialog -> token.cancelPermissionRequest())
                .show();
    }


    /*END PERMISSIONS*/

    private String getVersion() {
        // Stays empty if the package name can't be found.
        String version = "";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = getString(R.string.version) + " " + pInfo.versionName;
            Utils.Logger(SplashScreenActivity.class.getName(), "version: " + version);

        } catch (PackageManager.NameNotFoundException e) {
            Utils.Logger(SplashScreenActivity.class.getName(), "Error PackageManager " + e.toString());
        }

        return version;
    }

    private void initPK() {

        // Writes only when nothing is stored yet, so an existing value is never replaced.
        if (Preferences.getStringPreference(this, Keys.PK, "").isEmpty()) {

            Utils.setPK(this, Utils.CERTIFICATE);

        }

    }

    /**
     * Passes Dexter's callbacks to the activity: the permission name, and on denial whether it is
     * permanent.
     */
    public class AppPermissionListener implements PermissionListener {

        private final SplashScreenActivity activity;

        public AppPermissionListener(SplashScreenActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPermissionGranted(PermissionGrantedResponse response) {
            activity.showPermissionGranted(response.getPermissionName());
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse response) {
            activity.showPermissionDenied(response.getPermissionName(), response.isPermanentlyDenied());
        }

        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
            activity.showPermissionRationale(token);
        }
    }
}
