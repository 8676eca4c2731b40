/*
 * Collects a positive payment amount in a text field and returns it in the argument bundle when
 * the host calls onClick. The field is prefilled from that bundle's "amount" entry when one is
 * present. onCreateView stores the arguments before init reads them, so the fragment must be built
 * through newInstance with a non-null bundle. The keyboard's Next action forwards to the listener
 * set with onKeyboardNextPressed, which must be registered before the user can press it. onClick
 * returns null while the input is empty or zero, so the caller gets nothing to pass on.
 */
package com.zalmerel.qhcorp.views.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.api.IOnClickListener;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.views.common.Utils;

import java.util.Objects;

public class AmountFragment extends BaseFragment {

    public final static String TAG = "AmountFragment";
    /**
     * Holds the fragment arguments; onClick writes the parsed amount under "amount" into this same
     * bundle and returns it.
     */
    private Bundle mBundle = null;


    EditText amount;
    TextInputLayout amount_label;
    private IOnClickListener keyboardListener;
    IControllerManager controllerManager;
    private IApplicationController applicationController;

    /**
     * The bundle must not be null, because init calls containsKey on it.
     */
    public static AmountFragment newInstance(Bundle args) {
        AmountFragment fragment = new AmountFragment();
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
        // Inflated with no parent; the returned view is attached by the fragment machinery, not
        // here.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.amount_fragment, null, false);
        init(rootView);
        return rootView;
    }

    private void init(View rootView) {
        controllerManager = ControllerManager.Instance();
        applicationController = controllerManager.getApplicationController(getContext());

        amount_label = rootView.findViewById(R.id.mc_amount_label);
        amount = rootView.findViewById(R.id.mc_amount);

        // The field is prefilled only when the bundle already holds an amount, formatted through
        // Utils.getFormatDouble.
        if(mBundle.containsKey("amount")){
            amount.setText(String.valueOf(Utils.getFormatDouble(mBundle.getDouble("amount"))));
        }

        amount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Each time the field gains focus, the window asks for the soft keyboard;
                    // requireNonNull throws if the fragment has no activity at that moment.
                    Objects.requireNonNull(getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }
        });

        amount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Next action is consumed; other actions return false so the editor's
                // default handling still runs. keyboardListener must already be set through
                // onKeyboardNextPressed.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    keyboardListener.onClick(null);
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Focus is requested after the focus listener is installed, so that listener runs and
        // opens the keyboard.
        amount.requestFocus();
    }

    @Override
    public Bundle onClick() {
        // When Utils.isEmpty reports the field empty, null is returned and no bundle goes forward.
        boolean cancel = Utils.isEmpty(getContext(), amount, amount_label);

        if (cancel) {
            return null;
        }

        // Zero is rejected, e.g. "0" or "0.00", and so is text that is not a number, e.g. ".".
        if (Utils.parseAmount(amount.getText().toString()) == 0) {
            amount_label.setError(getString(R.string.invalid_credit));
            amount.requestFocus();

            return null;
        }

        // The text is parsed again and stored as entered, e.g. "12.5" is stored as 12.5.
        mBundle.putDouble("amount", Double.parseDouble(amount.getText().toString()));
        return mBundle;
    }

    /**
     * Registers the callback run when the keyboard's Next action fires in the amount field.
     */
    public void onKeyboardNextPressed(IOnClickListener listener) {
        keyboardListener = listener;
    }
}
