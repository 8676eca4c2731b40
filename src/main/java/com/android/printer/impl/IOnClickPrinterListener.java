package com.android.printer.impl;

/**
 * Receives the tapped list item. PrinterActivity casts it to Printer.
 */
public interface IOnClickPrinterListener {

    void onClickPrinter(final Object object);
}
