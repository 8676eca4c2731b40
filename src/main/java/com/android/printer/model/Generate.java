package com.android.printer.model;

import com.android.printer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the fixed list of supported printers from parallel arrays.
 */
public class Generate {

    /**
     * Index i of every array describes the same printer. The loop runs to names.length, so each
     * other array needs at least as many entries.
     */
    private static final String[] names = {
            "Bluetooth thermal printer",    // MTH-80
            "Bluetooth thermal printer",    // RPP300-E
            "Bluetooth thermal printer",    // BlueTooth Printer
            "Bluetooth thermal printer",    // MPT-II
            "Bluetooth thermal printer"     // HS-T58BI
    };

    /**
     * These strings are compared exactly with paired Bluetooth device names in
     * PrinterBottomSheet.findBT.
     */
    private static final String[] models = {
        "MTH-80",
            "RPP300-E",
            "BlueTooth Printer",
            "MPT-II",
            "HS-T58BI"
    } ;

    private static final String[] urls_site =
    {
            "",
            "",
            "",
            "",
            ""
    };

    /**
     * Drawable resource ids, in the same order as models.
     */
    private static final Integer[] images = new Integer[] {
            R.drawable.ic_mth80,
            R.drawable.ic_rpp300e,
            R.drawable.ic_bluetoothprinter,
            R.drawable.ic_mptii,
            R.drawable.ic_hst58bi,
    };

    public static List<Object> getSupportPrinters()
    {
        // A new list is built on every call.
        List<Object> printers = new ArrayList<>();
        for(int i=0; i<names.length ;i++)
        {
            Printer printer = new Printer();
            printer.name = names[i];
            printer.model = models[i];
            printer.url = urls_site[i];
            printer.image = images[i];

            printers.add(printer);
        }

        return printers;
    }
}
