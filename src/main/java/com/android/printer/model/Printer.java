package com.android.printer.model;

/**
 * Plain data holder filled by Generate. image holds a drawable resource id, and model doubles as
 * the Bluetooth device name to match.
 */
public class Printer {
    public String name;
    public String model;
    public String url;
    public Integer image;
}
