/*
 * setupDialog builds the sheet in this order: it fetches the controllers, lets ButterKnife fill
 * the annotated fields, sets the click handlers and the update notice, then loads the saved Nauta
 * settings into the form 100 ms later. setSingleOnlyByNauta must be called before the dialog is
 * set up, because setupDialog reads the flag once to hide the APK entry and the request row; the
 * outside-tap handler reads it again at tap time. Saving writes the preferences, starts PKService
 * and then notifies the listener.
 */
package com.zalmerel.qhcorp.views.widget;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.controller.service.PKService;
import com.zalmerel.qhcorp.model.domain.Apk;
import com.zalmerel.qhcorp.views.activity.ApkActivity;
import com.zalmerel.qhcorp.views.common.Preferences;
import com.zalmerel.qhcorp.views.common.Utils;

import java.lang.reflect.Type;

/**
 * Settings sheet that links to the APK screen, shows an update notice and sets whether requests go
 * by Nauta mail, with its account. In single-Nauta mode the APK entry is hidden, and an outside tap
 * also calls cancel.
 */
public class AppSettingBottomSheet extends BottomSheetDialogFragment {
    public static final String TAG = "AppSettingBottomSheet";

    IControllerManager controllerManager;
    IApplicationController applicationController;

    /**
     * Must not be set to null, because both the visibility setup and the outside-tap handler unbox
     * it.
     */
    Boolean singleOnlyByNauta = false;
    /**
     * Optional: every call site checks it for null, so the sheet works without a listener.
     */
    INautaMode iNautaMode = null;

    @BindView(R.id.btnApkSetting)
    LinearLayout btnApkSetting;

    @BindView(R.id.txtUpdateVersion)
    TextView txtUpdateVersion;

    @BindView(R.id.switchRequestByNauta)
    Switch switchRequestByNauta;

    @BindView(R.id.edtEmailNauta)
    EditText edtEmailNauta;

    @BindView(R.id.edtPasswordNauta)
    EditText edtPasswordNauta;

    @BindView(R.id.btnSaveNauta)
    Button btnSaveNauta;

    /**
     * cancel is sent only when single-Nauta mode is on and the user taps outside the sheet;
     * execute is sent after each save in either mode.
     */
    public interface INautaMode {
        void cancel();
        void execute();
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment;
     * configuration goes through the setters instead.
     */
    public AppSettingBottomSheet(  ) {

    }

    public void addListenerNautaMode( INautaMode nautaMode ) {
        iNautaMode = nautaMode;
    }

    public void setSingleOnlyByNauta(Boolean singleOnlyByNauta) {
        this.singleOnlyByNauta = singleOnlyByNauta;
    }

    /**
     * Replaces the default outside-tap handling: the sheet is always dismissed first, and cancel
     * runs only in single-Nauta mode.
     */
    private View.OnClickListener touchOutsideViewListener = view -> {
        AppSettingBottomSheet.this.dismiss();
        if (singleOnlyByNauta ) {
            if (iNautaMode != null ) {
                iNautaMode.cancel();
            }
        }
    };

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        controllerManager = ControllerManager.Instance();
        applicationController = controllerManager.getApplicationController( getContext() );

        View view = View.inflate(getContext(), R.layout.layout_app_setting, null);

        // Binding must come before the listener and visibility calls below, which use the bound
        // fields; the binding throws if any id is missing from layout_app_setting.
        ButterKnife.bind(this, view);

        btnApkSetting.setOnClickListener(onClickApkListener);
        btnSaveNauta.setOnClickListener(onClickSaveNautaListener);

        initUpdateVersion();

        // Loads the stored preference and account 100 ms later on the current thread's looper,
        // after setupDialog has returned.
        new Handler().postDelayed(() -> init(), 100);

        btnApkSetting.setVisibility(singleOnlyByNauta ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.lineRequest).setVisibility(singleOnlyByNauta ? View.GONE : View.VISIBLE);

        dialog.setContentView(view);
        // touch_outside is the area around a design-library bottom sheet; it can be found only
        // after setContentView has placed the sheet layout in the dialog window.
        View touchView = getDialog().getWindow().getDecorView().findViewById(R.id.touch_outside);
        touchView.setOnClickListener(touchOutsideViewListener);
    }

    /**
     * The activity is started before the sheet is dismissed, while the fragment is still attached
     * and startActivity can reach its host.
     */
    private View.OnClickListener onClickApkListener = v -> {
        final Intent i = new Intent(v.getContext(), ApkActivity.class);
        startActivity(i);
        dismiss();
    };

    /**
     * An empty "SERVER_SETTING" preference means nothing is cached, so no notice appears. Versions
     * are compared part by part as numbers (Apk.isNewer): "2.0.88" and "2.1" are newer than
     * "2.0.87". Only JSON syntax errors are caught.
     */
    private void initUpdateVersion() {
        final String versionCurrent = "2.0.87";
        String serverUpdate = Preferences.getStringPreference( getContext(), Utils.SERVER_SETTING, "");

        if (!serverUpdate.isEmpty()) {
            Gson gson = new Gson();
            Type type = new TypeToken<Apk>(){}.getType();
            try {
                Apk apk = gson.fromJson( serverUpdate, type );

                String serverUpdateVersion = apk.version;

                if (Apk.isNewer(serverUpdateVersion, versionCurrent)) {
                    txtUpdateVersion.setText("Disponible: " + apk.version);
                    txtUpdateVersion.setVisibility(View.VISIBLE);
                }
            } catch (JsonSyntaxException e) {
                Utils.Logger(AppSettingBottomSheet.class.getName(), "initUpdateVersion: " + e.toString());
            }
        }
    }

    private void init() {
        // Shows false when the preference was never stored.
        switchRequestByNauta.setChecked(Preferences.getBooleanPreference(getContext(), Utils.REQUEST_BY_NAUTA, false));
        // first fills the mail field and second fills the password field.
        Pair<String, String> nauta = Utils.getNauta(getContext());
        edtEmailNauta.setText(nauta.first);
        edtPasswordNauta.setText(nauta.second);
    }

    /**
     * Stores the request mode and the Nauta account, refreshes the server's key that the mail
     * requests are sealed with, then tells the listener, if one was added, and closes the sheet.
     */
    private View.OnClickListener onClickSaveNautaListener = v -> {
        Preferences.saveBooleanPreference(getContext(), Utils.REQUEST_BY_NAUTA, switchRequestByNauta.isChecked());
        Utils.setNauta(getContext(), edtEmailNauta.getText().toString(), edtPasswordNauta.getText().toString());
        // Only asks for the service to start; the service runs on its own while execute and
        // dismiss follow at once.
        OnGetCredentialService(v);
        if (iNautaMode != null) {
            iNautaMode.execute();
        }
        dismiss();
    };

    /**
     * Dismisses the fragment once a behavior it is attached to reports STATE_HIDDEN; sliding is
     * ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetCallback
            = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                AppSettingBottomSheet.this.dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
    };

    /**
     * Starts the service through the host activity, so the fragment must still be attached when
     * save is tapped.
     */
    private void OnGetCredentialService( View view ) {
        final Intent i = new Intent(view.getContext(), PKService.class);
        getActivity().startService(i);
    }

}
