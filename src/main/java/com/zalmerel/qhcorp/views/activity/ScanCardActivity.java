/*
 * Runs a card payment as a chain of screen steps: amount, tip, card scan, confirm and sign, then
 * invoice. The field `fragment` holds the current step and `bundle` carries the gathered data. The
 * shared button calls onActionButtonPressed, which takes the step's bundle and lets
 * goToNextFragment swap in the next step, while back/up walks the chain in reverse. On the confirm
 * step, pay() builds a Pay from the bundle and OnPaymentService submits it, renewing the token on
 * a 403. checkPaymentStatus then looks the payment up by uuid and, on "Charged", moves to the
 * invoice.
 */
package com.zalmerel.qhcorp.views.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.obtatec.cloudpos.aidl.iccard.AidlICCard;
import com.obtatec.cloudpos.aidl.magcard.AidlMagCard;
import com.obtatec.cloudpos.aidl.rfcard.AidlRFCard;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.api.IFragmentCallback;
import com.zalmerel.qhcorp.controller.api.INextCallback;
import com.zalmerel.qhcorp.controller.api.ISignatureFinish;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.model.domain.Pay;
import com.zalmerel.qhcorp.views.common.Utils;
import com.zalmerel.qhcorp.views.fragment.AmountFragment;
import com.zalmerel.qhcorp.views.fragment.ConfirmPaymentFragment;
import com.zalmerel.qhcorp.views.fragment.InvoiceFragment;
import com.zalmerel.qhcorp.views.fragment.ScanCardFragment;
import com.zalmerel.qhcorp.views.fragment.TipsFragment;

import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanCardActivity extends AppCompatActivity implements INextCallback, ISignatureFinish {

    /**
     * The current step. createFragment replaces it, and every navigation decision tests its
     * concrete type.
     */
    IFragmentCallback fragment = null;
    IControllerManager controllerManager;
    private IApplicationController applicationController;
    /**
     * Data gathered so far, returned by a step's onClick and handed to the next step; pay() reads
     * it and checkPaymentStatus adds the invoice fields.
     */
    Bundle bundle = null;
    /**
     * When true, pay() keeps the previous uuid, so a resent charge carries the same identifier. It
     * is set when the status lookup fails or can't be parsed, and cleared on "Charged" or "Error".
     */
    boolean retry = false;
    /**
     * One Pay object serves every attempt; pay() overwrites its fields each time.
     */
    Pay payment = new Pay();
    /**
     * Once true, the confirm step's button advances instead of charging again.
     */
    boolean paymentSuccessful;
    /**
     * Set when a charge starts and cleared when the status reply or a login error arrives; while
     * true, back/up navigation is refused.
     */
    boolean processing;
    private Toolbar toolbar;
    private AidlMagCard magCardDev = null;
    private AidlICCard icCard = null;
    private AidlRFCard rfCard = null;
    private boolean isSwipeCard = false;
    ScanCardActivity thisActivity = this;
    CircularProgressButton pay;
    Toast toast;
    /**
     * Filled by saveSignatureBitmap, sent with the charge and given to the invoice step; it stays
     * null if nothing was saved.
     */
    private Bitmap signatureBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_card);
        /*get controllers*/
        controllerManager = ControllerManager.Instance();
        applicationController = controllerManager.getApplicationController(getBaseContext());

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.pos_payment));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        pay = findViewById(R.id.scan_card_button);

        pay.setOnClickListener(scanOnclickListener);

        // `pay` must already be assigned here, because createFragment sets its text and
        // visibility.
        createFragment("AmountFragment", new Bundle(), false);

        // The readers are only used later, when the scan step is built. Only a missing magnetic
        // reader shows a toast; null IC or RF readers are passed on as they are.
        magCardDev = DeviceServiceManager.getInstance().getMagCardReader();
        icCard = DeviceServiceManager.getInstance().getICCardReader();
        rfCard = DeviceServiceManager.getInstance().getRfCardReader();

        if (magCardDev == null) {
            Toast.makeText(getBaseContext(), getString(R.string.magcard_not_detected), Toast.LENGTH_LONG).show();
        }
    }

    View.OnClickListener scanOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onActionButtonPressed();
        }
    };

    /**
     * Builds the step named by aTag, wires its callbacks, sets the title and the shared button,
     * then swaps it into fragment_content. backPressed picks the right-sliding animations used for
     * going back, otherwise the left-sliding ones.
     */
    public void createFragment(String aTag, Bundle aBundle, boolean backPressed) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        switch (aTag) {
            case "TipsFragment":
                fragment = TipsFragment.newInstance(aBundle);
                Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.select_tip));
                ((TipsFragment) fragment).onKeyboardNextPressed(object -> {
                    onActionButtonPressed();
                });
                pay.setText(getString(R.string.next));
                pay.setVisibility(View.VISIBLE);
                break;

            case "AmountFragment":
                fragment = AmountFragment.newInstance(aBundle);
                Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.insert_amount));
                ((AmountFragment) fragment).onKeyboardNextPressed(object -> {
                    onActionButtonPressed();
                });
                pay.setText(getString(R.string.next));
                pay.setVisibility(View.VISIBLE);
                break;

            case "ScanCardFragment":
                // The scan step gets the three readers from onCreate, and the activity is
                // registered as its finish listener; Next() then advances.
                fragment = ScanCardFragment.newInstance(aBundle, magCardDev, icCard, rfCard);
                ((ScanCardFragment) fragment).onScanFinish(thisActivity);
                Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.scan_card));
                // The button is hidden during scanning, so progress comes only from the step's
                // callback.
                pay.setVisibility(View.INVISIBLE);
                pay.setText(getString(R.string.pos_payment));
                break;

            case "InvoiceFragment":
                fragment = InvoiceFragment.newInstance(aBundle);
                ((InvoiceFragment) fragment).onFinish(thisActivity);
                ((InvoiceFragment) fragment).setSignatureBitmap(signatureBitmap);
                Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.print_invoice));
                pay.setVisibility(View.INVISIBLE);

                break;

            case "ConfirmPaymentFragment":
                fragment = ConfirmPaymentFragment.newInstance(aBundle);
                ((ConfirmPaymentFragment) fragment).onSignatureFinish(thisActivity);
                Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.sign_and_pay));
                pay.setText(getString(R.string.mc_confirm_pay));
                pay.setVisibility(View.VISIBLE);
                break;
        }

        // Each new step gets this activity as its fragment callback after it is built.
        fragment.setFragmentCallback(this);

        if (backPressed) {
            transaction.setCustomAnimations(R.anim.right_in, R.anim.right_out);
        } else {
            transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
        }

        transaction.replace(R.id.fragment_content, (Fragment) fragment);
        transaction.commit();
    }

    /**
     * Outside the confirm step, a null bundle from onClick means the step's input was not
     * accepted, and nothing happens. On confirm before success, a press clears the error text,
     * marks processing, starts the spinner and charges.
     */
    private void onActionButtonPressed() {
        if (fragment instanceof ConfirmPaymentFragment) {
            if (paymentSuccessful) {
                bundle = fragment.onClick();
                if (bundle == null) return;
                goToNextFragment();
            } else {
                ((ConfirmPaymentFragment) fragment).setTransactionError("");
                processing = true;
                pay.startAnimation();
                pay();
            }
        } else {
            bundle = fragment.onClick();
            if (bundle == null) return;
            goToNextFragment();
        }
    }

    /**
     * Forward order is amount → tips → scan → confirm → invoice, and past the invoice the activity
     * closes. Each step receives the current bundle.
     */
    private void goToNextFragment() {
        if (fragment instanceof AmountFragment) {
            createFragment("TipsFragment", bundle, false);
        } else if (fragment instanceof TipsFragment) {
            createFragment("ScanCardFragment", bundle, false);
        } else if (fragment instanceof ScanCardFragment) {
            createFragment("ConfirmPaymentFragment", bundle, false);
        } else if (fragment instanceof ConfirmPaymentFragment) {
            createFragment("InvoiceFragment", bundle, false);
        } else if (fragment instanceof InvoiceFragment) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back key behaves exactly like the toolbar up arrow.
        onSupportNavigateUp();
    }

    @Override
    public boolean onSupportNavigateUp() {

        /*CANCEL SERVICE*/
        try {
            // A running magnetic-card search is stopped on every back press, even when navigation
            // is then refused.
            if (magCardDev != null) {
                magCardDev.stopSearch();
            }
        } catch (RemoteException e) {
            Log.e("Magcard", e.toString());
        }

        if (processing)
            return false;

        if (fragment instanceof ConfirmPaymentFragment) {
            pay.revertAnimation();
            // Going back from confirm resets the spinner and returns to scanning, keeping the
            // earlier data in the bundle.
            createFragment("ScanCardFragment", bundle, true);
            return false;
        }

        if (fragment instanceof ScanCardFragment) {
            createFragment("TipsFragment", bundle, true);
            return false;
        }

        if (fragment instanceof TipsFragment) {
            createFragment("AmountFragment", bundle, true);
            return false;
        }

        // Once on the invoice, back only shows a toast.
        if (fragment instanceof InvoiceFragment) {
            Toast.makeText(getBaseContext(), getString(R.string.no_way_back), Toast.LENGTH_LONG).show();
            return false;
        } else {
            // From the amount step, back closes the activity and hides the keyboard.
            finish();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            Objects.requireNonNull(imm).hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }

        return true;
    }

    public void pay() {
        // The charged amount is amount plus tip as a double string; for example, 10.5 and 1.5 give
        // "12.0". A missing key reads as 0.0.
        payment.amount = String.valueOf(bundle.getDouble("amount") + bundle.getDouble("tip"));
        payment.currency = bundle.getString("currency");
        payment.name = bundle.getString("name");
        payment.card = bundle.getString("card");
        payment.card_type = bundle.getString("card_type");
        payment.expiration = bundle.getString("expiration");
        payment.security = bundle.getString("security");
        payment.tips = String.valueOf(bundle.getDouble("tip"));

        // Notes and user_to_pay are only written when non-empty, so values from an earlier attempt
        // stay in the reused Pay.
        if (bundle.getString("notes") != null && !bundle.getString("notes").isEmpty()) {
            payment.notes = bundle.getString("notes");
        }

        if (bundle.getString("user_to_pay") != null && !bundle.getString("user_to_pay").isEmpty()) {
            payment.user_to_pay = bundle.getString("user_to_pay");
        }

        // A fresh uuid is made for each new charge; a retry keeps the last one, so the status
        // lookup targets the same payment.
        if (!retry)
            payment.uuid = UUID.randomUUID().toString();

        startMakePayment(payment);
    }

    private void startMakePayment(Pay payment) {
        /*SERVICE V2*/
        OnPaymentService(payment);
    }

    private void OnPaymentService(Pay payment) {
        // Runs 500 ms later. The timeout is raised to 120000 ms for the charge, and
        // checkPaymentStatus sets it back to 20000 when the status reply arrives.
        new Handler().postDelayed(() -> {
            controllerManager.getConnectionController().setTimeOut(120000);
            applicationController.makePaymentServiceV2((success, result, statusCode) -> {
                if (!success) {
                    // A 403 renews the token and resends the same Pay. Any other failure, like a
                    // success, looks up the status by uuid after 5000 ms, so the lookup decides
                    // the result.
                    if (statusCode == 403) {
                        renewUserToken(payment);
                    } else {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkPaymentStatus(payment.uuid); // Llamada con el uuid que se envio al server al hacer el cobro
                            }
                        }, 5000);
                    }
                } else {


                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkPaymentStatus(payment.uuid); // Llamada con el uuid que se envio al server al hacer el cobro
                        }
                    }, 5000);
                }
            }, payment, signatureBitmap);
        }, 500);
    }

    /**
     * Logs in again with the stored credentials. "Invalid Credentials" clears the task and opens
     * LoginActivity, and other errors show the message and stop processing. On success it stores
     * access_token and token_type, then resends through OnPaymentService; an unparsable reply is
     * shown on the confirm step.
     */
    private void renewUserToken(Pay payment) {
        Pair<String, String> credentials = Utils.getCredentials(getBaseContext());
        applicationController.loginService((success, result, statusCode) -> {
            if (!success) {
                if (result.get(0).equals("Invalid Credentials")) {
                    Toast.makeText(this, getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), result.get(0), Toast.LENGTH_LONG).show();
                    processing = false;
                    pay.revertAnimation();
                }
            } else {
                try {
                    JSONObject jsonResult = new JSONObject(result.get(0));
                    Utils.setToken(getBaseContext(), jsonResult.getString("access_token"));
                    Utils.setTokenType(getBaseContext(), jsonResult.getString("token_type"));
                    /*TOKEN UPDATE THE END*/
                    OnPaymentService(payment);
                } catch (JSONException e) {
                    ((ConfirmPaymentFragment) fragment).setTransactionError(result.get(0));
                    processing = false;
                    pay.revertAnimation();
                }
            }
        }, credentials.first, credentials.second);
    }

    /**
     * Looks up the payment by uuid and clears processing whatever the outcome. "Charged" adds
     * uuid, invoiceId, paymentDate and merchantCompany to the bundle and advances. "Error" shows a
     * decline and leaves retry false, so the next press uses a new uuid.
     */
    final void checkPaymentStatus(final String uuid) {
        applicationController.getPaymentByUUUID((success, result, statusCode) -> {
            controllerManager.getConnectionController().setTimeOut(20000);
            processing = false;

            if (success) {
                try {
                    JSONObject mainObject = new JSONObject(result.get(0));

                    String resultStatus = mainObject.getString("status");

                    // The cast to ConfirmPaymentFragment in the branches below assumes this reply
                    // arrives while the confirm step is current.
                    if (resultStatus.equals("Charged")) {
                        Utils.resetDates = true;

                        paymentSuccessful = true;
                        retry = false;

                        int invoiceId = mainObject.getInt("id");

                        bundle.putString("uuid", mainObject.getString("uuid"));
                        bundle.putString("invoiceId", String.valueOf(invoiceId));
                        bundle.putString("paymentDate", mainObject.getString("date"));
                        bundle.putString("merchantCompany", mainObject.getString("merchant_company"));

                        pay.revertAnimation();

                        goToNextFragment();
                    }

                    if (resultStatus.equals("Error")) {
                        retry = false;
                        ((ConfirmPaymentFragment) fragment).setTransactionError(getString(R.string.transaction_declined));
                        pay.revertAnimation();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ((ConfirmPaymentFragment) fragment).setTransactionError(getString(R.string.response_error));
                    // The next press resends with the same uuid, and the button is relabelled
                    // retry once its animation ends.
                    retry = true;
                    pay.revertAnimation(() -> {
                        pay.setText(getString(R.string.retry));
                    });
                }

            } else {
                ((ConfirmPaymentFragment) fragment).setTransactionError(result.get(0));

                // A failed lookup shows the server's first result string and also enables a
                // same-uuid retry.
                retry = true;
                pay.revertAnimation(() -> {
                    pay.setText(getString(R.string.retry));
                });
            }
        }, uuid);
    }

    /**
     * Lets a step advance the chain without the shared button.
     */
    @Override
    public void Next() {
        goToNextFragment();
    }

    @Override
    public void saveSignatureBitmap(Bitmap bitmap) {
        this.signatureBitmap = bitmap;
    }
}
