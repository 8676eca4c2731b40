/*
 * Collects a card payment through an amount, name on card, notes, a CardForm for number, expiry
 * and CVV, and spinners for card type, currency and the user to pay for. init(View) binds the
 * widgets and sets up the CardForm. When the argument Bundle carries the "data" flag, it prefills
 * the fields and the names the spinners should select. init() then fills the three spinners from
 * the application controller and selects those names. onClick validates the input and returns a
 * Bundle with the same keys the prefill reads, or null after marking the first invalid field, so a
 * returned Bundle can be passed back in to restore the form.
 */
package com.zalmerel.qhcorp.views.fragment;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.braintreepayments.cardform.view.CardEditText;
import com.braintreepayments.cardform.view.CardForm;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.model.entities.CardTypes;
import com.zalmerel.qhcorp.model.entities.Currency;
import com.zalmerel.qhcorp.model.entities.User;
import com.zalmerel.qhcorp.views.adapter.CardTypeAdapter;
import com.zalmerel.qhcorp.views.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class PaymentFragment extends BaseFragment {

    public static final String TAG = "PaymentFragment";
    EditText nameOnCard, amount, cardNumber,
            expiration, securityCode, notes;
    TextInputLayout expiration_label, nameLabel, amount_label,
            secutiry_code_label, numberCardLabel, notes_label;

    Spinner cardTypeSpinner, currencySpinner, userToPayspinner;
    IControllerManager controllerManager;
    private IApplicationController applicationController;

    /**
     * Fragment arguments kept for init(View); when this is null or lacks "data", the form starts
     * empty.
     */
    Bundle bundle = null;
    Toast toast;

    /**
     * Names the spinners should preselect. They start empty, so each spinner falls back to its
     * first item until a prefill Bundle or the card type listener sets them.
     */
    String currency = "", card_type = "", user_to_pay = "";

    CardForm cardForm;

    public static PaymentFragment newIntance(Bundle bundle){
        PaymentFragment paymentFragment = new PaymentFragment();
        paymentFragment.setArguments(bundle);
        return paymentFragment;
    }

    private void initArguments(Bundle bundle){
        this.bundle = bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initArguments(getArguments());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_payment, null, false);
        init(view);
        return view;
    }

    private void init(View view) {
        controllerManager = ControllerManager.Instance();
        applicationController = controllerManager.getApplicationController(getContext());

        nameLabel = (TextInputLayout) view.findViewById(R.id.name_label);
        userToPayspinner = (Spinner) view.findViewById(R.id.user_to_pay);
        numberCardLabel = (TextInputLayout) view.findViewById(R.id.card_number_label);
        amount_label = (TextInputLayout)view.findViewById(R.id.amount_label);
        expiration_label = (TextInputLayout)view.findViewById(R.id.expiration_label);
        notes_label = (TextInputLayout)view.findViewById(R.id.notes_label);
        secutiry_code_label = (TextInputLayout) view.findViewById(R.id.notes_label);
        expiration = (EditText) view.findViewById(R.id.expiration);
        nameOnCard = (EditText) view.findViewById(R.id.name_on_card);
        cardNumber = (EditText) view.findViewById(R.id.card_number);
        amount = (EditText) view.findViewById(R.id.amount);
        notes = (EditText) view.findViewById(R.id.notes);
        securityCode = (EditText) view.findViewById(R.id.security_code);
        cardTypeSpinner = (Spinner) view.findViewById(R.id.type_card_spinner);
        currencySpinner = (Spinner) view.findViewById(R.id.currency_spinner);
        cardForm = (CardForm) view.findViewById(R.id.card_form);

        // Card number and expiry are required and CVV is optional; the chained options are applied
        // by setup with the host activity.
        cardForm.cardRequired(true)
                .expirationRequired(true)
                .cvvRequired(false)
                .setup(getActivity());

        cardForm.setOnCardTypeChangedListener(cardTypeChangedListener);

        if(bundle != null && bundle.containsKey("data")) {

            amount.setText(String.valueOf(bundle.getDouble("amount")));
            nameOnCard.setText(bundle.getString("name"));
            notes.setText(bundle.getString("notes"));

            cardForm.getCardEditText().setText(bundle.getString("card"));
            // The saved expiration is the MMYY text built in onClick. The first two characters are
            // the month, and "20" is put before the last two to make a four-digit year, so "MMYY"
            // becomes "MM20YY".
            cardForm.getExpirationDateEditText().setText(bundle.getString("expiration").substring(0,2) + "20"+bundle.getString("expiration").substring(2,4));
            cardForm.getCvvEditText().setText(bundle.getString("security"));

            currency = bundle.getString("currency");
            card_type = bundle.getString("card_type");
            user_to_pay = bundle.getString("user_to_pay");
        }

        init();
    }

    private void init(){
        initCartTypes();
        initCurrencies();
        initUserToPay();
    }


    /**
     * When CardForm detects a card type, its front icon resource is mapped to a card type name,
     * and the card type spinner is rebuilt so it selects that name.
     */
    CardEditText.OnCardTypeChangedListener cardTypeChangedListener = cardType -> {
        card_type = Utils.getCardTypesByIcon(getContext(), cardType.getFrontResource());
        initCartTypes();
    };


    /**
     * Lists the controller's card type names in order. position stays 0 when card_type matches
     * none, and among duplicate names the last match wins.
     */
    private void initCartTypes(){
        List<CardTypes> cardTypes = applicationController.getCardTypes();

        int position = 0;
        List<String> cards = new ArrayList<>();

        for (int i = 0; i < cardTypes.size(); i++){
            cards.add(cardTypes.get(i).getName());
            if(card_type.equals(cardTypes.get(i).getName())){
                position = i;
            }
        }

        CardTypeAdapter cardTypeAdapter = new CardTypeAdapter(getContext(), android.R.layout.simple_spinner_item, cards);
        cardTypeSpinner.setAdapter(cardTypeAdapter);
        cardTypeSpinner.setSelection(position);
    }

    private void initCurrencies(){
        List<Currency> currencies = applicationController.getCurrencies();

        int position = 0;
        List<CharSequence> curr = new ArrayList<>();

        for (int i = 0; i < currencies.size(); i++){
            curr.add(currencies.get(i).getName());
            if(currency.equals(currencies.get(i).getName())){
                position = i;
            }
        }

        ArrayAdapter<CharSequence> adapterArrayCurrency = new ArrayAdapter(getContext(), R.layout.simple_spinner_item_text, curr);
        currencySpinner.setAdapter(adapterArrayCurrency);
        currencySpinner.setSelection(position);
    }

    private void initUserToPay(){
        // The session's user is put ahead of its children, so the default selection at index 0 is
        // the current user.
        User currentUser = applicationController.getUserInfo(Utils.getSession(getContext()));
        List<User> usersToPay = applicationController.getChildrenOfUser(currentUser);

        int position = 0;
        usersToPay.add(0, currentUser);
        List<CharSequence> users = new ArrayList<>();

        for (int i = 0; i < usersToPay.size(); i++){
            users.add(usersToPay.get(i).getUser_email());

            // user_to_pay can be null here, because a prefill Bundle without that key yields null.
            if(user_to_pay != null && user_to_pay.equals(usersToPay.get(i).getUser_email())){
                position = i;
            }
        }

        ArrayAdapter<CharSequence> adapterArrayUserToPay = new ArrayAdapter(getContext(), R.layout.simple_spinner_item_text, users);
        userToPayspinner.setAdapter(adapterArrayUserToPay);
        userToPayspinner.setSelection(position);

        // With no children only the current user is listed, so the spinner is disabled, and
        // onClick then leaves user_to_pay out of its result.
        if(adapterArrayUserToPay.getCount() == 1){
            userToPayspinner.setEnabled(false);
        }
    }

    @Override
    public Bundle onClick() {

        if(Utils.isEmpty(getContext(), amount, amount_label)){
            return null;
        }

        if(Utils.parseAmount(amount.getText().toString()) == 0){
            amount_label.setError(getString(R.string.invalid_credit));
            amount.requestFocus();
            return null;
        }

        if(Utils.isEmpty(getContext(), nameOnCard, nameLabel)){
            return null;
        }


        if(cardForm.getCardNumber().length() < 14){
            cardForm.setCardNumberError(getContext().getResources().getString(R.string.invalid_field));
            cardForm.getCardEditText().requestFocus();
            return null;
        }

        if(cardForm.getExpirationYear().isEmpty()){
            cardForm.setExpirationError(getContext().getResources().getString(R.string.invalid_field));
            return null;
        }

        Bundle bundle = new Bundle();
        // The "data" flag is the key init(View) checks before prefilling the form from a Bundle.
        bundle.putBoolean("data", true);
        bundle.putDouble("amount", Double.valueOf(amount.getText().toString()));
        bundle.putString("currency", currencySpinner.getSelectedItem().toString());
        bundle.putString("name", nameOnCard.getText().toString());
        bundle.putString("card", cardForm.getCardNumber());
        bundle.putString("card_type", cardTypeSpinner.getSelectedItem().toString());
        // Stores the expiry as the month text followed by the last two digits of the year, for
        // example "MM" and "20YY" give "MMYY". init(View) expands this back to a four-digit year.
        bundle.putString("expiration", cardForm.getExpirationMonth()+cardForm.getExpirationYear().substring(2,4));
        bundle.putString("security", cardForm.getCvv());
        // Notes are stored only when non-empty, so an empty field leaves the key out.
        if(!notes.getText().toString().isEmpty()){
            bundle.putString("notes",notes.getText().toString());
        }
        // The selected user is stored only when the spinner is enabled, which means the current
        // user has children to choose among.
        if(userToPayspinner.isEnabled()){
            bundle.putString("user_to_pay", userToPayspinner.getSelectedItem().toString());
        }

        return bundle;
    }

}
