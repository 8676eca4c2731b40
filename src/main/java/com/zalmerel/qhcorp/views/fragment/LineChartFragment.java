/*
 * Draws sales data as a single line chart. A JSON list of ChartData, stored in a Bundle under
 * LINE_DATA, is parsed with Gson into chartData. init turns each entry into one point and draws
 * the line on a LineChartView with a fixed viewport. onCreateView reads the fragment arguments,
 * and each IChart callback (successful, today, week, month) reads the Bundle it receives. All of
 * them post init on a Handler 100 ms later, so chartData is set before init reads it.
 */
package com.zalmerel.qhcorp.views.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IChart;
import com.zalmerel.qhcorp.model.domain.ChartData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

public class LineChartFragment extends BaseFragment implements  IChart{

    public static final String LINE_DATA = "LINE_DATA";

    private List<ChartData> chartData;

    private LinearLayout chartEmptyLayout, linechartlayout;


    private int numberOfLines = 2;
    private int maxNumberOfLines = 4;
    /**
     * Sets the right edge of the fixed viewport: with 12 points the x range is 0 to 11.
     */
    private int numberOfPoints = 12;

    float[][] randomNumbersTab = new float[maxNumberOfLines][numberOfPoints];

    LineChartView lineChart;

    private LineChartData lineData;

    private boolean hasAxes = true;
    private boolean hasAxesNames = true;
    private boolean hasLines = true;
    private boolean hasPoints = true;
    private ValueShape shape = ValueShape.CIRCLE;
    private boolean isFilled = false;
    private boolean hasLabels = false;
    private boolean isCubic = false;
    private boolean hasLabelForSelected = false;



    public LineChartFragment() {
        super();
    }

    public static LineChartFragment newIntance(Bundle bundle){
        LineChartFragment lineChartFragment = new LineChartFragment();
        lineChartFragment.setArguments(bundle);
        return lineChartFragment;
    }

    private void readArguments(Bundle bundle){
        Gson gson = new Gson();
        // The TypeToken subclass keeps the generic ArrayList<ChartData> type, which a class
        // literal would lose to erasure, so Gson builds ChartData elements rather than maps.
        Type listType = new TypeToken<ArrayList<ChartData>>(){}.getType();
        String jsonArray = bundle.getString(LINE_DATA);
        chartData = gson.fromJson(jsonArray, listType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readArguments(getArguments());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_linechart, null, false);
        lineChart = (LineChartView) view.findViewById(R.id.lineChart);
        chartEmptyLayout = (LinearLayout)view.findViewById(R.id.chartEmptyLayout);
        linechartlayout = (LinearLayout)view.findViewById(R.id.linechartlayout);

        // init runs 100 ms after the view is returned. It touches lineChart and both layouts, so
        // they must be bound above before it is posted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 100);

        return view;
    }

    private void init() {
        List<Line> lines = new ArrayList<Line>();
        // The loop runs once, so exactly one line is built, colored with ChartUtils.COLORS[0].
        for (int i = 0; i < 1; ++i) {

            List<PointValue> values = new ArrayList<PointValue>();

            for (int j = 0; j < chartData.size(); ++j) {
                // Each entry becomes one point. x is totalOrders truncated to int, and y is
                // totalAmount turned into text and parsed as a float. For example, totalOrders 3
                // and totalAmount 250.5 give point (3, 250.5).
                values.add(new PointValue(chartData.get(j).totalOrders.intValue(), Float.valueOf(String.valueOf(chartData.get(j).totalAmount))));
            }

            Line line = new Line(values);
            line.setColor(ChartUtils.COLORS[i]);
            line.setShape(shape);
            line.setCubic(isCubic);
            line.setFilled(isFilled);
            line.setHasLabels(hasLabels);
            line.setHasLabelsOnlyForSelected(hasLabelForSelected);
            line.setHasLines(hasLines);
            line.setHasPoints(hasPoints);
            lines.add(line);
        }

        lineData = new LineChartData(lines);

        if (hasAxes) {
            Axis axisX = new Axis();
            Axis axisY = new Axis().setHasLines(true);
            lineData.setAxisXBottom(axisX);
            lineData.setAxisYLeft(axisY);
        } else {
            lineData.setAxisXBottom(null);
            lineData.setAxisYLeft(null);
        }

        lineData.setBaseValue(Float.NEGATIVE_INFINITY);
        lineChart.setLineChartData(lineData);

        // With automatic calculation off, the chart keeps the viewport set in resetViewport
        // instead of fitting it to the points.
        lineChart.setViewportCalculationEnabled(false);

        resetViewport();

        // The chart is shown and the empty placeholder hidden whatever the number of points, an
        // empty list included.
        chartEmptyLayout.setVisibility(View.GONE);
        linechartlayout.setVisibility(View.VISIBLE);

    }

    @Override
    public Bundle onClick() {

        return null;
    }

    /**
     * Copies the maximum viewport and fixes it to x from 0 to numberOfPoints - 1 and y from 0 to
     * 1000. It then applies the copy as both maximum and current viewport, so the visible window
     * equals the limit.
     */
    private void resetViewport() {
        // Fix viewport height range to (0,1000)
        final Viewport v = new Viewport(lineChart.getMaximumViewport());
        v.bottom = 0;
        v.top = 1000;
        v.left = 0;
        v.right = numberOfPoints - 1;
        lineChart.setMaximumViewport(v);
        lineChart.setCurrentViewport(v);
    }

    @Override
    public void successful(Bundle bundle) {
        readArguments(bundle);
        new Handler().postDelayed(this::init, 100);
    }

    @Override
    public void today(Bundle bundle) {
        readArguments(bundle);
        new Handler().postDelayed(this::init, 100);
    }

    @Override
    public void week(Bundle bundle) {
        readArguments(bundle);
        new Handler().postDelayed(this::init, 100);
    }

    @Override
    public void month(Bundle bundle) {
        readArguments(bundle);
        new Handler().postDelayed(this::init, 100);
    }
}
