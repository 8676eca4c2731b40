/*
 * Shows a summary of a pending card payment taken from the argument bundle and captures the
 * customer's signature. The summary covers card type with the last four digits, expiration, name
 * on card, and amount plus tip. Each field falls back to "-" when its key is missing. Finishing a
 * signature sends the pad's bitmap, and clearing the pad sends null, to the listener set with
 * onSignatureFinish; that listener must be registered before the pad is used. onClick returns the
 * argument bundle unchanged. setTransactionError writes into a view found in init, so it works
 * only after onCreateView.
 */
package com.zalmerel.qhcorp.views.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.api.ISignatureFinish;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.views.common.Utils;

import java.util.Objects;

public class ConfirmPaymentFragment extends BaseFragment {

    public final static String TAG = "ConfirmPaymentFragment";

    private Bundle mBundle = null;

    IControllerManager controllerManager;
    private IApplicationController applicationController;
    private TextView txtCardType, txtExpiration, txtNameOnCard, txtAmount, txtErrorDetails, txtSignHint;
    private ImageView iconCardType;
    SignaturePad signaturePad;
    /**
     * True from onSigned until onClear; it decides whether tapping the hint clears the pad.
     */
    private boolean signatureCompleted;
    private ISignatureFinish signatureFinishCallback;

    public static ConfirmPaymentFragment newInstance(Bundle args) {
        ConfirmPaymentFragment fragment = new ConfirmPaymentFragment();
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
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_confirm_payment, null, false);
        init(rootView);
        return rootView;
    }

    private void init(View rootView) {
        controllerManager = ControllerManager.Instance();
        applicationController = controllerManager.getApplicationController(getContext());

        txtCardType = rootView.findViewById(R.id.txtCardType);
        iconCardType = rootView.findViewById(R.id.iconCardType);
        txtErrorDetails = rootView.findViewById(R.id.mc_error_details);
        txtSignHint = rootView.findViewById(R.id.hintSigning);

        // The card line is built only when both "card_type" and "card" are present, and the card
        // text must be at least four characters long, or substring throws. A card ending in 1234
        // shows as the type name, " - ", then "1234".
        if(mBundle.containsKey("card_type") && mBundle.containsKey("card")){

            String cardType = mBundle.getString("card_type");
            String card = mBundle.getString("card");
            String cardNumber = Objects.requireNonNull(card).substring(card.length() - 4);

            // Utils maps the type name to the icon resource shown beside it.
            iconCardType.setImageResource(Utils.getCardTypesByName(getContext(), cardType));

            String txtCard = cardType + " - " + cardNumber;

            txtCardType.setText(txtCard);
        }else{
            txtCardType.setText("-");
        }

        txtExpiration = rootView.findViewById(R.id.txtExpiration);
        if(mBundle.containsKey("expiration")){
            txtExpiration.setText(mBundle.getString("expiration"));
        }else{
            txtExpiration.setText("-");
        }

        txtNameOnCard = rootView.findViewById(R.id.txtNameOnCard);
        if(mBundle.containsKey("name")){
            txtNameOnCard.setText(mBundle.getString("name"));
        }else{
            txtNameOnCard.setText("-");
        }

        txtAmount = rootView.findViewById(R.id.txtAmount);
        if(mBundle.containsKey("amount")){

            // A missing "tip" reads as 0. The sum is rounded to cents: amount 20 plus tip 3.456
            // gives 23.456, then 2345.6, which rounds to 2346 and divides back to 23.46.
            double total = mBundle.getDouble("amount") + mBundle.getDouble("tip");
            double finalAmount = Math.round(total * 100);
            finalAmount = finalAmount/100.00;

            String txtTotal = "$" + Utils.getFormatDouble(finalAmount);
            txtAmount.setText(txtTotal);
        }else{
            txtAmount.setText("-");
        }

        signaturePad = rootView.findViewById(R.id.signature_pad);
        // The pad starts empty each time the view is built.
        signaturePad.clear();

        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                // The finished signature's bitmap goes to the listener, and the hint changes to
                // the clear prompt.
                signatureFinishCallback.saveSignatureBitmap(signaturePad.getSignatureBitmap());
                txtSignHint.setText(R.string.clear_pad);
                signatureCompleted = true;
            }

            @Override
            public void onClear() {
                txtSignHint.setText(R.string.sign_here);
                signatureCompleted = false;
                // Null tells the listener that no signature is held any more.
                signatureFinishCallback.saveSignatureBitmap(null);
            }
        });

        txtSignHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the hint clears the pad only after a signature is finished; before that
                // it does nothing.
                if(signatureCompleted){
                    signaturePad.clear();
                }
            }
        });

        // The view starts out unsigned, so a tap on the hint before signing has no effect.
        signatureCompleted = false;
    }

    @Override
    public Bundle onClick() {
        return mBundle;
    }

    public void onSignatureFinish(ISignatureFinish listener) {
        signatureFinishCallback = listener;
    }

    /**
     * txtErrorDetails is assigned in init; calling this before onCreateView has no view to write
     * to.
     */
    public void setTransactionError(String error){
        txtErrorDetails.setText(error);
    }
}
