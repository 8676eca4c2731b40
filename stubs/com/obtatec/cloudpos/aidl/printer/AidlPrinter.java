// Stand-in for the device SDK's thermal printer (com.obtatec.cloudpos.aidl.printer.AidlPrinter; outside code, not served).
package com.obtatec.cloudpos.aidl.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Text lines and images are queued, then printRuiQueue prints the queue in order: the printed
 * items (PrintItemObj or Bitmap) go to the paper list, which a test reads with getPrinted.
 */
public class AidlPrinter {

    private final List<Object> queue = new ArrayList<>();
    private final List<Object> paper = Collections.synchronizedList(new ArrayList<>());

    public void addRuiText(List<PrintItemObj> items) throws RemoteException {
        queue.addAll(items);
    }

    public void addRuiImage(Bitmap bitmap, int mode) throws RemoteException {
        queue.add(bitmap);
    }

    public void printRuiQueue(AidlPrinterListener listener) throws RemoteException {
        paper.addAll(queue);
        queue.clear();
        if (listener != null) {
            listener.onPrintFinish();
        }
    }

    /**
     * Everything printed so far, in order.
     */
    public List<Object> getPrinted() {
        return new ArrayList<>(paper);
    }

    /**
     * The printed text lines, in order.
     */
    public List<String> getPrintedText() {
        List<String> lines = new ArrayList<>();
        for (Object item : getPrinted()) {
            if (item instanceof PrintItemObj) {
                lines.add(((PrintItemObj) item).getText());
            }
        }
        return lines;
    }
}
