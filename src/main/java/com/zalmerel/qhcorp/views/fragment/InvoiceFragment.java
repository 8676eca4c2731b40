/*
 * Shows the receipt for a finished payment: amount, tip, rounded total and invoice id, all read
 * from the argument bundle. It offers three actions: finish, print on the device printer, or email
 * the invoice to an address the user types. Printing queues text, the optional signature bitmap
 * and more text on the printer service, then submits the queue with a listener that reports the
 * outcome by toast. The merchant's address and phone come from userInfo, which is first read from
 * the session and later replaced if the user-info service answers with parsable JSON. The finish
 * listener must be set with onFinish before Done is tapped.
 */
package com.zalmerel.qhcorp.views.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obtatec.cloudpos.aidl.printer.AidlPrinter;
import com.obtatec.cloudpos.aidl.printer.AidlPrinterListener;
import com.obtatec.cloudpos.aidl.printer.PrintItemObj;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.api.INextCallback;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.model.entities.User;
import com.zalmerel.qhcorp.views.activity.DeviceServiceManager;
import com.zalmerel.qhcorp.views.activity.LoginActivity;
import com.zalmerel.qhcorp.views.common.Utils;

import java.util.ArrayList;
import java.util.Objects;

public class InvoiceFragment extends BaseFragment {

    public final static String TAG = "InvoiceFragment";
    private Bundle mBundle = null;

    TextView amount, tips, totalAmount, invoiceId;
    Button finish, print, send;
    TextInputEditText invoiceEmail;

    private INextCallback finishCallback;

    IControllerManager controllerManager;
    private IApplicationController applicationController;
    /**
     * Taken from DeviceServiceManager in init; every call on it can throw RemoteException.
     */
    private AidlPrinter printerDev = null;
    /**
     * Set by the host through setSignatureBitmap; while it is null, no signature image is printed.
     */
    private Bitmap signatureBitmap;
    private User userInfo;

    /**
     * The printer service may call back on a binder thread, so the toasts are posted with
     * runOnUiThread. requireNonNull throws if the fragment has no activity by then.
     */
    AidlPrinterListener mListen = new AidlPrinterListener.Stub() {

        @Override
        public void onPrintFinish() throws RemoteException {
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> Toast.makeText(getContext(), "Finish Printing!", Toast.LENGTH_LONG).show());
        }

        @Override
        public void onError(int errorCode) throws RemoteException {
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> Toast.makeText(getContext(), "Error code" + errorCode, Toast.LENGTH_LONG).show());
        }
    };

    public static InvoiceFragment newInstance(Bundle args) {
        InvoiceFragment fragment = new InvoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initArguments(Bundle args) {
        mBundle = args;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initArguments(getArguments());
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_print_invoice, null, false);
        init(rootView);
        return rootView;
    }

    private void init(View rootView) {
        controllerManager = ControllerManager.Instance();
        applicationController = controllerManager.getApplicationController(getContext());
        printerDev = DeviceServiceManager.getInstance().getPrintManager();

        amount = rootView.findViewById(R.id.invoice_amount);
        tips = rootView.findViewById(R.id.invoice_tip);
        totalAmount = rootView.findViewById(R.id.invoice_total_amount);
        invoiceId = rootView.findViewById(R.id.invoice_id);
        finish = rootView.findViewById(R.id.invoice_done_button);
        print = rootView.findViewById(R.id.invoice_print_button);
        send = rootView.findViewById(R.id.invoice_send_button);
        invoiceEmail = rootView.findViewById(R.id.invoice_email);

        // Each value is formatted and prefixed with "$"; a missing key shows as the format of 0.
        String txAmount = "$" + Utils.getFormatDouble(mBundle.getDouble("amount"));
        amount.setText(txAmount);

        String txTips = "$" + Utils.getFormatDouble(mBundle.getDouble("tip"));
        tips.setText(txTips);

        // The total is computed by getTotalAmount, which rounds amount plus tip to cents.
        String txTotalAmount = "$" +
                Utils.getFormatDouble(getTotalAmount(mBundle.getDouble("tip"), mBundle.getDouble("amount")));
        totalAmount.setText(txTotalAmount);

        invoiceId.setText(mBundle.getString("invoiceId"));

        // finishCallback must already be set through onFinish.
        finish.setOnClickListener(view -> finishCallback.Next());

        // The toast shows before the printer calls start, so the user sees feedback even when
        // printing fails.
        print.setOnClickListener(view -> {
            Toast.makeText(getContext(), getText(R.string.printing), Toast.LENGTH_LONG).show();
            printInvoice();
        });

        send.setOnClickListener(view -> sendInvoiceEmail());

        // printInvoice reads userInfo: the session's user stored at login until this asynchronous
        // call answers, or if it fails.
        userInfo = applicationController.getUserInfo(Utils.getSession(getContext()));
        getUserInfo();
    }

    /**
     * Only an address that passes isValidEmail is sent, together with the bundle's "uuid". Success
     * or failure is reported by toast; an invalid address puts an error on the field and focuses
     * it.
     */
    private void sendInvoiceEmail() {
        if (isValidEmail(invoiceEmail.getText())) {

            Toast.makeText(getContext(), getText(R.string.sending), Toast.LENGTH_LONG).show();

            applicationController.sendInvoiceEmail((success, result, statusCode) -> {

                if (success) {
                    Toast.makeText(getContext(), getText(R.string.send_to_email), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), getText(R.string.error_sending_mail), Toast.LENGTH_LONG).show();
                }

            }, mBundle.getString("uuid"), invoiceEmail.getText().toString());
        } else {
            invoiceEmail.setError(getString(R.string.invalid_email));
            invoiceEmail.requestFocus();
        }
    }

    /**
     * Null and empty text are rejected before the Android email pattern is checked.
     */
    private boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        if (target.toString().isEmpty()) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * The receipt prints in this order: header with merchant company, address, phone and invoice
     * id; a separator; amount and tip; a separator; total and masked card; the optional signature
     * image; then date, thanks and trailing blank lines. userInfo must not be null, and the card
     * text must be at least four characters long. The amount and total lines reuse the text
     * already shown on screen.
     */
    private void printInvoice() {

        try {

            printerDev.addRuiText(new ArrayList<PrintItemObj>() {
                {
                    add(new PrintItemObj(mBundle.getString("merchantCompany"), 8, true, PrintItemObj.ALIGN.CENTER));
                    add(new PrintItemObj(userInfo.getAddress(), 8, false));
                    add(new PrintItemObj(userInfo.getPhone_number(), 8, false));
                    add(new PrintItemObj(getString(R.string.invoice_id) + ": " + invoiceId.getText(), 8, true));
                    add(new PrintItemObj("--------------------------------", 2));
                    add(new PrintItemObj(getString(R.string.amount) + ": " + amount.getText()));
                    add(new PrintItemObj(getString(R.string.tips) + ": " + tips.getText()));
                    add(new PrintItemObj("--------------------------------", 2));
                    add(new PrintItemObj(getString(R.string.total_amount) + ": " + totalAmount.getText()));
                    String card = mBundle.getString("card");
                    // Only the last four characters of the card appear, e.g. "xxxx 1234".
                    add(new PrintItemObj(getString(R.string.card_number) + ": xxxx " + Objects.requireNonNull(card).substring(card.length() - 4)));
                }
            });

            if (signatureBitmap != null) {
                printerDev.addRuiImage(signatureBitmap, 0);
            }

            printerDev.addRuiText(new ArrayList<PrintItemObj>() {
                {
                    add(new PrintItemObj(getString(R.string.date) + ": " +  mBundle.getString("paymentDate")));
                    add(new PrintItemObj(getString(R.string.thanks), 8,false,PrintItemObj.ALIGN.CENTER));
                    add(new PrintItemObj("\n\n"));
                }
            });

            // Nothing reaches the printer until this call submits the queued items; mListen
            // reports the outcome.
            printerDev.printRuiQueue(mListen);

        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getText(R.string.print_error), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Adds tip to the amount and rounds half up to cents: 20.00 plus 3.456 gives 23.456, then
     * 2345.6, which rounds to 2346 cents and returns 23.46.
     */
    private double getTotalAmount(double tip, double payAmount) {
        double total = payAmount + tip;
        long cents = Math.round(total * 100);
        return cents / 100.000;
    }

    /**
     * The bundle is returned unchanged; this step adds nothing to it.
     */
    @Override
    public Bundle onClick() {
        return mBundle;
    }

    public void onFinish(INextCallback listener) {
        finishCallback = listener;
    }

    /**
     * Must be called before Print is tapped for the signature to appear on the receipt.
     */
    public void setSignatureBitmap(Bitmap signatureBitmap) {
        this.signatureBitmap = signatureBitmap;
    }

    /**
     * On success, the first element of result is parsed as a User and replaces the session copy.
     * If the call fails or the JSON is malformed, the session copy stays; a parse error is logged
     * under LoginActivity's class name.
     */
    private void getUserInfo(){
        applicationController.getUserInfoService((success, result, statusCode) -> {
            if (success) {
                try {
                    Gson gson = new Gson();
                    userInfo = gson.fromJson(result.get(0), User.class);
                } catch (JsonSyntaxException e) {
                    Utils.Logger(LoginActivity.class.getName(), "Error User Info: "+e.toString());
                }
            }
        });
    }
}
