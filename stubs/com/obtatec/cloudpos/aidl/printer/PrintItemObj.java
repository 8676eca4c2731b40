// Stand-in for the device SDK's printer text line (com.obtatec.cloudpos.aidl.printer.PrintItemObj; outside code, not served).
package com.obtatec.cloudpos.aidl.printer;

public class PrintItemObj {

    public enum ALIGN { LEFT, CENTER, RIGHT }

    private final String text;
    private final int fontSize;
    private final boolean isBold;
    private final ALIGN align;

    public PrintItemObj(String text) {
        this(text, 8);
    }

    public PrintItemObj(String text, int fontSize) {
        this(text, fontSize, false);
    }

    public PrintItemObj(String text, int fontSize, boolean isBold) {
        this(text, fontSize, isBold, ALIGN.LEFT);
    }

    public PrintItemObj(String text, int fontSize, boolean isBold, ALIGN align) {
        this.text = text;
        this.fontSize = fontSize;
        this.isBold = isBold;
        this.align = align;
    }

    public String getText() {
        return text;
    }

    public int getFontSize() {
        return fontSize;
    }

    public boolean isBold() {
        return isBold;
    }

    public ALIGN getAlign() {
        return align;
    }

    @Override
    public String toString() {
        return text;
    }
}
