package com.android.printer.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.android.printer.R;
import com.android.printer.adapter.PrinterAdapter;
import com.android.printer.impl.IOnClickPrinterListener;
import com.android.printer.model.Generate;
import com.android.printer.model.Printer;
import com.android.printer.widget.PrinterBottomSheet;

/**
 * Shows the supported printers and passes the caller's PRINTER_DATA lines to the printer sheet
 * chosen by the user.
 */
public class PrinterActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recycleViewPrinter;

    public static final String PRINTER_DATA = "PRINTER_DATA";
    Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer);

        // Extras are optional. Without them bundle stays null, and the listener passes null as the
        // data lines.
        if(getIntent().getExtras() != null){
            bundle = getIntent().getExtras();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.bluetooth_thermal_printer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        recycleViewPrinter = (RecyclerView) findViewById(R.id.recycleViewPrinter);
        recycleViewPrinter.setHasFixedSize(true);
        // Two printer cards per row.
        recycleViewPrinter.setLayoutManager(new GridLayoutManager(getBaseContext(),2));

        initAdapter();
    }

    private void initAdapter()
    {
        PrinterAdapter printerAdapter = new PrinterAdapter(getBaseContext(), Generate.getSupportPrinters(), iOnClickPrinterListener);
        recycleViewPrinter.setAdapter(printerAdapter);
    }

    private IOnClickPrinterListener iOnClickPrinterListener = new IOnClickPrinterListener() {


        @Override
        public void onClickPrinter(Object object) {

            Bundle bundle1 = new Bundle();
            // The cast relies on every adapter item being a Printer, as
            // Generate.getSupportPrinters builds them. The model is later matched against the
            // paired Bluetooth device name.
            bundle1.putString(PrinterBottomSheet.PRINTER_MODEL, ((Printer) object).model);
            bundle1.putStringArrayList(PrinterBottomSheet.DATA, bundle != null ? bundle.getStringArrayList(PRINTER_DATA) : null);

            final PrinterBottomSheet printerBottomSheet = PrinterBottomSheet.newInstance(bundle1);

            printerBottomSheet.show(getSupportFragmentManager(), PrinterBottomSheet.TAG);
        }
    };

    /**
     * Up closes this screen instead of navigating to a parent activity.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
