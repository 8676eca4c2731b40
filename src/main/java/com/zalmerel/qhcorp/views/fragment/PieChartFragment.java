/*
 * Shows an order total and an order count as a two-slice pie chart, with matching color keys and
 * value labels. mAmount and mOrders are read, using keys taken from string resources, from the
 * arguments in onCreateView or from the Bundle given to each IChart callback (successful, today,
 * week, month). init is posted 100 ms later on a Handler and rebuilds the chart and legend from
 * those two fields. The chart is shown only when the order count is positive; otherwise the empty
 * placeholder replaces it.
 */
package com.zalmerel.qhcorp.views.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IChart;
import com.zalmerel.qhcorp.views.common.Utils;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

public class PieChartFragment extends BaseFragment implements IChart {

    private PieChartView piechart;
    private PieChartData data;

    /**
     * Set before each posted init runs; init reads only these two fields.
     */
    private double mAmount = 0;
    private int mOrders = 0;

    private TextView txtValueOrders, txtValueAmount;
    private RelativeLayout bgOrders, bgAmount;

    LinearLayout  piecharlayout;
    LinearLayout  chartEmptyLayout;

    public static PieChartFragment newIntance(Bundle bundle){
        PieChartFragment pieChartFragment = new PieChartFragment();
        pieChartFragment.setArguments(bundle);
        return pieChartFragment;
    }

    /**
     * Missing keys give the Bundle defaults of 0, which init then treats as an empty chart.
     */
    private void readArguments(Bundle bundle){
        mAmount = bundle.getDouble(getString(R.string.amount_key));
        mOrders = bundle.getInt(getString(R.string.order_key));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readArguments(getArguments());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_piechart, null, false);
        piechart = (PieChartView) view.findViewById(R.id.piechart);
        bgAmount = view.findViewById(R.id.bgAmount);
        txtValueOrders = view.findViewById(R.id.txtValueOrders);
        bgOrders = view.findViewById(R.id.bgOrders);
        txtValueAmount = view.findViewById(R.id.txtValueAmount);
        piecharlayout = view.findViewById(R.id.piecharlayout);
        chartEmptyLayout = view.findViewById(R.id.chartEmptyLayout);


        // init runs 100 ms after the view is returned, and every view it updates is bound above
        // before it is posted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 100);

        return view;
    }

    private void init() {
        List<SliceValue> values = new ArrayList<>();

        // Amount
        SliceValue sliceValue = new SliceValue((float) mAmount, Color.parseColor("#d97704"));
        values.add(sliceValue);
        bgAmount.setBackgroundColor(Color.parseColor("#d97704"));
        txtValueAmount.setText("$"+ Utils.getFormatDouble(mAmount));

        //Orders
        sliceValue = new SliceValue((float) mOrders, Color.parseColor("#2d2d2d"));
        values.add(sliceValue);
        bgOrders.setBackgroundColor(Color.parseColor("#2d2d2d"));
        txtValueOrders.setText(String.valueOf(mOrders));

        data = new PieChartData(values);
        data.setHasLabels(true);
        // Slice labels are drawn outside the pie, and only for the selected slice.
        data.setHasLabelsOnlyForSelected(true);
        data.setHasLabelsOutside(true);
        data.setHasCenterCircle(true);

        piechart.setPieChartData(data);

        // Visibility depends only on the order count: a non-zero amount with zero orders still
        // shows the empty layout.
        if(mOrders > 0){
            piecharlayout.setVisibility(View.VISIBLE);
            chartEmptyLayout.setVisibility(View.GONE);
        }else{
            piecharlayout.setVisibility(View.GONE);
            chartEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Bundle onClick() {
        return null;
    }

    @Override
    public void successful(Bundle bundle) {
        // mAmount holds the amount after a round trip through the text from Utils.getFormatDouble.
        // Apart from that, the four callbacks read the same keys and redraw the same way.
        mAmount = Double.valueOf(Utils.getFormatDouble(bundle.getDouble(getString(R.string.amount_key))));
        mOrders = bundle.getInt(getString(R.string.order_key));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 100);
    }

    @Override
    public void today(Bundle bundle) {
        mAmount = Double.valueOf(Utils.getFormatDouble(bundle.getDouble(getString(R.string.amount_key))));
        mOrders = bundle.getInt(getString(R.string.order_key));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 100);
    }

    @Override
    public void week(Bundle bundle) {

        mAmount = Double.valueOf(Utils.getFormatDouble(bundle.getDouble(getString(R.string.amount_key))));
        mOrders = bundle.getInt(getString(R.string.order_key));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 100);
    }

    @Override
    public void month(Bundle bundle) {

        mAmount = Double.valueOf(Utils.getFormatDouble(bundle.getDouble(getString(R.string.amount_key))));
        mOrders = bundle.getInt(getString(R.string.order_key));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 100);
    }
}
