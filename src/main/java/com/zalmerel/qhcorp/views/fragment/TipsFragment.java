/*
 * Lets the user pick no tip, 10, 15 or 20 percent, or a typed amount for the figure stored as
 * "amount" in the argument bundle, shows the amount plus the tip and the rounded total, and writes
 * the choice back into that bundle. onCreateView copies the arguments into mBundle and calls init,
 * which binds the views, restores any earlier "tipButton" choice and attaches the listeners. Each
 * button goes through selectButton, and each edit of the custom field goes through
 * updateCustomTip; both set tipValue and redraw the two labels. onClick hands the bundle back with
 * "tip" added.
 */
package com.zalmerel.qhcorp.views.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.api.IOnClickListener;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.views.common.Utils;

import java.util.Objects;

public class TipsFragment extends BaseFragment {
    public static final String TAG = "TipsFragment";
    /**
     * Argument bundle that every method shares: read for "amount", "tipButton" and "tip", written
     * with "tipButton" on each selection and with "tip" in onClick.
     */
    private Bundle mBundle = null;
    IControllerManager controllerManager;
    private IApplicationController applicationController;
    Button none;
    Button custom;
    Button tip10;
    Button tip15;
    Button tip20;
    TextView tipsAmount, totalAmount;
    /**
     * Must be set through onKeyboardNextPressed before the user presses Next in the custom tip
     * field, because the editor-action handler calls it directly.
     */
    private IOnClickListener keyboardListener;

    EditText customTip;
    TextView customTipLabel;
    /**
     * Tip most recently computed by selectButton or updateCustomTip, in the same units as
     * "amount"; onClick reports it under "tip".
     */
    private Double tipValue = 0.0;

    /**
     * The bundle must be non-null, since init calls containsKey on it directly; Bundle.getDouble
     * yields 0.0 when "amount" is absent, so a missing amount shows zero figures.
     */
    public static TipsFragment newInstance(Bundle bundle) {
        TipsFragment tipsFragment = new TipsFragment();
        tipsFragment.setArguments(bundle);
        return tipsFragment;
    }

    private void initArguments(Bundle bundle) {
        mBundle = bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initArguments(getArguments());
        // Inflated with a null parent, so the container plays no part in layout parameters; init
        // has to run before the view is returned because it wires every listener.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.tips_fragment, null, false);
        init(rootView);
        return rootView;
    }

    private void init(View view) {
        controllerManager = ControllerManager.Instance();
        applicationController = controllerManager.getApplicationController( getContext() );
        none = view.findViewById(R.id.tip_none);
        custom = view.findViewById(R.id.tip_custom);
        tip10 = view.findViewById(R.id.tip_10);
        tip15 = view.findViewById(R.id.tip_15);
        tip20 = view.findViewById(R.id.tip_20);
        tipsAmount = view.findViewById(R.id.mc_tips_amount);
        totalAmount = view.findViewById(R.id.mc_tips_total_amount);

        customTip = view.findViewById(R.id.mc_custom_tip);
        customTipLabel = view.findViewById(R.id.mc_custom_tip_label);
        // Restores the earlier choice when the bundle already holds one, so reopening the screen
        // shows the same button selected; otherwise it starts with no tip. This first call runs
        // before any of the listeners below are attached.
        if ( mBundle.containsKey("tipButton") ) {
            selectButton( Objects.requireNonNull(mBundle.getString("tipButton")), tipsAmount, totalAmount );
        } else {
            selectButton( "none", tipsAmount, totalAmount );
        }

        none.setOnClickListener(view1 -> selectButton("none", tipsAmount, totalAmount));

        tip10.setOnClickListener(view1 -> selectButton("10", tipsAmount, totalAmount));

        tip15.setOnClickListener(view1 -> selectButton("15", tipsAmount, totalAmount));

        tip20.setOnClickListener(view1 -> selectButton("20", tipsAmount, totalAmount));

        custom.setOnClickListener(view1 -> selectButton("custom", tipsAmount, totalAmount));

        customTip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Shows the soft keyboard when the custom tip field gains focus and hides it,
                // through the field's window token, when focus leaves.
                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    Objects.requireNonNull(imm).showSoftInput(v, 0);

                } else {
                    Objects.requireNonNull(imm).hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        customTip.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next passes control to the outside listener with a null argument and consumes
                // the action; every other action returns false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    keyboardListener.onClick(null);
                    return true;

                }
                return false;
            }
        });

        customTip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Recomputes after every edit, so the labels follow the typed value keystroke by
                // keystroke.
                updateCustomTip();
            }
        });

        // Selecting all on focus lets the first keystroke replace the shown value instead of
        // appending to it.
        customTip.setSelectAllOnFocus(true);
    }

    /**
     * An empty field or a lone "." counts as zero, so a decimal can be started without a parse.
     * The typed value is an absolute amount, not a percent: with amount 12.50 and "2" typed, the
     * total comes out as 14.5 before formatting.
     */
    private void updateCustomTip() {
        double totalValue = mBundle.getDouble("amount");
        if (customTip.getText().toString().isEmpty() || customTip.getText().toString().equals(".")) {
            tipValue = 0.0;
        } else {
            tipValue = Double.parseDouble(customTip.getText().toString());
        }
        String tipString = "$" + String.valueOf(Utils.getFormatDouble(totalValue)+ " +  $"+ Utils.getFormatDouble(tipValue) );
        String totalString = "$" +  Utils.getFormatDouble(getTotalAmount(tipValue, totalValue));
        tipsAmount.setText(tipString);
        totalAmount.setText(totalString);
    }

    /**
     * Rounds the percentage to cents, half up through Math.round: 15 percent of 12.50 is 1.875,
     * scaled to 187.5, rounded to 188, giving 1.88. A percent of 0 always gives 0.
     */
    private double getTip( int percent, final double totalValue ) {
        return (double) ( Math.round(percent * totalValue / 100.0 * 100.0)) / 100;
    }

    /**
     * Adds the tip to the amount and rounds the sum to cents the same way, which trims binary
     * fraction noise: 12.50 plus 1.88 gives 14.38.
     */
    private double getTotalAmount( final double tipValue, double totalValue ) {
        return (double) ( Math.round((totalValue + tipValue) * 100)) / 100;
    }

    /**
     * Context.getColor(int) exists only from API 23, so on older devices no background is reset
     * here and no selection highlight is drawn.
     */
    private void clearButtonBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            none.setBackgroundColor( Objects.requireNonNull(getContext()).getColor(R.color.darker_gray) );
            tip10.setBackgroundColor( Objects.requireNonNull(getContext()).getColor(R.color.darker_gray) );
            tip15.setBackgroundColor( Objects.requireNonNull(getContext()).getColor(R.color.darker_gray) );
            tip20.setBackgroundColor( Objects.requireNonNull(getContext()).getColor(R.color.darker_gray) );
            custom.setBackgroundColor( Objects.requireNonNull(getContext()).getColor(R.color.darker_gray) );
        }
    }

    /**
     * Handles every tip button and the initial restore: it clears all highlights, computes the
     * tip, writes the labels, records the key in "tipButton" and highlights the chosen button.
     * Every caller passes the tipsAmount and totalAmount fields as the two labels.
     */
    private void selectButton( String tipButton, TextView tipSumText, TextView totalText ) {
        clearButtonBackground();
        String tipString;
        String totalString;
        double totalValue = mBundle.getDouble("amount");
        switch ( tipButton ) {
            case "10":
                customTip.setVisibility(View.INVISIBLE);
                customTipLabel.setVisibility(View.INVISIBLE);
                tipValue = getTip( 10, totalValue );
                tipString = "$" + String.valueOf(Utils.getFormatDouble(totalValue)+ " +  $"+ Utils.getFormatDouble(tipValue) );
                totalString = "$" +  Utils.getFormatDouble(getTotalAmount(tipValue, totalValue));
                tipSumText.setText(tipString);
                totalText.setText(totalString);
                mBundle.putString("tipButton", "10");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tip10.setBackgroundColor( Objects.requireNonNull(getContext()).getColor(R.color.green) );
                }
                break;
            case "15":
                customTip.setVisibility(View.INVISIBLE);
                customTipLabel.setVisibility(View.INVISIBLE);
                tipValue = getTip( 15, totalValue );
                tipString = "$" + String.valueOf(Utils.getFormatDouble(totalValue)+ " +  $"+ Utils.getFormatDouble(tipValue) );
                totalString = "$" +  Utils.getFormatDouble(getTotalAmount(tipValue, totalValue));
                tipSumText.setText(tipString);
                totalText.setText(totalString);
                mBundle.putString("tipButton", "15");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tip15.setBackgroundColor( Objects.requireNonNull(getContext()).getColor(R.color.green) );
                }
                break;
            case "20":
                customTip.setVisibility(View.INVISIBLE);
                customTipLabel.setVisibility(View.INVISIBLE);
                tipValue = getTip( 20, totalValue );
                tipString = "$" + String.valueOf(Utils.getFormatDouble(totalValue)+ " +  $"+ Utils.getFormatDouble(tipValue) );
                totalString = "$" +  Utils.getFormatDouble(getTotalAmount(tipValue, totalValue));
                tipSumText.setText(tipString);
                totalText.setText(totalString);
                mBundle.putString("tipButton", "20");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tip20.setBackgroundColor( Objects.requireNonNull(getContext()).getColor(R.color.green) );
                }
                break;
            case "custom":
                customTip.setVisibility(View.VISIBLE);
                customTipLabel.setVisibility(View.VISIBLE);
                // Checked before "tipButton" is overwritten below, so the saved "tip" is put back
                // only when custom was already the stored choice, as when the screen is reopened;
                // switching from a percent button keeps the field's current text.
                if (Objects.equals(mBundle.getString("tipButton"), "custom")) {
                    customTip.setText(Utils.getFormatDouble(mBundle.getDouble("tip")));
                }
                mBundle.putString("tipButton", "custom");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    custom.setBackgroundColor( Objects.requireNonNull(getContext()).getColor(R.color.green) );
                }
                // Needed because on the first call from init the text watcher is not yet attached,
                // and when the text is unchanged no watcher event fires.
                updateCustomTip();
                customTip.requestFocus();
                break;
            // Covers "none" and any unrecognised key alike; in both cases the key stored is
            // "none".
            default:
                customTip.setVisibility(View.INVISIBLE);
                customTipLabel.setVisibility(View.INVISIBLE);
                tipValue = getTip( 0, totalValue );
                tipString = "$" + String.valueOf(Utils.getFormatDouble(totalValue)+ " +  $"+Utils.getFormatDouble(tipValue) );
                totalString = "$" +  Utils.getFormatDouble(getTotalAmount(tipValue, totalValue));
                tipSumText.setText(tipString);
                totalText.setText(totalString);
                mBundle.putString("tipButton", "none");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    none.setBackgroundColor( Objects.requireNonNull(getContext()).getColor(R.color.green) );
                }
                break;
        }
    }

    @Override
    public Bundle onClick() {
        mBundle.putDouble( "tip", tipValue );
        return mBundle;
    }

    public void onKeyboardNextPressed(IOnClickListener listener) {
        keyboardListener = listener;
    }
}
