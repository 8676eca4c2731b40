/*
 * Drives PrinterBottomSheet under Robolectric through PrinterActivity, as a user would. setUp
 * grants the Bluetooth permission and turns the shadow adapter on, pair fakes the bonded devices,
 * choose starts the activity with payment lines and taps a printer model, and open taps the open
 * button and waits for the connection. The tests then check the socket and device the sheet holds,
 * the bytes written to the socket, the status text after each button, and what happens on
 * dismissal or with a missing device or adapter.
 */
package com.android.printer.widget;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.printer.R;
import com.android.printer.activity.PrinterActivity;
import com.zalmerel.qhcorp.TestSupport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrinterBottomSheetTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without BLUETOOTH_CONNECT, recent Android versions can refuse the bonded-device query.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private void pair(String... names) {
        HashSet<BluetoothDevice> bonded = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            // The address ends in the index, so it stays distinct for up to ten names.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + i);
            shadowOf(device).setName(names[i]);
            bonded.add(device);
        }
        // Replaces the adapter's bonded set, so each test sees only the devices it pairs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    /** Starts PrinterActivity with a payment's lines, as the details sheet does, and taps a model. */
    private PrinterBottomSheet choose(int position, ArrayList<String> lines) {
        Intent intent = new Intent(app, PrinterActivity.class).putExtra("PRINTER_DATA", lines);
        // setup takes the activity through create, start and resume, so the model list is laid out
        // and its rows have view holders.
        PrinterActivity activity = Robolectric.buildActivity(PrinterActivity.class, intent).setup().get();
        RecyclerView models = activity.findViewById(R.id.recycleViewPrinter);
        // Row 3 is the model the tests expect to match a bonded device named MPT-II.
        models.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs the work posted by the tap, so the sheet is in the fragment manager before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (PrinterBottomSheet) activity.getSupportFragmentManager().findFragmentByTag(PrinterBottomSheet.TAG);
    }

    private static void click(PrinterBottomSheet sheet, int id) {
        // The buttons live in the sheet's dialog, not in the activity's views.
        sheet.getDialog().findViewById(id).performClick();
    }

    private String status(PrinterBottomSheet sheet) {
        return ((TextView) sheet.getDialog().findViewById(R.id.txtStatusPrinter)).getText().toString();
    }

    /** Taps open: the connection is made off the UI thread, which shows it once it is made. */
    private void open(PrinterBottomSheet sheet) {
        click(sheet, R.id.btnOpen);
        // Right after the tap only the device has been found; the opened status appears once the
        // background connection is made.
        assertEquals(app.getString(R.string.bluetooth_device_found), status(sheet));
        TestSupport.until(() -> app.getString(R.string.bluetooth_opened).equals(status(sheet)));
    }

    @Test
    public void opensPairedPrinterAndWritesThePaymentLines() throws Exception {
        // A headset is bonded first, so the sheet must pick the device by its name rather than
        // take any bonded one.
        pair("Headset", "MPT-II");
        // Some lines end in a newline and some don't, so the check shows that nothing is added
        // between them.
        ArrayList<String> lines = new ArrayList<>(Arrays.asList(
                "Transaction ID 7\n", "Name on card", "JOHN DOE\n", "Amount 12.5", "Status Charged"));
        PrinterBottomSheet sheet = choose(3, lines);

        open(sheet);
        assertTrue(sheet.mmSocket.isConnected());
        assertEquals("MPT-II", sheet.mmDevice.getName());

        click(sheet, R.id.btnSend);
        // The shadow socket collects whatever the sheet wrote.
        InputStream printed = shadowOf(sheet.mmSocket).getOutputStreamSink();
        byte[] bytes = new byte[printed.available()];
        printed.read(bytes);
        // The bytes must equal the lines joined as they are, in US-ASCII.
        assertEquals(String.join("", lines), new String(bytes, "US-ASCII"));
        assertEquals(app.getString(R.string.data_sent), status(sheet));

        click(sheet, R.id.btnClose);
        assertEquals(app.getString(R.string.bluetooth_closed), status(sheet));
        assertFalse(sheet.mmSocket.isConnected());
    }

    @Test
    public void dismissingTheSheetClosesTheOpenConnection() {
        pair("MPT-II");
        PrinterBottomSheet sheet = choose(3, new ArrayList<>(Arrays.asList("Amount 12.5")));
        open(sheet);

        // Dismissing alone, with the main looper idled, must close the socket and set stopWorker.
        sheet.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.mmSocket.isConnected());
        assertTrue(sheet.stopWorker);
    }

    @Test
    public void withoutThatPairedDeviceOrAnAdapterItSaysSo() {
        // Only a device of another name is bonded, so opening finds no match and no socket is
        // made.
        pair("MTH-80");
        PrinterBottomSheet sheet = choose(3, new ArrayList<>(Arrays.asList("Amount 12.5")));

        click(sheet, R.id.btnOpen);
        assertEquals(app.getString(R.string.bluetooth_device_not_found), status(sheet));
        assertNull(sheet.mmSocket);

        // Turning Bluetooth support off makes the next open report that no adapter is available.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        click(sheet, R.id.btnOpen);
        assertEquals(app.getString(R.string.no_bluetooth_adapter_available), status(sheet));
    }
}
