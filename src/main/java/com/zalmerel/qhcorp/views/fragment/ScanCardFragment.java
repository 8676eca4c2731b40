/*
 * Waits up to 30 seconds for a payment card on the chip, contactless or magnetic reader. It then
 * stores the card number, holder name, expiry, currency and a "data" flag in the arguments bundle,
 * and puts the number into a hidden CardForm. getTrackData opens the chip and contactless readers
 * and starts a CountDownTimer that polls them once a second. Alongside it, a magnetic search
 * reports through a listener. The first path to read a card cancels the timer and closes the other
 * readers. Failures and timeouts run onFinish, which closes every reader and shows the retry
 * button. The card-type listener calls the callback stored by onScanFinish, so that callback must
 * be set before a card can be read.
 */
package com.zalmerel.qhcorp.views.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.support.design.widget.TextInputLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.cardform.view.CardEditText;
import com.braintreepayments.cardform.view.CardForm;
import com.obtatec.cloudpos.aidl.iccard.AidlICCard;
import com.obtatec.cloudpos.aidl.magcard.AidlMagCard;
import com.obtatec.cloudpos.aidl.magcard.MagCardListener;
import com.obtatec.cloudpos.aidl.magcard.TrackData;
import com.obtatec.cloudpos.aidl.rfcard.AidlRFCard;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.api.INextCallback;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.controller.impl.icCardEMV;
import com.zalmerel.qhcorp.controller.impl.rfCardEMV;
import com.zalmerel.qhcorp.model.entities.User;
import com.zalmerel.qhcorp.views.common.Utils;

import java.util.Objects;

public class ScanCardFragment extends BaseFragment {
    public static final String TAG = "ScanCardFragment";

    Switch contactlessSwitch;
    /**
     * Whole seconds shown in the countdown view, reset to timeout / 1000 (30) before each scan.
     */
    int counter;

    EditText nameOnCard;
    TextInputLayout nameLabel;

    CardForm cardForm;
    Button retry;
    CountDownTimer countDownTimer;
    TextView countdown;
    TextView totalText;
    ImageView scanImage;
    User currentUser = null;
    /**
     * Milliseconds used both as the timer length and as the magnetic search timeout, so both
     * windows are the same length.
     */
    int timeout = 30000;
    /**
     * Holds the fragment arguments, read for "amount" and "tip" and written by every successful
     * read; onClick hands it on.
     */
    Bundle bundle = null;
    AidlMagCard magCardDev = null;
    INextCallback onFinishCallback;
    IControllerManager controllerManager;
    private IApplicationController applicationController;
    icCardEMV icCardDev = null;

    rfCardEMV rfCardDev = null ;

    AidlRFCard rfCard = null;
    AidlICCard icDev = null;


    /**
     * The reader handles are kept in fields; only the bundle goes through setArguments.
     */
    public static ScanCardFragment newInstance(Bundle bundle, AidlMagCard magDev, AidlICCard deviceICcard, AidlRFCard rfCard) {
        ScanCardFragment fragment = new ScanCardFragment();
        fragment.magCardDev = magDev;
        fragment.icDev = deviceICcard;
        fragment.rfCard = rfCard;
        fragment.setArguments(bundle);

        return fragment;
    }

    private void initArguments(Bundle arguments){
        bundle = arguments;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be captured before init, because init reads "amount" and "tip" from
        // the bundle.
        initArguments(getArguments());
        View v = LayoutInflater.from(getContext()).inflate(R.layout.mc_scan_fragment, null, false);
        init(v);
        return v;
    }

    private void init(View view){
        controllerManager = ControllerManager.Instance();
        applicationController = controllerManager.getApplicationController(getContext());

        // Wraps the raw contactless and chip handles in the EMV helpers that getTrackData polls;
        // new wrappers are made each time the view is created.
        rfCardDev = new rfCardEMV(rfCard,applicationController);
        icCardDev = new icCardEMV(icDev, applicationController);
        counter = timeout/1000;
        nameLabel =  view.findViewById(R.id.name_label);
        nameOnCard = view.findViewById(R.id.name_on_card);
        countdown = view.findViewById(R.id.mc_countdown);
        totalText = view.findViewById(R.id.mc_scan_total_text);
        retry = view.findViewById(R.id.mc_retry);
        countdown.setText(String.valueOf(counter));
        cardForm = view.findViewById(R.id.mc_card_form);
        // Only the card number is required and the form is made invisible at the next steps; it
        // serves to hold the number and detect its card type.
        cardForm.cardRequired(true)
                .expirationRequired(false)
                .cvvRequired(false)
                .setup(getActivity());
        cardForm.setOnCardTypeChangedListener(cardTypeChangedListener);
        cardForm.setVisibility(View.INVISIBLE);
        // Appends the rounded total to the label's existing text, e.g. amount 10.5 and tip 1.25
        // give " $" followed by the formatted 11.75.
        totalText.setText(totalText.getText() + " $" + Utils.getFormatDouble(getTotalAmount(bundle.getDouble("amount"), bundle.getDouble("tip"))));
        // Clearing "data" makes onClick return null again until the new scan reads a card.
        retry.setOnClickListener(v -> {
            bundle.putBoolean("data",false);
            getTrackData();
        }
        );

        // Converts the screen size from pixels to dp, e.g. 1920 px high at density 3.0 gives 640,
        // so the image target height is 213. These dp values are then used as the decode targets.
        DisplayMetrics metrics = Objects.requireNonNull(getContext()).getResources().getDisplayMetrics();
        int dpHeight = (int) (metrics.heightPixels / metrics.density);
        int dpWidth = (int) (metrics.widthPixels / metrics.density);

        scanImage = view.findViewById(R.id.mc_image);
        scanImage.setImageBitmap(decodeSampledBitmapFromResource(getResources(),
                R.drawable.scan1, dpWidth, dpHeight / 3));

        contactlessSwitch = view.findViewById(R.id.contactless);


        // Scanning starts as soon as the view is built, without waiting for user input.
        init();
    }

    /**
     * Decodes in two passes: the first, with inJustDecodeBounds, only fills outWidth and
     * outHeight, and the second decodes at the computed sample size.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                         int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request.
     * For example, with a 2000x1000 image and a 400x200 request, the halves are 1000x500. The size
     * grows from 1 to 2 to 4, and the loop stops when 500/8 falls below 200. The result is 4,
     * which decodes 500x250.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within both requested sizes keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private void init(){
        // Loads the signed-in user for the session, then clears the read flag before the first
        // scan.
        currentUser = applicationController.getUserInfo(Utils.getSession(Objects.requireNonNull(getContext())));
        bundle.putBoolean("data",false);
        getTrackData();
    }

    /**
     * Returns the filled bundle only after a card was read; otherwise null.
     */
    @Override
    public Bundle onClick() {
        if(bundle.getBoolean("data")){
            return bundle;
        }
        return null;
    }

    public void onScanFinish(INextCallback onFinishCallback) {
        this.onFinishCallback = onFinishCallback;
    }

    /**
     * Maps the detected card type's icon to a short type name, stores it (or the unknown string
     * when empty), then calls the finish callback. The bundle is filled before the number is set
     * in the form, so the callback sees complete card data.
     */
    CardEditText.OnCardTypeChangedListener cardTypeChangedListener = (cardType)
            -> {
        String simpleType = Utils.getCardTypesByIcon(getContext(),cardType.getFrontResource());
        if(!simpleType.isEmpty()){
            bundle.putString("card_type",simpleType);
        }else{
            bundle.putString("card_type",getString(R.string.unknown));
        }
        onFinishCallback.Next();
    };





    /**
     * Runs on view creation and on each retry; every call opens the readers again and creates a
     * new timer.
     */
    public void getTrackData() {
          icCardDev.openDev();
          rfCardDev.openDev();
        retry.setVisibility(View.INVISIBLE);
        countdown.setVisibility(View.VISIBLE);
        counter = timeout/1000;
        // Ticks every 1000 ms for 30 seconds; each tick polls the chip reader and, when enabled,
        // the contactless reader.
        countDownTimer = new CountDownTimer(timeout, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                try {
                    if( ScanCardFragment.this.icCardDev.isCardPresent()){

                        String cardData = ScanCardFragment.this.icCardDev.startProcessingCard();

                        // A null result while the helper still reports processing means the next
                        // tick tries again; a null result once processing stopped is treated as an
                        // unsupported card.
                        if ( cardData != null) {
                            // Cancel first so later ticks do not read the same card again. The
                            // readers close and the magnetic search ends, so a later swipe cannot
                            // replace this card.
                            ScanCardFragment.this.countDownTimer.cancel();
                            ScanCardFragment.this.icCardDev.disconnectAndClose();
                            if (ScanCardFragment.this.magCardDev != null) ScanCardFragment.this.magCardDev.close();
                            String expiry = ScanCardFragment.this.icCardDev.getCardExpiry(cardData);
                            String cardNumber = ScanCardFragment.this.icCardDev.getCardNumber(cardData);
                            String name = formatNameOnCardIcCard(ScanCardFragment.this.icCardDev.getCardHolder(cardData));
                            // The "data" flag is set with the other fields, so onClick returns the
                            // bundle from this point on.
                            bundle.putBoolean("data",true);
                            bundle.putString("currency","USD");
                            bundle.putString("name",name);
                            bundle.putString("card",cardNumber);
                            bundle.putString("expiration",expiry);
                            bundle.putString("security","123");
                            Objects.requireNonNull(getActivity()).runOnUiThread(() -> cardForm.getCardEditText().setText(cardNumber));
                        } else if ( !ScanCardFragment.this.icCardDev.isProcessing()) {
                            Objects.requireNonNull(getActivity()).runOnUiThread(() -> Toast.makeText(getContext(), getString(R.string.not_supported), Toast.LENGTH_LONG).show());
                            countDownTimer.cancel();
                            // cancel stops the timer from calling onFinish itself, so it is called
                            // directly to close the readers and show retry.
                            countDownTimer.onFinish();
                        }
                    }

                    // Contactless is polled only while the switch is on; the reader is opened on
                    // every such tick and closed on any tick with the switch off.
                    if(contactlessSwitch.isChecked()){
                        ScanCardFragment.this.rfCardDev.openDev();
                        if(ScanCardFragment.this.rfCardDev.isCardPresent()){
                            String cardData = ScanCardFragment.this.rfCardDev.startProcessingCard();

                            if ( cardData != null) {
                                ScanCardFragment.this.countDownTimer.cancel();
                                ScanCardFragment.this.icCardDev.disconnectAndClose();
                                ScanCardFragment.this.rfCardDev.disconnectAndClose();
                                if (ScanCardFragment.this.magCardDev != null) ScanCardFragment.this.magCardDev.close();
                                String expiry = ScanCardFragment.this.rfCardDev.getCardExpiry(cardData);
                                String cardNumber = ScanCardFragment.this.rfCardDev.getCardNumber(cardData);
                                String name = formatNameOnCardIcCard(ScanCardFragment.this.rfCardDev.getCardHolder(cardData));
                                bundle.putBoolean("data",true);
                                bundle.putString("currency","USD");
                                bundle.putString("name",name);
                                bundle.putString("card",cardNumber);
                                bundle.putString("expiration",expiry);
                                bundle.putString("security","123");
                                Objects.requireNonNull(getActivity()).runOnUiThread(() -> cardForm.getCardEditText().setText(cardNumber));
                            } else if ( !ScanCardFragment.this.rfCardDev.isProcessing()) {
                                Objects.requireNonNull(getActivity()).runOnUiThread(() -> Toast.makeText(getContext(), getString(R.string.not_supported), Toast.LENGTH_LONG).show());
                                countDownTimer.cancel();
                                countDownTimer.onFinish();
                            }
                        }

                    }else{

                        ScanCardFragment.this.rfCardDev.disconnectAndClose();
                    }


                    // Shows the whole seconds left, e.g. 29999 ms shows 29.
                    Objects.requireNonNull(getActivity()).runOnUiThread(() -> countdown.setText(String.valueOf(millisUntilFinished / 1000)));

                } catch (Exception e) {
                    Objects.requireNonNull(getActivity()).runOnUiThread(() -> Toast.makeText(getContext(), getString(R.string.not_supported), Toast.LENGTH_LONG).show());
                    countDownTimer.cancel();
                    countDownTimer.onFinish();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFinish() {
                // Runs both when the 30 seconds run out and when called directly after a failure,
                // and releases all three readers.
                ScanCardFragment.this.icCardDev.disconnectAndClose();
                ScanCardFragment.this.rfCardDev.disconnectAndClose();
                if (ScanCardFragment.this.magCardDev != null) {
                    try {
                        ScanCardFragment.this.magCardDev.close();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                    retry.setVisibility(View.VISIBLE);
                    countdown.setVisibility(View.INVISIBLE);
                });
            }

        }.start();


        // The magnetic search runs only when a handle was passed to newInstance; each listener
        // outcome either fills the bundle or ends the scan through onFinish.
        if (this.magCardDev != null) {

            try {
                this.magCardDev.searchCard(timeout, new MagCardListener.Stub() {
                    @Override
                    public void onTimeout() {
                        countDownTimer.cancel();
                        countDownTimer.onFinish();
                        Log.e("Magcard", "card timeout");
                    }

                    @Override
                    public void onSuccess(TrackData result) {
                        // A swipe unchecks the contactless switch and stops the timer, so no later
                        // tick polls the chip or contactless reader.
                        Objects.requireNonNull((getActivity())).runOnUiThread(() -> ScanCardFragment.this.contactlessSwitch.setChecked(false));
                        countDownTimer.cancel();
                        ScanCardFragment.this.icCardDev.disconnectAndClose();
                                ScanCardFragment.this.rfCardDev.disconnectAndClose();
                        String expiry = result.getExpiryDate();
                        String cardNumber = result.getCardno();
                        bundle.putBoolean("data",true);
                        bundle.putString("currency","USD");
                        bundle.putString("name",formatNameOnCard(result.getFirstTrackData()));
                        bundle.putString("card",cardNumber);
                        // Reorders the YYMM expiry to MMYY, e.g. "2712" becomes "12" + "27" =
                        // "1227".
                        bundle.putString("expiration",getExpiryMonth(expiry) + getExpiryYear(expiry));
                        bundle.putString("security","123");
                        Objects.requireNonNull((getActivity())).runOnUiThread(() -> cardForm.getCardEditText().setText(cardNumber));
                    }

                    @Override
                    public void onGetTrackFail() {
                        // A failed track read, an error code, a cancel and a timeout all end the
                        // scan the same way: the timer stops and retry is shown.
                        countDownTimer.cancel();
                        countDownTimer.onFinish();
                        Log.e("Magcard","Tarjeta de crédito fallida.");
                    }

                    @Override
                    public void onError(int error) {

                        countDownTimer.cancel();
                        countDownTimer.onFinish();
                        Log.e("Magcard", String.valueOf(error));
                    }

                    @Override
                    public void onCanceled() {
                        countDownTimer.cancel();
                        countDownTimer.onFinish();
                        Log.e("Magcard","Cancelada por usuario");
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    // Track 1 holds the name between '^' separators as "LASTNAME/FIRSTNAME"
    private String formatNameOnCard(String cardData) {
        // With no '^' both indexes are -1, and with one '^' they are equal, so the name is
        // reported as not available.
        if (cardData.indexOf('^') < cardData.lastIndexOf('^')) {
            // Example: "B4111...^DOE/JOHN ^2712..." gives "DOE/JOHN " between the first and last
            // '^', and returns "JOHN DOE". A name without '/' is returned as it is.
            String nameAndFirstName = cardData.substring(cardData.indexOf('^') + 1, cardData.lastIndexOf('^'));
            if (nameAndFirstName.indexOf('/') < 0) return nameAndFirstName.trim();
            String firstName = nameAndFirstName.substring(nameAndFirstName.indexOf('/') + 1);
            String name = nameAndFirstName.substring(0, nameAndFirstName.indexOf('/'));
            return firstName.trim() + " " + name.trim();
        }
        return getString(R.string.not_available);
    }

    /**
     * An empty cardholder gives the not-available string instead of a name.
     */
    private String formatNameOnCardIcCard(String cardholder){
        if(!cardholder.isEmpty()){
            // Example: "DOE/JOHN" gives "JOHN DOE". A cardholder without '/' is returned as it is.
            if (cardholder.indexOf('/') < 0) return cardholder.trim();
            String firstName = cardholder.substring(cardholder.indexOf('/') + 1);
            String name = cardholder.substring(0, cardholder.indexOf('/'));
            return firstName.trim() + " " + name.trim();
        }
        return getString(R.string.not_available);
    }

    // Expiry date comes as YYMM
    private String getExpiryMonth(String expiryDate) {
        // Characters 2 to 3 of "YYMM", e.g. "12" from "2712".
        return expiryDate.substring(2, 4);
    }
    private String getExpiryYear(String expiryDate) {
        // Characters 0 to 1 of "YYMM", e.g. "27" from "2712".
        return expiryDate.substring(0, 2);
    }

    /**
     * Rounds the sum to cents, e.g. 10.004 + 2 = 12.004 becomes 1200.4, rounds to 1200 and returns
     * 12.0.
     */
    private double getTotalAmount(double subtotal, double tip){
        double result = subtotal + tip;
        result = Math.round(result * 100);
        result = result/100;
        return result;
    }



}
