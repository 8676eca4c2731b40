/*
 * Runs a two-step payment: PaymentFragment collects the data and ConfirmPaymentFragment confirms
 * it, and a single pay button whose label and action follow the current fragment drives both
 * steps. The data the first step returns is kept in bundle; going back hands it to the first
 * fragment again, and pay() builds a Pay from it. The payment goes either by mail through
 * QHCorpApplication.sendEmail or by makePaymentService, chosen by the REQUEST_BY_NAUTA preference.
 * While a payment is in flight, the processing flag blocks up-navigation.
 */
package com.zalmerel.qhcorp.views.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.google.gson.Gson;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.api.IFragmentCallback;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.controller.impl.QHCorpApplication;
import com.zalmerel.qhcorp.model.domain.Pay;
import com.zalmerel.qhcorp.views.common.Preferences;
import com.zalmerel.qhcorp.views.common.Utils;
import com.zalmerel.qhcorp.views.fragment.ConfirmPaymentFragment;
import com.zalmerel.qhcorp.views.fragment.PaymentFragment;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity {

    IControllerManager controllerManager;
    private IApplicationController applicationController;

    private Toolbar toolbar;
    CircularProgressButton pay;
    /**
     * The fragment on screen; the click listener and onSupportNavigateUp branch on its type.
     */
    IFragmentCallback fragment = null;
    /**
     * Last non-null result of fragment.onClick; null until the first step returns data.
     */
    Bundle bundle = null;
    Toast toast;
    /**
     * Set to true when the payment starts and back to false when its callback arrives.
     */
    boolean processing = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        controllerManager = ControllerManager.Instance();
        applicationController = controllerManager.getApplicationController(getBaseContext());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.payment));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        pay = (CircularProgressButton) findViewById(R.id.pay_button);
        pay.setOnClickListener(payOnclickListener);

        createFragment("PaymentFragment", new Bundle());

    }

    /**
     * For PaymentFragment the aBundle argument is not used: the fragment gets the bundle field,
     * which is null on first creation and holds the entered data when coming back from
     * confirmation.
     */
    public void createFragment(final String aTag, final Bundle aBundle) {
        if (aTag.equals("PaymentFragment")) {
            fragment = PaymentFragment.newIntance(bundle);
            pay.setText(getString(R.string.pay));
        } else if (aTag.equals("ConfirmPaymentFragment")) {
            fragment = ConfirmPaymentFragment.newInstance(aBundle);
            // makePaymentService sends no signature; the fragment only needs a callback to call.
            ((ConfirmPaymentFragment) fragment).onSignatureFinish(bitmap -> { });
            pay.setText(getString(R.string.confirm_pay));
        }
        // Lets the new fragment call back into this activity.
        fragment.setFragmentCallback(this);
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Left-side animations mark the step back to data entry; right-side ones mark the move
        // forward to confirmation.
        if (aTag.equals("PaymentFragment")) {
            fragmentTransaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.right_in, R.anim.right_out);
        }
        fragmentTransaction.replace(R.id.fragment_content, (Fragment) fragment);
        fragmentTransaction.commit();
    }

    /**
     * In each step a null result from fragment.onClick leaves the screen as it is. A non-null
     * result in the first step opens confirmation; in the second it marks the payment as
     * processing, starts the button animation and calls pay().
     */
    View.OnClickListener payOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (fragment instanceof PaymentFragment) {
                bundle = fragment.onClick();
                if (bundle != null) {
                    createFragment("ConfirmPaymentFragment", bundle);
                }
            } else if (fragment instanceof  ConfirmPaymentFragment) {
                bundle = fragment.onClick();
                if(bundle != null) {
                    processing = true;
                    pay.startAnimation();
                    pay();
                }
            }
        }
    };

    /**
     * Ignored while a payment is in flight. From confirmation it returns to the first step with
     * the saved bundle; from the first step it closes the screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (processing) return false;
        if (fragment instanceof ConfirmPaymentFragment){
            createFragment("PaymentFragment", bundle);
        } else {
            finish();
            return true;
        }
        return false;
    }


    /**
     * The amount is stored as a double and turned into text: 12.5 becomes "12.5" and 10 becomes
     * "10.0". Notes and user_to_pay are set only when present and non-empty, and each call gets a
     * new uuid.
     */
    public void pay() {
        final Pay pMakePayment = new Pay();
        pMakePayment.amount = String.valueOf(bundle.getDouble("amount"));
        pMakePayment.currency = bundle.getString("currency");
        pMakePayment.name = bundle.getString("name");
        pMakePayment.card = bundle.getString("card");
        pMakePayment.card_type = bundle.getString("card_type");
        pMakePayment.expiration = bundle.getString("expiration");
        pMakePayment.security = bundle.getString("security");

        if (bundle.getString("notes") != null && !bundle.getString("notes").isEmpty()) {
            pMakePayment.notes = bundle.getString("notes");
        }

        if (bundle.getString("user_to_pay") != null && !bundle.getString("user_to_pay").isEmpty()) {
            pMakePayment.user_to_pay = bundle.getString("user_to_pay");
        }

        pMakePayment.uuid = UUID.randomUUID().toString();

        startMakePayment(pMakePayment);
    }


    private void startMakePayment(final Pay aPay) {
        if (Preferences.getBooleanPreference(this, Utils.REQUEST_BY_NAUTA, false)) {
            OnPaymentEmail(aPay);
        } else {
            OnPaymentService(aPay);
        }
    }

    /**
     * The Pay goes by Nauta mail as makePaymentService would post it. The callback brings the
     * message to show (sent, or the account or mail error), and the screen closes as after a
     * payment made; the server's reply comes later as a notification.
     */
    private void OnPaymentEmail(final Pay aPay) {
        // The Pay is turned into JSON by Gson and wrapped in a JSONObject for sendEmail; if that
        // fails, the error is only logged.
        try {
            ((QHCorpApplication) getApplication()).sendEmail(new JSONObject(new Gson().toJson(aPay)), (success, result, statusCode) -> {
                pay.stopAnimation();
                processing = false;
                Toast.makeText(this, result.get(0), Toast.LENGTH_LONG).show();
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            });
        } catch (JSONException e) {
            Utils.Logger(PaymentActivity.class.getName(), "OnPaymentEmail: JsonError " + e.toString());
        }
    }


    private void OnPaymentService(final Pay aPay) {
        // After a 500 ms delay the connection timeout is raised to 120000 for this call, and it is
        // set to 20000 once the reply arrives, before the outcome is checked.
        new Handler().postDelayed(() -> {
            controllerManager.getConnectionController().setTimeOut(120000);
            applicationController.makePaymentService((success, result, statusCode) -> {
                pay.stopAnimation();
                processing = false;
                controllerManager.getConnectionController().setTimeOut(20000);
                if (success) {
                    Toast.makeText(this, getString(R.string.payment_was_made), Toast.LENGTH_LONG).show();
                    finish();
                    overridePendingTransition(R.anim.right_in, R.anim.right_out);
                } else {
                    // A 403 means the session expired. NEW_TASK together with CLEAR_TASK opens
                    // login on a cleared task, so none of the earlier screens stay on the back
                    // stack. Any other failure shows the first result string and closes the
                    // screen.
                    if (statusCode == 403) {
                        Toast.makeText(this, "Su sesión ha expirado.",
                                Toast.LENGTH_LONG).show();
                        Intent ii = new Intent(this, LoginActivity.class);
                        ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(ii);
                        finish();
                    } else {
                        Utils.showToast(getBaseContext(), toast, result.get(0));
                        finish();
                        overridePendingTransition(R.anim.right_in, R.anim.right_out);
                    }
                }
            }, aPay);
        }, 500);
    }
}
