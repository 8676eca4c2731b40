/*
 * Takes an e-mail address, checks it locally and asks the application controller to send a
 * password recovery. While the request is in flight the sheet is non-cancelable and the button
 * animates. Every failure path, including the local checks, makes the sheet cancelable again and
 * restores the button, while success dismisses the sheet and shows a notice.
 */
package com.zalmerel.qhcorp.views.widget;

import android.app.Dialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.google.gson.Gson;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.model.domain.RecoverPassword;

public class RecoverPasswordBottomSheet extends BottomSheetDialogFragment {

    public static final String TAG = "RecoverPasswordBottomSheet";

    IControllerManager controllerManager;
    IApplicationController applicationController;

    CircularProgressButton btnRecoverPassword;

    private EditText email;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        controllerManager = ControllerManager.Instance();
        applicationController = controllerManager.getApplicationController( getContext() );
        View view = View.inflate( getContext(), R.layout.layout_recover_password, null);
        email = view.findViewById(R.id.email);

        btnRecoverPassword = view.findViewById(R.id.btnRecoverPassword);
        btnRecoverPassword.setOnClickListener(onClickListener);

        dialog.setContentView(view);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onRecoverPassword();
        }
    };

    private void onRecoverPassword() {
        // Made non-cancelable up front so back presses and outside taps cannot close the sheet in
        // the middle of a request; each early return below undoes it.
        setCancelable(false);
        if (email.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.required_field), Toast.LENGTH_LONG).show();
            setCancelable(true);
            return;
        }

        // Uses the platform EMAIL_ADDRESS pattern, and matches() requires the whole string to fit
        // it.
        if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
            Toast.makeText(getContext(), getString(R.string.error_invalid_email), Toast.LENGTH_LONG).show();
            setCancelable(true);
            return;
        }

        // Turns the button into a spinner; the failure paths stop it and revert it to a labelled
        // button.
        btnRecoverPassword.startAnimation();

        // On success the first string of the result is parsed as a RecoverPassword object, and the
        // request counts as done only when its response reads "ok" in any letter case.
        applicationController.recoverPasswordService(( status, data, statusCode) -> {
            if (status) {
                final Gson gson = new Gson();
                final RecoverPassword recoverPassword = gson.fromJson(data.get(0), RecoverPassword.class);
                if (recoverPassword.response.toLowerCase().equals("ok")) {
                    btnRecoverPassword.stopAnimation();
                    dismiss();
                    Toast.makeText(getContext(), getString(R.string.notification_email), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.email_no_match_error), Toast.LENGTH_LONG).show();
                    setCancelable(true);
                    btnRecoverPassword.stopAnimation();
                    // The revert callback puts the recover_password label back on the button once
                    // the shape is restored.
                    btnRecoverPassword.revertAnimation(() -> btnRecoverPassword.setText(getString(R.string.recover_password)));
                }
            } else {
                // When status is false the first string is shown as the message as it stands, so
                // the controller must place readable text there.
                Toast.makeText(getContext(), data.get(0), Toast.LENGTH_LONG).show();
                setCancelable(true);
                btnRecoverPassword.stopAnimation();
                btnRecoverPassword.revertAnimation(() -> btnRecoverPassword.setText(getString(R.string.recover_password)));
            }
        }, email.getText().toString());
    }
}
