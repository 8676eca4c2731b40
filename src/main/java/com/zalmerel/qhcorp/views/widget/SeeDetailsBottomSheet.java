/*
 * Shows one payment's details in a bottom sheet and lets the user sign them, capture the signed
 * details as a voucher image, and then print or e-mail it. newInstance packs every field into the
 * arguments Bundle. setupDialog inflates the layout, gets the controllers from ControllerManager,
 * wires the send, print and menu buttons, and calls init to fill the text views. Saving first asks
 * for storage write permission through Dexter. The granted callback renders the details frame to a
 * bitmap, stores it through the file controller and records its path with the application
 * controller. The send button later reads that path back, and the edit menu item brings the
 * signing form back.
 */
package com.zalmerel.qhcorp.views.widget;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.printer.activity.PrinterActivity;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.api.IFileController;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.model.entities.PaymentHistory;
import com.zalmerel.qhcorp.views.common.Keys;
import com.zalmerel.qhcorp.views.common.Utils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The fragment is its own Dexter PermissionListener, so saveListener passes it to Dexter and the
 * three permission callbacks below handle the result. It must be created through newInstance,
 * because setupDialog reads the Bundle from getArguments without a null check.
 */
public class SeeDetailsBottomSheet extends BottomSheetDialogFragment implements PermissionListener {

    /**
     * Bundle keys: newInstance stores each parameter under one of these, and the display, print
     * and mail code read them back by the same key.
     */
    private static final String TRANSACTION_ID = "TRANSACTION_ID";
    private static final String CARD_NAME = "CARD_NAME";
    private static final String CARD_TYPE = "CARD_TYPE";
    private static final String CARD_NUMBER = "CARD_NUMBER";
    private static final String CURRENCY = "CURRENCY";
    private static final String DATE = "DATE";
    private static final String EMAIL_USER = "EMAIL_USER";
    private static final String PHONE = "PHONE";
    private static final String ADDRESS = "ADDRESS";
    private static final String AMOUNT = "AMOUNT";
    private static final String NOTES = "NOTES";
    private static final String TIPS = "TIPS";
    private static final String STATUS = "STATUS";
    private static final String NAME = "NAME";
    private static final String CVV = "CVV";

    LinearLayout buttons_container;
    private RelativeLayout btnDetailsMenu;
    private ImageView imgCardType;
    private FrameLayout viewDetails;
    private Button clear_button;
    private Button print_button;
    private Button send_button;
    private Button save_button;
    private SignaturePad signaturePad;
    private TextView hintSigning;
    private TextView txtTransactionId;
    private TextView txtCardName;
    private TextView txtCardType;
    private TextView txtCardNumber;
    private TextView txtCurrency;
    private TextView txtDate;
    private TextView txtEmailUser;
    private TextView txtPhone;
    private TextView txtAddress;
    private TextView txtAmount;
    private TextView txtNotes;
    private TextView txtTips;
    private TextView txtStatus;
    private TextView txtCVV;
    private LinearLayout lytSigning;
    LinearLayout containerButtonAction;
    ImageView imageVoucher;
    private View lineSigning;
    public static final String TAG = "SeeDetailsBottomSheet";

    /**
     * Starts at -1 and is overwritten in setupDialog. It names the saved voucher file and is the
     * key for looking up the payment when sending.
     */
    Long transactionID = -1L;
    Bundle arguments;
    IControllerManager controllerManager;
    IApplicationController applicationController;
    IFileController fileController;

    /**
     * All data travels in the arguments Bundle rather than in fields, so it survives the framework
     * recreating the fragment through its empty constructor.
     */
    public static SeeDetailsBottomSheet newInstance(Long TransactionID, String aCardName, String aCardType, String aCardNumber, String aCurrency, String aCVV,
                                                    String aDate, String aEmailUser, String aPhone, String aAddress, String aAmount, String aStatus, String aNotes, String aTips, String aName) {
        //Remember constructor MUST be empty
        SeeDetailsBottomSheet myFragment = new SeeDetailsBottomSheet();
        Bundle args = new Bundle();
        // putLong takes a primitive, so a null id would fail on unboxing; -1 stands for "no id",
        // and init then displays it as "-".
        if (TransactionID == null) {
            TransactionID = -1L;
        }
        args.putLong(TRANSACTION_ID, TransactionID);
        args.putString(CARD_NAME, aCardName);
        args.putString(CARD_TYPE, aCardType);
        args.putString(CARD_NUMBER, aCardNumber);
        args.putString(CURRENCY, aCurrency);
        args.putString(CVV, aCVV);
        args.putString(DATE, aDate);
        args.putString(EMAIL_USER, aEmailUser);
        args.putString(PHONE, aPhone);
        args.putString(ADDRESS, aAddress);
        args.putString(AMOUNT, aAmount);
        args.putString(STATUS, aStatus);
        args.putString(NOTES, aNotes);
        args.putString(TIPS, aTips);
        args.putString(NAME, aName);

        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        arguments = getArguments();

        View contentView = View.inflate(getContext(), R.layout.layout_see_details_payment, null);

        controllerManager = ControllerManager.Instance();
        applicationController = controllerManager.getApplicationController(getContext());
        fileController = controllerManager.getFileController(getContext());

        // newInstance always stores this key, so the value is the caller's id or -1, never
        // getLong's missing-key default of 0.
        transactionID = arguments.getLong(TRANSACTION_ID);

        viewDetails = (FrameLayout) contentView.findViewById(R.id.detailsPayment);
        imageVoucher = (ImageView) contentView.findViewById(R.id.imageVoucher);
        buttons_container = (LinearLayout) contentView.findViewById(R.id.buttons_container);
        containerButtonAction = (LinearLayout) contentView.findViewById(R.id.containerButtonAction);

        send_button = (Button) contentView.findViewById(R.id.send_button);
        send_button.setOnClickListener(sendListener);
        print_button = (Button) contentView.findViewById(R.id.print_button);
        print_button.setOnClickListener(printListener);
        btnDetailsMenu = (RelativeLayout) contentView.findViewById(R.id.btnDetailsMenu);
        btnDetailsMenu.setOnClickListener(detailsMenuListener);

        lineSigning = contentView.findViewById(R.id.lineSigning);
        lineSigning.setVisibility(View.VISIBLE);

        // init must run after the image, container and send/print fields are assigned. Its status
        // check changes their visibility, and on null fields it would swallow the exception and
        // leave them shown.
        init(contentView);

        dialog.setContentView(contentView);
    }

    /**
     * Finds and fills every detail view and wires the signing controls. refreshData later repeats
     * only the text part, reusing the views found here.
     */
    private void init(View contentView) {
        lytSigning = (LinearLayout) contentView.findViewById(R.id.lytSigning);
        txtTransactionId = (TextView) contentView.findViewById(R.id.txtTransactionId);
        // Only a positive id is printed. For example, 42 shows "42", while -1 or 0 shows "-".
        txtTransactionId.setText(String.valueOf((arguments.getLong(TRANSACTION_ID) > 0) ? arguments.getLong(TRANSACTION_ID) : "-"));
        txtCardName = (TextView) contentView.findViewById(R.id.txtCardName);
        txtCardName.setText(arguments.getString(CARD_NAME));
        txtCardType = (TextView) contentView.findViewById(R.id.txtCardType);
        txtCardType.setText(arguments.getString(CARD_TYPE));
        imgCardType = (ImageView) contentView.findViewById(R.id.imgCardType);
        // Utils maps the card type name to a drawable resource for the card icon.
        imgCardType.setImageResource(Utils.getCardTypesByName(getContext(), arguments.getString(CARD_TYPE)));
        txtCardNumber = (TextView) contentView.findViewById(R.id.txtCardNumber);
        txtCardNumber.setText(arguments.getString(CARD_NUMBER));
        txtCurrency = (TextView) contentView.findViewById(R.id.txtCurrency);
        txtCurrency.setText(arguments.getString(CURRENCY));
        txtCVV = (TextView) contentView.findViewById(R.id.txtCVV);
        txtCVV.setText(arguments.getString(CVV));
        ((View) txtCVV.getParent()).setVisibility(View.GONE);
        txtDate = (TextView) contentView.findViewById(R.id.txtDate);
        txtDate.setText(toStringdate(arguments.getString(DATE)));
        hintSigning = (TextView) contentView.findViewById(R.id.hintSigning);
        hintSigning.setOnClickListener(hintSigningListener);
        clear_button = (Button) contentView.findViewById(R.id.clear_button);
        clear_button.setOnClickListener(clearListener);
        save_button = (Button) contentView.findViewById(R.id.save_button);
        save_button.setOnClickListener(saveListener);
        signaturePad = (SignaturePad) contentView.findViewById(R.id.signature_pad);
        signaturePad.setOnSignedListener(signaturePadSignedListener);
        txtEmailUser = (TextView) contentView.findViewById(R.id.txtEmailUser);
        txtEmailUser.setText(arguments.getString(EMAIL_USER));
        txtPhone = (TextView) contentView.findViewById(R.id.txtPhone);
        txtPhone.setText(arguments.getString(PHONE));
        txtAddress = (TextView) contentView.findViewById(R.id.txtAddress);
        txtAddress.setText(arguments.getString(ADDRESS));
        txtAmount = (TextView) contentView.findViewById(R.id.txtAmount);
        txtAmount.setText(arguments.getString(AMOUNT));
        txtStatus = (TextView) contentView.findViewById(R.id.txtStatus);
        txtStatus.setText(arguments.getString(STATUS));
        // Decides from the status whether the signing and voucher controls stay visible; see
        // viewSignaturePadFrm.
        viewSignaturePadFrm(arguments.getString(STATUS));
        txtNotes = (TextView) contentView.findViewById(R.id.txtNotes);
        // newInstance always puts NOTES, so this check only matters for a Bundle built some other
        // way.
        if(arguments.containsKey(NOTES)) {
            txtNotes.setText(arguments.getString(NOTES));
        }
        txtTips = (TextView) contentView.findViewById(R.id.txtTips);
        txtTips.setText(arguments.getString(TIPS));
    }
    /**
     * Parses a stored payment date and reformats it with the pattern from the
     * custom_out_date_format resource for display and printing.
     */
    private String toStringdate(String aDate) {
        SimpleDateFormat df = new SimpleDateFormat(getString(R.string.custom_out_date_format));
        // The input must match "MM/dd/yyyy HH:mm", e.g. "03/14/2020 21:05", the 24-hour time the
        // payments carry. On a parse failure the method returns "".
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        Date convertedDate = null;
        try {
            convertedDate = dateFormat.parse(aDate);
            StringBuilder sb = new StringBuilder(df.format(convertedDate));
            // Uppercases the first character, so output that begins with a lowercase word, such as
            // a month name, starts with a capital.
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
            return sb.toString();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Called by the edit menu item to re-apply the text and status rules. Because it re-runs
     * viewSignaturePadFrm after the edit item showed the signing buttons, a payment whose status
     * is neither captured nor charged ends with those buttons hidden again.
     */
    private void refreshData(Bundle arguments) {
        txtCardName.setText(arguments.getString(CARD_NAME));
        txtCardType.setText(arguments.getString(CARD_TYPE));
        imgCardType.setImageResource(Utils.getCardTypesByName(getContext(), arguments.getString(CARD_TYPE)));
        txtCardNumber.setText(arguments.getString(CARD_NUMBER));
        txtCurrency.setText(arguments.getString(CURRENCY));
        txtDate.setText(toStringdate(arguments.getString(DATE)));
        txtEmailUser.setText(arguments.getString(EMAIL_USER));
        txtPhone.setText(arguments.getString(PHONE));
        txtAddress.setText(arguments.getString(ADDRESS));
        txtAmount.setText(arguments.getString(AMOUNT));
        txtStatus.setText(arguments.getString(STATUS));
        viewSignaturePadFrm(arguments.getString(STATUS));
        if(arguments.containsKey(NOTES)) {
            txtNotes.setText(arguments.getString(NOTES));
        }
        txtTips.setText(arguments.getString(TIPS));
    }

    /**
     * Tapping the hint hides it. INVISIBLE, unlike GONE, keeps its space, so the pad does not
     * shift under the finger.
     */
    private View.OnClickListener hintSigningListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Clearing the pad also fires the pad's onClear callback, which disables save and clear; the
     * hint and signing line are restored for the next signature.
     */
    private View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            signaturePad.clear();
            hintSigning.setVisibility(View.VISIBLE);
            lineSigning.setVisibility(View.VISIBLE);
        }
    };

    /**
     * The permission result arrives later, on onPermissionGranted, onPermissionDenied or
     * onPermissionRationaleShouldBeShown. Nothing is captured here.
     */
    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Dexter.withActivity(getActivity())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(SeeDetailsBottomSheet.this)
                    .check();
        }
    };
    /**
     * Keeps save and clear enabled only while the pad holds a signature.
     */
    private SignaturePad.OnSignedListener signaturePadSignedListener = new SignaturePad.OnSignedListener() {
        @Override
        public void onStartSigning() {
            //Event triggered when the pad is touched
        }

        @Override
        public void onSigned() {
            //Event triggered when the pad is signed
            save_button.setEnabled(true);
            clear_button.setEnabled(true);
        }

        @Override
        public void onClear() {
            //Event triggered when the pad is cleared
            save_button.setEnabled(false);
            clear_button.setEnabled(false);
        }
    };

    /**
     * Sends only after a voucher path has been stored for this transaction by onPermissionGranted.
     * With no payment or an empty path the tap does nothing.
     */
    private View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PaymentHistory paymentHistory = applicationController.getPaymentBy(transactionID);
            if (paymentHistory != null && !paymentHistory.getVoucher().isEmpty()) {
                Utils.Logger(SeeDetailsBottomSheet.class.getName(), paymentHistory.getVoucher());
                showDialog(paymentHistory.getVoucher());
            }
        }
    };
    /**
     * Builds the overflow menu on each tap and tints every item title with color_text.
     */
    private View.OnClickListener detailsMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PopupMenu popup = new PopupMenu(view.getContext(), view);
            popup.getMenuInflater().inflate(R.menu.menu_edit_action, popup.getMenu());

            for (int i = 0; i < popup.getMenu().size(); i++) {
                MenuItem item = popup.getMenu().getItem(i);
                SpannableString s = new SpannableString(item.getTitle());
                // The span covers the whole title, from 0 to its length, so the entire text takes
                // the colour.
                s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(view.getContext(), R.color.color_text)), 0, s.length(), 0);
                item.setTitle(s);
            }

            popup.show();

            // Setting the listener after show still works, because item clicks can only come after
            // the popup is on screen.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        // Puts the form back for a new signature: the image is hidden, and send
                        // and print stay disabled until a successful save enables them again.
                        case R.id.item_edit:
                            buttons_container.setVisibility(View.VISIBLE);
                            viewDetails.setVisibility(View.VISIBLE);
                            imageVoucher.setVisibility(View.GONE);
                            send_button.setEnabled(false);
                            print_button.setEnabled(false);
                            lineSigning.setVisibility(View.VISIBLE);
                            containerButtonAction.setVisibility(View.GONE);
                            refreshData(arguments);
                            break;
                    }
                    return true;
                }
            });

        }
    };
    /**
     * Hands PrinterActivity the flat list of labels and values built by getIntentData, under its
     * PRINTER_DATA extra.
     */
    private View.OnClickListener printListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(getContext(), PrinterActivity.class);
            i.putExtra(PrinterActivity.PRINTER_DATA, getIntentData());
            startActivity(i);
        }
    };

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {

        // The signing line is hidden and the background set to white before the cache is built, so
        // the line is not drawn into the voucher and the image has no transparent areas. The line
        // stays hidden after the capture, and shows again if saving fails.
        lineSigning.setVisibility(View.GONE);
        viewDetails.setDrawingCacheEnabled(true);
        viewDetails.setBackgroundColor(Color.WHITE);
        viewDetails.buildDrawingCache();
        Bitmap bm = viewDetails.getDrawingCache();
        // The bitmap kept for saving and display is created from the cache before the cache is
        // destroyed and its bitmap recycled.
        Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight());
        viewDetails.destroyDrawingCache();
        viewDetails.setDrawingCacheEnabled(false);
        bm.recycle();

        try {
            // The file name is the transaction id plus Keys.IMAGE_FORMAT, so id 42 gives "42"
            // followed by that suffix. The returned path is stored with saveVoucher so
            // sendListener can find it.
            String file = controllerManager.getFileController(getContext()).save(bitmap, transactionID + Keys.IMAGE_FORMAT);
            applicationController.saveVoucher(transactionID, file);

            // Only after both the file save and the saveVoucher call succeed does the view switch
            // from the form to the captured image, with send, print and the menu enabled.
            imageVoucher.setImageBitmap(bitmap);
            imageVoucher.setVisibility(View.VISIBLE);
            viewDetails.setVisibility(View.GONE);
            buttons_container.setVisibility(View.GONE);
            containerButtonAction.setVisibility(View.VISIBLE);
            send_button.setEnabled(true);
            print_button.setEnabled(true);
            btnDetailsMenu.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            e.printStackTrace();
            lineSigning.setVisibility(View.VISIBLE);
            Toast.makeText(getContext(), R.string.voucher_save_error, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        Toast.makeText(getContext(), R.string.access_denied, Toast.LENGTH_LONG).show();
    }

    /**
     * Explains why storage access is needed. OK continues the system request and Cancel cancels
     * it. The dismiss listener cancels the request whenever the dialog closes, including by back
     * or a tap outside.
     */
    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.permission)
                .setMessage(R.string.read_and_write_permissions)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                    token.cancelPermissionRequest();
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    token.continuePermissionRequest();
                })
                .setOnDismissListener(dialog -> token.cancelPermissionRequest())
                .show();
    }

    /**
     * Asks for a recipient address and mails the voucher at the given path. The dialog's buttons
     * close it in every case, so an invalid address only shows a toast, and the user must tap send
     * again.
     */
    public void showDialog(final String aVoucher) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_dialog, null);
        dialogBuilder.setView(dialogView);

        final EditText edt = (EditText) dialogView.findViewById(R.id.edit1);

        dialogBuilder.setTitle(R.string.write_recipient_mail);
        dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Rejects empty input and any text that does not match Android's
                // Patterns.EMAIL_ADDRESS.
                if (edt.getText().toString().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(edt.getText().toString()).matches()) {
                    Toast.makeText(getContext(), R.string.invalid_email, Toast.LENGTH_LONG).show();
                } else {
                    ShareViaEmail(aVoucher, edt.getText().toString());
                }
            }
        });
        // Cancel only closes the dialog.
        dialogBuilder.setNegativeButton(getString(R.string.cancel), (dialog, whichButton) -> {
        });
        AlertDialog b = dialogBuilder.create();
        b.show();
    }

    /**
     * Compares the status case-insensitively with the captured_key and charged_key strings. If the
     * status matches neither, the voucher image, signing buttons, action container, send and print
     * are hidden. If it matches, the layout's own visibility is kept, so a status "CHARGED"
     * against a key "charged" leaves the signing controls shown.
     */
    private void viewSignaturePadFrm(String aStatus) {
        // A null status, or a view not yet assigned, throws NullPointerException; it is caught
        // here, and nothing is hidden.
        try {
            if (!aStatus.toLowerCase().equals(getString(R.string.captured_key).toLowerCase()) && !aStatus.toLowerCase().equals(getString(R.string.charged_key).toLowerCase())) {
                imageVoucher.setVisibility(View.GONE);
                buttons_container.setVisibility(View.GONE);
                containerButtonAction.setVisibility(View.GONE);
                send_button.setVisibility(View.GONE);
                print_button.setVisibility(View.GONE);
            }
        }catch (NullPointerException ex){

        }
    }

    /**
     * Builds a mail intent for the voucher file. Any exception, such as no app able to handle the
     * intent, is logged and reported with a toast instead of propagating.
     */
    private void ShareViaEmail(String filename, String emailTo) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("image/*");
            // The body string's "%1$s" placeholder is replaced with the current time from date().
            String message = getString(R.string.body).replace("%1$s", date());
            // The subject is the subject string, a space, then the id from the arguments; id 42
            // gives the subject text followed by " 42".
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject) + " " + String.valueOf(arguments.getLong(TRANSACTION_ID)));
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));//Path for attach file
            intent.putExtra(Intent.EXTRA_TEXT, message);
            // The mailito string's "%1$s" placeholder is replaced with the recipient, and the
            // result is parsed as the intent's data URI.
            intent.setData(Uri.parse(getString(R.string.mailito).replace("%1$s", emailTo)));

            // NEW_TASK lets the mail app start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Utils.Logger(SeeDetailsBottomSheet.class.getName(), "Error - ShareViaEmail: " + e.toString());
            Toast.makeText(getContext(), R.string.error_cant_send_email, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Formats the current time as day/month/year, two spaces, a 24-hour time and the AM/PM marker;
     * for example, 9:05:09 pm on 14 March 2020 gives "14/03/2020  21:05:09 PM".
     */
    private String date() {
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss a");
        String sdt = df.format(new Date(System.currentTimeMillis()));
        return sdt;
    }

    /**
     * Returns print lines in a fixed order. Most fields add their label and value as two separate
     * entries, while currency, amount and status join label and value in one entry. The getString
     * calls with a default turn a missing or null value into "".
     */
    private ArrayList<String> getIntentData() {
        ArrayList<String> datas = new ArrayList<>();

        // The id entry, and some value entries, end in "\n", which adds a line break within the
        // entry.
        datas.add(getString(R.string.transaction_id) + " " + String.valueOf(arguments.getLong(TRANSACTION_ID, -1)) + "\n");
        datas.add(getString(R.string.name_on_card));datas.add(arguments.getString(CARD_NAME, "") + "\n");
        datas.add(getString(R.string.cardType));datas.add(arguments.getString(CARD_TYPE, "") + "\n");
        datas.add(getString(R.string.card_number));datas.add(arguments.getString(CARD_NUMBER, ""));
        datas.add(getString(R.string.currency) + " " +arguments.getString(CURRENCY, ""));
        // The date goes through toStringdate, so an unparseable date prints as "".
        datas.add(getString(R.string.date));datas.add(toStringdate(arguments.getString(DATE)));
        datas.add(getString(R.string.user_pay));datas.add(arguments.getString(EMAIL_USER,""));
        datas.add(getString(R.string.phone_number));datas.add(arguments.getString(PHONE, ""));
        datas.add(getString(R.string.address));datas.add(arguments.getString(ADDRESS, ""));
        datas.add(getString(R.string.amount) + " "+arguments.getString(AMOUNT, ""));
        datas.add(getString(R.string.status) + " "+arguments.getString(STATUS, ""));
        // The notes label is always added, but the notes text only when it is non-empty, so a null
        // or empty note leaves the label as the last entry.
        datas.add(getString(R.string.note));
        if(!arguments.getString(NOTES, "").isEmpty()) {
            datas.add(arguments.getString(NOTES, ""));
        }

        return datas;
    }
}
