/*
 * Builds the main screen from local storage first and then from the server. onCreate wires up the
 * lists, the chart-criteria radio group and three chart fragments, renders the stored data through
 * showAll and starts sync, which fetches the user's users and this month's payments and renders
 * again. payments and userName are the state the filters in refresh run over: showAll resets them
 * to everything, and search narrows them to a date range and one user. The bottom sheets opened
 * from the menu call back into refresh, which filters the history, runs a search, or redraws
 * currencies and charts.
 */
package com.zalmerel.qhcorp.views.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IChart;
import com.zalmerel.qhcorp.controller.api.IRefresh;
import com.zalmerel.qhcorp.controller.impl.ApplicationController;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.controller.impl.FilterByName;
import com.zalmerel.qhcorp.controller.impl.FilterByStatus;
import com.zalmerel.qhcorp.controller.impl.FilterTransactions;
import com.zalmerel.qhcorp.model.domain.ChartData;
import com.zalmerel.qhcorp.model.domain.Search;
import com.zalmerel.qhcorp.model.entities.Currency;
import com.zalmerel.qhcorp.model.entities.PaymentHistory;
import com.zalmerel.qhcorp.model.entities.User;
import com.zalmerel.qhcorp.views.adapter.CurrencyOptionAdapter;
import com.zalmerel.qhcorp.views.adapter.PaymentHistoryAdapter;
import com.zalmerel.qhcorp.views.adapter.UserAdapter;
import com.zalmerel.qhcorp.views.common.ChartCriteria;
import com.zalmerel.qhcorp.views.common.RefreshCriteria;
import com.zalmerel.qhcorp.views.common.Utils;
import com.zalmerel.qhcorp.views.fragment.BarChartFragment;
import com.zalmerel.qhcorp.views.fragment.LineChartFragment;
import com.zalmerel.qhcorp.views.fragment.PieChartFragment;
import com.zalmerel.qhcorp.views.widget.AppSettingBottomSheet;
import com.zalmerel.qhcorp.views.widget.FiltersBottomSheet;
import com.zalmerel.qhcorp.views.widget.SearchBottomSheet;
import com.zalmerel.qhcorp.views.widget.SeeDetailsBottomSheet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The main screen: the payment history (synced from the server, searched and filtered), the charts
 * of the logged-in user's successful payments and the user's users.
 */
public class MainActivity extends AppCompatActivity implements IRefresh {

    private IApplicationController applicationController;
    private User user;
    /**
     * The logged-in user's children, in the order the search sheet lists them after its first,
     * all-payments entry; search maps a position back to this list by subtracting one.
     */
    private List<User> users = new ArrayList<>();
    /**
     * The payments the filters run over: all stored ones, or those of the last search's dates.
     */
    private List<PaymentHistory> payments = new ArrayList<>();
    /**
     * The name FilterByName keeps, all_payment for every user.
     */
    private String userName;
    /**
     * Set from the radio group; getChartData passes it to the controller, and showCharts picks the
     * chart method by it.
     */
    private ChartCriteria criteria = ChartCriteria.SUCCESSFUL;
    /**
     * The bar, pie and line fragments, each redrawn by showCharts.
     */
    private IChart[] charts;
    private RecyclerView recycleViewHistory, recycleViewUsers, recycleViewCurrency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_main));

        applicationController = ControllerManager.Instance().getApplicationController(this);
        user = applicationController.getUserInfo(Utils.getSession(this));
        userName = getString(R.string.all_payment);

        recycleViewHistory = findViewById(R.id.recycleViewHistory);
        recycleViewHistory.setLayoutManager(new LinearLayoutManager(this));
        recycleViewUsers = findViewById(R.id.recycleViewUsers);
        recycleViewUsers.setLayoutManager(new LinearLayoutManager(this));
        recycleViewCurrency = findViewById(R.id.recycleViewCurrency);
        recycleViewCurrency.setLayoutManager(new LinearLayoutManager(this));

        ((RadioGroup) findViewById(R.id.radioGroupCriteria)).setOnCheckedChangeListener((group, checkedId) -> {
            // Any other id, including -1 when the group is cleared, falls back to SUCCESSFUL.
            if (checkedId == R.id.criteriaToday) criteria = ChartCriteria.TODAY;
            else if (checkedId == R.id.criteriaWeek) criteria = ChartCriteria.WEEK;
            else if (checkedId == R.id.criteriaMonth) criteria = ChartCriteria.MONTH;
            else criteria = ChartCriteria.SUCCESSFUL;
            // The data are computed anew rather than reused, since getChartData reads criteria.
            showCharts();
        });

        // criteria is still SUCCESSFUL here, so the fragments start with that data; all three
        // share one bundle.
        Bundle chartData = getChartData();
        BarChartFragment barChart = BarChartFragment.newIntance(chartData);
        PieChartFragment pieChart = PieChartFragment.newIntance(chartData);
        LineChartFragment lineChart = LineChartFragment.newIntance(chartData);
        charts = new IChart[]{barChart, pieChart, lineChart};
        // All three fragments are added in one transaction, so they appear together.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.barChartContainer, barChart).add(R.id.pieChartContainer, pieChart).add(R.id.lineChartContainer, lineChart).commit();

        // The stored data show at once; sync replaces them with the server's when it answers.
        showAll();
        sync();
    }

    /**
     * ScanCardActivity sets resetDates after a charged payment: the history is synced again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Utils.resetDates) {
            // The flag is cleared before syncing, so a later resume doesn't sync again for the
            // same payment.
            Utils.resetDates = false;
            sync();
        }
    }

    /**
     * Stores the user's users (processPayment keeps only payments of stored users), then the
     * payments of this month.
     */
    private void sync() {
        // The server takes its dates as month/day/year, the same pattern search uses and the
        // stored payment dates are parsed with.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        Pair<Date, Date> month = Utils.getMonth();
        ((ApplicationController) applicationController).makeAllUsersRequest(ControllerManager.Instance().getConnectionController(), (okUsers, resultUsers, codeUsers) ->
                applicationController.getSync((success, result, statusCode) -> {
                    // The payments request is made inside the users callback whatever that
                    // callback's outcome, so it starts only after the users request answers; on
                    // success only the first result string is processed.
                    if (success) {
                        ((ApplicationController) applicationController).processSyncResponse(result.get(0), (ok, processed, code) -> runOnUiThread(() -> {
                            showAll();
                            showCharts();
                        }));
                    } else {
                        runOnUiThread(() -> onError(result, statusCode));
                    }
                }, user.getUser_email(), format.format(month.first), format.format(month.second)));
    }

    private void showAll() {
        // Loads every stored payment and resets the name filter to everyone, so an earlier search
        // no longer narrows the list.
        payments = applicationController.getDaoSession().getPaymentHistoryDao().loadAll();
        userName = getString(R.string.all_payment);
        users = applicationController.getChildrenOfUser(user);
        recycleViewUsers.setAdapter(new UserAdapter(this, users));
        // Re-runs the status and name filters over the reloaded payments.
        refresh(RefreshCriteria.FILTERS, null);
        showCurrencies();
    }

    private void onError(List<String> result, int statusCode) {
        // A 403 answer sends the user back to login; clearing the task keeps the back button from
        // returning to this screen, and finish ends it.
        if (statusCode == 403) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            // Otherwise the first string of the result is shown as the message.
            Toast.makeText(this, result.get(0), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void refresh(RefreshCriteria criteria, HashMap<String, Object> data) {
        // data is read only for SEARCH; FILTERS and the other criteria pass null.
        if (criteria == RefreshCriteria.SEARCH) {
            search(data);
        } else if (criteria == RefreshCriteria.FILTERS) {
            FilterTransactions filterTransactions = new FilterTransactions();
            // The status comes from the saved setting in Utils.getFilter and the name from
            // userName; both filters run in turn over payments.
            filterTransactions.addFilter(new FilterByStatus(Utils.getFilter(this), this));
            filterTransactions.addFilter(new FilterByName(userName, this));
            // A new adapter is set each time. Its details callback opens the details sheet, and
            // its other callback, given a payment, syncs the history again.
            recycleViewHistory.setAdapter(new PaymentHistoryAdapter(this, filterTransactions.applyFilter(payments), this::onSeeDetails, payment -> sync()));
        } else {
            // Any other criteria, such as CURRENCY after a currency is picked, redraws the
            // currency list and the charts, which read the currency.
            showCurrencies();
            showCharts();
        }
    }

    /**
     * Fetches the payments of the chosen user (position 0: all) between the dates, then lists the
     * stored ones of those days; the user is kept for FilterByName.
     */
    private void search(HashMap<String, Object> data) {
        // The position counts the all-payments entry first, as onOptionsItemSelected builds the
        // list.
        int position = (int) data.get("select_user_position");
        Date initial = (Date) data.get("initial");
        Date end = (Date) data.get("end");
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        Search search = new Search();
        search.all = position == 0;
        // Position 2, for example, is users.get(1), the second child, whose email narrows the
        // request.
        if (!search.all) search.email = users.get(position - 1).getUser_email();
        search.initial_date = format.format(initial);
        search.end_date = format.format(end);

        applicationController.getSearchService((success, result, statusCode) -> runOnUiThread(() -> {
            if (!success) {
                onError(result, statusCode);
                return;
            }
            // The list is rebuilt from storage rather than from the search result: each stored
            // payment whose day falls in the range is kept, whatever its user.
            payments = new ArrayList<>();
            for (PaymentHistory payment : applicationController.getDaoSession().getPaymentHistoryDao().loadAll()) {
                Date day = Utils.convertStringToDate(payment.getDate(), "MM/dd/yyyy");
                // Both ends are inclusive: a payment on the end day parses to that day's midnight,
                // so it is kept when end is that same midnight.
                if (!day.before(initial) && !day.after(end)) payments.add(payment);
            }
            // userName is set here so that FilterByName narrows the date range to the chosen
            // user's full name.
            userName = search.all ? getString(R.string.all_payment) : users.get(position - 1).getName() + " " + users.get(position - 1).getLastname();
            // The filters run only after payments and userName are both set.
            refresh(RefreshCriteria.FILTERS, null);
        }), search);
    }

    private void onSeeDetails(PaymentHistory payment) {
        // Every field the sheet shows is passed in, with the amount formatted by
        // Utils.getFormatDouble.
        SeeDetailsBottomSheet.newInstance(payment.getServerId(), payment.getCard_name(), payment.getCard_type(), payment.getCard_number(),
                payment.getCurrency(), payment.getSecurity_code(), payment.getDate(), payment.getUser_email(), payment.getUser_phone(),
                payment.getUser_address(), Utils.getFormatDouble(payment.getAmount()), payment.getStatus(), payment.getNotes(), payment.getTips(), payment.getName())
                .show(getSupportFragmentManager(), SeeDetailsBottomSheet.TAG);
    }

    private void showCurrencies() {
        List<HashMap<String, Object>> options = new ArrayList<>();
        for (Currency currency : applicationController.getCurrencies()) {
            HashMap<String, Object> option = new HashMap<>();
            option.put("title", currency.getName());
            // Only the currency whose name equals the saved one is marked selected.
            option.put("selected", currency.getName().equals(Utils.getCurrency(this)));
            options.add(option);
        }
        recycleViewCurrency.setAdapter(new CurrencyOptionAdapter(this, options, option -> {
            // The chosen title is saved first, so the refresh that follows marks it and the charts
            // sum in that currency.
            Utils.setCurrency(this, ((HashMap<String, Object>) option).get("title").toString());
            refresh(RefreshCriteria.CURRENCY, null);
        }));
    }

    /**
     * The chart fragments read the order count and amount summed over the days, and the days
     * themselves (LINE_DATA).
     */
    private Bundle getChartData() {
        // Both range ends are the start of today, with criteria passed alongside.
        Date today = Utils.startDate(new Date());
        List<ChartData> days = applicationController.getTotalAndAmountOrders(user.getId(), Utils.getCurrency(this), today, today, criteria);
        int orders = 0;
        double amount = 0;
        // Totals over all the days returned: for example, days of 3 orders for 10.0 and 2 orders
        // for 5.5 give 5 orders and 15.5.
        for (ChartData day : days) {
            orders += day.totalOrders;
            amount += day.totalAmount;
        }
        Bundle bundle = new Bundle();
        // The keys are string resources, so the fragments can read the values under the same
        // names.
        bundle.putInt(getString(R.string.order_key), orders);
        bundle.putDouble(getString(R.string.amount_key), amount);
        // The line chart also gets the days themselves, as JSON.
        bundle.putString(LineChartFragment.LINE_DATA, new Gson().toJson(days));
        return bundle;
    }

    private void showCharts() {
        Bundle chartData = getChartData();
        // Every chart gets the same bundle; the method called tells it which criteria the data are
        // for.
        for (IChart chart : charts) {
            if (criteria == ChartCriteria.TODAY) chart.today(chartData);
            else if (criteria == ChartCriteria.WEEK) chart.week(chartData);
            else if (criteria == ChartCriteria.MONTH) chart.month(chartData);
            else chart.successful(chartData);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_search) {
            // The first entry is the all-payments choice, followed by the children's emails in
            // users order, which is what lets search subtract one from the chosen position.
            ArrayList<CharSequence> emails = new ArrayList<>();
            emails.add(getString(R.string.all_payment));
            for (User child : users) emails.add(child.getUser_email());
            Bundle args = new Bundle();
            args.putCharSequenceArrayList(SearchBottomSheet.ALL_PAYMENT, emails);
            SearchBottomSheet.newInstance(args).show(getSupportFragmentManager(), SearchBottomSheet.TAG);
        } else if (id == R.id.menu_filters) {
            new FiltersBottomSheet().show(getSupportFragmentManager(), FiltersBottomSheet.TAG);
        } else if (id == R.id.menu_payment) {
            startActivity(new Intent(this, PaymentActivity.class));
        } else if (id == R.id.menu_scan_card) {
            startActivity(new Intent(this, ScanCardActivity.class));
        } else if (id == R.id.menu_create_user) {
            startActivity(new Intent(this, CreateUserActivity.class));
        } else if (id == R.id.menu_option) {
            new AppSettingBottomSheet().show(getSupportFragmentManager(), AppSettingBottomSheet.TAG);
        } else {
            // Items not handled here go to the superclass; the handled ones return true as
            // consumed.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
