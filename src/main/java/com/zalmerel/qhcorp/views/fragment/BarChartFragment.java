/*
 * Draws a two-column chart that sets a money amount beside an order count, with a colored legend
 * box and value text for each column. When there are no orders, an empty-state layout takes the
 * chart's place. The two values come from the arguments at creation and later from the IChart
 * callbacks successful, today, week and month. Each of these stores the values in mAmount and
 * mOrders and posts init to run 100 ms later. init rebuilds the whole chart from those two fields,
 * so whichever values were stored last are what gets drawn. onClick always returns null.
 */
package com.zalmerel.qhcorp.views.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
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

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;

public class BarChartFragment extends BaseFragment implements IChart {

    /**
     * barcharlayout and chartEmptyLayout are shown one at a time, chosen by mOrders at the end of
     * init.
     */
    LinearLayout barcharlayout, chartEmptyLayout;
    RelativeLayout bgAmount, bgOrders;
    private ColumnChartView barchart;
    private ColumnChartData dataBarChart;
    TextView txtValueAmount, txtValueOrders;
    /**
     * The two chart inputs: readArguments and the four IChart callbacks write them, and init reads
     * them.
     */
    private double mAmount = 0;
    private int mOrders = 0;

    /**
     * The bundle must carry the order_key and amount_key entries; a missing entry reads as 0.
     */
    public static BarChartFragment newIntance(Bundle args) {
        BarChartFragment barChartFragment = new BarChartFragment();
        barChartFragment.setArguments(args);
        return barChartFragment;
    }

    private void readArguments(Bundle args) {
        // The bundle keys are string resources, so getString needs the fragment attached to a
        // context.
        mOrders = args.getInt(getString(R.string.order_key));
        mAmount = args.getDouble(getString(R.string.amount_key));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readArguments(getArguments());
        View layoutView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_barchart, null, false);
        barchart = layoutView.findViewById(R.id.barchart);
        bgAmount = layoutView.findViewById(R.id.bgAmount);
        txtValueAmount = layoutView.findViewById(R.id.txtValueAmount);
        txtValueOrders = layoutView.findViewById(R.id.txtValueOrders);
        bgOrders = layoutView.findViewById(R.id.bgOrders);
        barcharlayout = layoutView.findViewById(R.id.barcharlayout);
        chartEmptyLayout = layoutView.findViewById(R.id.chartEmptyLayout);

        // The no-argument Handler binds to the thread running onCreateView, so init runs on that
        // looper 100 ms after the view is returned.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 100);

        return layoutView;
    }

    /**
     * Column 0 shows mAmount and column 1 shows mOrders, each with one subcolumn, and each axis
     * label is the column's own value as text. For example, mAmount 1234.5 and mOrders 7 give bars
     * of height 1234.5 and 7, labelled with getFormatDouble(1234.5) and "7".
     */
    private void init() {
        int numSubcolumns = 1;
        int numColumns = 2;
        String[] axisData = new String[numColumns];
        List<Column> dataBarChartList = new ArrayList<Column>();
        List<SubcolumnValue> dataList;
        float maxColumn = (float) mAmount;

        for (int i = 0; i < numColumns; ++i) {

            if (maxColumn < mOrders) {
                maxColumn = mOrders;
            }

            dataList = new ArrayList<SubcolumnValue>();

            for (int j = 0; j < numSubcolumns; ++j) {

                // i picks the series. The legend box and value text for that series are set in the
                // same branch, once each since numSubcolumns is 1.
                if (i == 0) {
                    dataList.add(new SubcolumnValue((float) mAmount, Color.parseColor("#d97704")));
                    axisData[i] = String.valueOf(Utils.getFormatDouble(mAmount));
                    bgAmount.setBackgroundColor(Color.parseColor("#d97704"));
                    // The amount text gets a "$" prefix; the order count is shown plain.
                    txtValueAmount.setText("$" + Utils.getFormatDouble(mAmount));
                } else {
                    dataList.add(new SubcolumnValue(mOrders, Color.parseColor("#2d2d2d")));
                    axisData[i] = String.valueOf(mOrders);
                    bgOrders.setBackgroundColor(Color.parseColor("#2d2d2d"));
                    txtValueOrders.setText(String.valueOf(mOrders));
                }
            }

            Column column = new Column(dataList);
            column.setHasLabels(true);
            // Value labels appear only on the column the user selects.
            column.setHasLabelsOnlyForSelected(true);
            dataBarChartList.add(column);

        }
        dataBarChart = new ColumnChartData(dataBarChartList);

        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        int maxAxisX = 2;
        for (int i = 0; i < numColumns; ++i) {
            // Each AxisValue sits at column index i, so its label lines up under the matching bar.
            axisValues.add(new AxisValue(i, axisData[i].toCharArray()));
            if (numColumns > maxAxisX) {
                if (maxAxisX < axisData[i].toCharArray().length) {
                    maxAxisX = axisData[i].toCharArray().length;
                }
            }
        }

        // setMaxLabelChars(10) sizes the bottom axis for labels of up to 10 characters.
        Axis axisX = new Axis(axisValues).setMaxLabelChars(10).setTextColor(Color.BLACK);

        dataBarChart.setAxisXBottom(axisX);

        barchart.setColumnChartData(dataBarChart);
        barchart.setZoomType(ZoomType.HORIZONTAL);

        // A copy of the computed maximum viewport becomes both the maximum and the current
        // viewport, so the chart opens on its full range; horizontal zoom and scrolling are then
        // allowed.
        Viewport v = new Viewport(barchart.getMaximumViewport());
        barchart.setMaximumViewport(v);
        barchart.setCurrentViewport(v);
        barchart.setViewportCalculationEnabled(true);
        barchart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);

        // Only the order count decides the empty state: with mOrders 0 the chart is hidden even
        // when mAmount is above zero.
        if (mOrders > 0) {
            barcharlayout.setVisibility(View.VISIBLE);
            chartEmptyLayout.setVisibility(View.GONE);
        } else {
            chartEmptyLayout.setVisibility(View.VISIBLE);
            barcharlayout.setVisibility(View.GONE);
        }
    }

    @Override
    public Bundle onClick() {
        return null;
    }


    /**
     * The amount goes through Utils.getFormatDouble and back through Double.valueOf, so the
     * formatted text must parse as a double. The stored value is therefore the formatted one.
     */
    @Override
    public void successful(Bundle args) {
        mOrders = args.getInt(getString(R.string.order_key));
        mAmount = Double.valueOf(Utils.getFormatDouble(args.getDouble(getString(R.string.amount_key))));

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 100);
    }

    /**
     * Same update as successful: store the new values, then redraw after 100 ms.
     */
    @Override
    public void today(Bundle args) {
        mOrders = args.getInt(getString(R.string.order_key));
        mAmount = Double.valueOf(Utils.getFormatDouble(args.getDouble(getString(R.string.amount_key))));

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 100);
    }

    /**
     * Same update as successful, for the weekly figures passed in.
     */
    @Override
    public void week(Bundle args) {
        mOrders = args.getInt(getString(R.string.order_key));
        mAmount = Double.valueOf(Utils.getFormatDouble(args.getDouble(getString(R.string.amount_key))));

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 100);
    }

    /**
     * Same update as successful, for the monthly figures passed in.
     */
    @Override
    public void month(Bundle args) {
        mOrders = args.getInt(getString(R.string.order_key));
        mAmount = Double.valueOf(Utils.getFormatDouble(args.getDouble(getString(R.string.amount_key))));

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 100);
    }
}
