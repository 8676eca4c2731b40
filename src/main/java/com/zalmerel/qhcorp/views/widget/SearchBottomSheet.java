/*
 * A bottom-sheet dialog where the user picks a start date, an end date and an entry from a list
 * passed in the arguments, then starts a search. setupDialog reads the arguments, gets the
 * application controller and inflates the layout; 100 ms later init wires the date pickers, fills
 * in the default dates and sets up the spinner. Each finishing path ends by handing the host
 * activity, cast to IRefresh, the map from getReturnDateRange with RefreshCriteria.SEARCH. The
 * dates live twice: as the text shown, which is what gets sent and parsed, and as integer fields
 * that seed the pickers.
 */
package com.zalmerel.qhcorp.views.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialogFragment;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.zalmerel.email.EmailController;
import com.zalmerel.email.EmailPreparedTask;
import com.zalmerel.email.IEmailPrepared;
import com.zalmerel.email.broadcast.IResultReceiverCallBack;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.api.IRefresh;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.model.domain.Search;
import com.zalmerel.qhcorp.views.activity.LoginActivity;
import com.zalmerel.qhcorp.views.common.RefreshCriteria;
import com.zalmerel.qhcorp.views.common.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

public class SearchBottomSheet extends BottomSheetDialogFragment {
    private CircularProgressButton btnSearchHistory;

    TextView editDateFirts;
    LinearLayout labelDateFirts;

    TextView editDateEnd;
    LinearLayout labelDateEnd;
    IControllerManager controllerManager;

    public final static String TAG = "SearchBottomSheet";
    /**
     * Bundle key for the CharSequence list that readArguments loads into usertopay and init shows
     * in the spinner.
     */
    public final static String ALL_PAYMENT = "ALL_PAYMENT";
    private IApplicationController applicationController;

    /**
     * Stays null when the bundle has no list under ALL_PAYMENT; init then gives the adapter an
     * empty list instead.
     */
    ArrayList<CharSequence> usertopay = null;
    private Spinner spinnerAllPayment;
    /**
     * Months are zero-based as in Calendar and DatePickerDialog, and every displayed text adds 1,
     * so a stored month of 11 shows as 12.
     */
    int mYearFirts = 0, mMonthFirts = 0, mDayFirts = 0;
    int mYearEnd = 0, mMonthEnd = 0, mDayEnd = 0;

    /**
     * Whatever is passed here is what readArguments reads, and it calls a method on the bundle, so
     * args must not be null.
     */
    public static SearchBottomSheet newInstance(Bundle args) {
        SearchBottomSheet myFragment = new SearchBottomSheet();
        myFragment.setArguments(args);
        return myFragment;
    }


    private void readArguments(Bundle bundle) {
        usertopay = bundle.getCharSequenceArrayList(ALL_PAYMENT);
    }


    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Arguments are read before init runs, so usertopay is ready when the spinner adapter is
        // built.
        readArguments(getArguments());
        controllerManager = ControllerManager.Instance();
        applicationController = controllerManager.getApplicationController(getContext());

        View contentView = View.inflate(getContext(), R.layout.layout_search_history, null);
        btnSearchHistory = contentView.findViewById(R.id.btnSearchHistory);
        btnSearchHistory.setOnClickListener(searchHistoryClickListener);

        spinnerAllPayment = contentView.findViewById(R.id.spinnerAllPayment);

        labelDateFirts = contentView.findViewById(R.id.labelDateFirts);
        editDateFirts = contentView.findViewById(R.id.editDateFirts);

        labelDateEnd = contentView.findViewById(R.id.labelDateEnd);
        editDateEnd = contentView.findViewById(R.id.editDateEnd);

        dialog.setContentView(contentView);
        // init needs the views looked up above and the content view already set. It is posted on a
        // Handler bound to the current thread's looper rather than called directly.
        new Handler().postDelayed(() -> this.init(), 100);
    }

    private void init() {
        labelDateFirts.setOnClickListener(v -> onShowStartPickerDate());
        labelDateEnd.setOnClickListener(v -> onShowEndPickerDate());
        Calendar calendar = Calendar.getInstance();

        mYearFirts = calendar.get(Calendar.YEAR);
        mMonthFirts = calendar.get(Calendar.MONTH);
        mDayFirts = calendar.get(Calendar.DAY_OF_MONTH);
        // Shows month/day/year without zero padding, so a day of 5 appears as 5, not 05.
        editDateFirts.setText((mMonthFirts + 1) + "/" + mDayFirts + "/" + mYearFirts);

        // Adding one day rolls over month and year as needed, so on the last day of December the
        // end date becomes month 0, day 1 of the next year.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        mYearEnd = calendar.get(Calendar.YEAR);
        mMonthEnd = calendar.get(Calendar.MONTH);
        mDayEnd = calendar.get(Calendar.DAY_OF_MONTH);
        editDateEnd.setText((mMonthEnd + 1) + "/" + mDayEnd + "/" + mYearEnd);

        // The layout resource is used for both the closed spinner and its dropdown rows, since no
        // separate dropdown view is set.
        ArrayAdapter<CharSequence> adapterAllPayments = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item_text, usertopay == null ? new ArrayList<CharSequence>() : usertopay);
        spinnerAllPayment.setAdapter(adapterAllPayments);
        spinnerAllPayment.setOnItemSelectedListener(allPaymentListener);

    }

    /**
     * Casts the host activity to IRefresh, which fails if the fragment is detached
     * (requireNonNull) or the activity does not implement it, then dismisses the sheet.
     */
    View.OnClickListener searchHistoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((IRefresh) Objects.requireNonNull(SearchBottomSheet.this.getActivity())).refresh(RefreshCriteria.SEARCH, getReturnDateRange());
            dismiss();
        }
    };
    /**
     * Nothing is stored on selection; the other methods read the spinner's current position or
     * item directly when they need it.
     */
    AdapterView.OnItemSelectedListener allPaymentListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };


    /**
     * The picker opens at the stored start date. Its callback updates both the text and the
     * fields, so the next opening starts from the last choice.
     */
    private void onShowStartPickerDate() {
        new DatePickerDialog(Objects.requireNonNull(getContext()),
                (datepicker, selectedyear, selectedmonth, selectedday) -> {
                    editDateFirts.setText(new StringBuilder()
                            .append((selectedmonth + 1)).append("/")
                            .append(selectedday).append("/")
                            .append(selectedyear));
                    mYearFirts = selectedyear;
                    mMonthFirts = selectedmonth;
                    mDayFirts = selectedday;
                }, mYearFirts, mMonthFirts, mDayFirts).show();
    }

    /**
     * Same as the start picker, but for the end-date text and fields.
     */
    private void onShowEndPickerDate() {
        new DatePickerDialog(getContext(),
                (datepicker, selectedyear, selectedmonth, selectedday) -> {
                    editDateEnd.setText(new StringBuilder()
                            .append((selectedmonth + 1)).append("/")
                            .append(selectedday).append("/")
                            .append(selectedyear));
                    mYearEnd = selectedyear;
                    mMonthEnd = selectedmonth;
                    mDayEnd = selectedday;
                }, mYearEnd, mMonthEnd, mDayEnd).show();
    }

    /**
     * Delegates to the service-based search path.
     */
    private void onSearch() {
        OnSyncService();
    }

    /**
     * Locks the sheet, then builds a Search where spinner position 0 means all entries and any
     * other position uses that item's text as the email.
     */
    private void OnSyncMail() {

        btnSearchHistory.startAnimation();
        setCancelable(false);
        Search search = new Search();
        if (spinnerAllPayment.getSelectedItemPosition() == 0) {
            search.all = true;
        } else {
            search.all = false;
            search.email = spinnerAllPayment.getSelectedItem().toString();
        }

        search.initial_date = editDateFirts.getText().toString();
        search.end_date = editDateEnd.getText().toString();
        Pair<String, String> nauta = Utils.getNauta(getContext());
        // Both parts of the pair from Utils.getNauta must be non-empty, otherwise a toast is shown
        // and nothing is sent.
        if (nauta.first.isEmpty() || nauta.second.isEmpty()) {
            Toast.makeText(getContext(), R.string.account_nauta_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // The query string is built by plain concatenation of the email and the displayed date
        // texts, with no URL encoding.
        String keyRemote = getString(R.string.URL_SERVER) + getString(R.string.URL_MAKE_PAYMENT_V1) + "?user_email=" + search.email + "&initial_date=" + search.initial_date + "&end_date=" + search.end_date;
        String keyMethod = "GET";
        // The response is written to a file in the app's external Documents directory under a
        // random UUID name. keyId is a second, independent UUID.
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), UUID.randomUUID().toString() + ".gzip");

        String keyOutputPath = file.getAbsolutePath();
        String keyId = UUID.randomUUID().toString();
        String keyToken = Utils.getToken(getContext());


        // Two stages: this task prepares the request, and only its onSuccess hands the resulting
        // bundle to EmailController.send. The send success path refreshes the host and dismisses.
        // Both error paths show a toast.
        EmailPreparedTask task = new EmailPreparedTask(getContext(), nauta.first, nauta.second, new JSONObject(), keyRemote, keyMethod, keyToken, keyId, keyOutputPath, new IEmailPrepared() {
            @Override
            public void onSuccess(Bundle _EmailData) {
                EmailController emailController = EmailController.getInstance(getContext());
                emailController.send(_EmailData, new IResultReceiverCallBack() {
                    @Override
                    public void onSuccess(Object result) {
                        Toast.makeText(getContext(), getString(R.string.notify_you_shortly), Toast.LENGTH_LONG).show();
                        ((IRefresh) getActivity()).refresh(RefreshCriteria.SEARCH, getReturnDateRange());
                        dismiss();
                    }

                    @Override
                    public void onError(Exception ex) {
                        Toast.makeText(getContext(), R.string.verify_account_nauta, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                Toast.makeText(getContext(), R.string.verify_assign_permission_app, Toast.LENGTH_LONG).show();
            }
        });

        task.execute();


    }

    /**
     * Locks the sheet and starts the button animation, then builds the same Search as the mail
     * path and passes it to the application controller's search service.
     */
    private void OnSyncService() {

        btnSearchHistory.startAnimation();
        setCancelable(false);
        Search search = new Search();
        if (spinnerAllPayment.getSelectedItemPosition() == 0) {
            search.all = true;
        } else {
            search.all = false;
            search.email = spinnerAllPayment.getSelectedItem().toString();
        }

        search.initial_date = editDateFirts.getText().toString();
        search.end_date = editDateEnd.getText().toString();


        // Three outcomes: success refreshes the host and dismisses. Status 403 starts
        // LoginActivity with NEW_TASK and CLEAR_TASK, which replaces the whole back stack.
        // Anything else unlocks the sheet and restores the button.
        applicationController.getSearchService((success, result, statusCode) -> {
            if (success) {
                ((IRefresh) Objects.requireNonNull(getActivity())).refresh(RefreshCriteria.SEARCH, getReturnDateRange());
                dismiss();
            } else if ((statusCode == 403)) {
                Intent ii = new Intent(getContext(), LoginActivity.class);
                ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(ii);
                dismiss();
            } else {
                setCancelable(true);
                btnSearchHistory.stopAnimation();
                // Shows the first element of result, so failure callbacks are expected to carry at
                // least one message.
                Toast.makeText(getContext(), result.get(0), Toast.LENGTH_LONG).show();
                // The revert callback puts back the search label after the animation reverts the
                // button.
                btnSearchHistory.revertAnimation(() -> btnSearchHistory.setText(getString(R.string.search)));
            }

        }, search);
    }


    /**
     * Parses the displayed texts with the pattern MM/dd/yyyy, so the result depends on how Utils
     * parses unpadded text such as 3/5. It returns a map with keys initial, end and
     * select_user_position, where position 0 again stands for all entries.
     */
    private HashMap<String, Object> getReturnDateRange() {
        Date initialDate = Utils.convertStringToDate(editDateFirts.getText().toString(), "MM/dd/yyyy");
        Date endDate = Utils.convertStringToDate(editDateEnd.getText().toString(), "MM/dd/yyyy");
        HashMap<String, Object> params = new HashMap<>();
        params.put("initial", initialDate);
        params.put("end", endDate);
        params.put("select_user_position", spinnerAllPayment.getSelectedItemPosition());
        return params;
    }

}
