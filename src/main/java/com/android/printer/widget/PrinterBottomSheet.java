package com.android.printer.widget;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.printer.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Bottom sheet that finds a paired printer by name, opens an RFCOMM connection to it and writes
 * the caller's lines to it.
 */
public class PrinterBottomSheet extends BottomSheetDialogFragment {

    public static final String TAG = "PrinterBottomSheet";
    public static final String PRINTER_MODEL = "PRINTER_MODEL";
    public static final String DATA = "DATA";
    private Bundle arguments = null;

    private ArrayList<String> dataLines = new ArrayList<>();

    /**
     * Method to pass parameters
     */
    public static PrinterBottomSheet newInstance(Bundle args) {
        PrinterBottomSheet myFragment = new PrinterBottomSheet();
        myFragment.setArguments(args);

        return myFragment;
    }

    /**
     * Method to read arguments from the parameters
     */
    private void readArguments(Bundle bundle) {
        arguments = bundle;
        // Replaces the empty default list. If the bundle has no DATA the field becomes null, and
        // sendData then writes nothing.
        dataLines = bundle.getStringArrayList(DATA);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // getArguments must be non-null, since readArguments dereferences it.
        readArguments(getArguments());

        View contentView = View.inflate(getContext(), R.layout.layout_printer_bottom_sheet, null);

        btnClose = (Button) contentView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(closeListener);

        btnOpen = (Button) contentView.findViewById(R.id.btnOpen);
        btnOpen.setOnClickListener(openListener);

        btnSend = (Button) contentView.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(sendListener);

        txtStatusPrinter = (TextView) contentView.findViewById(R.id.txtStatusPrinter);

        imageStatusIndicator = (ImageView) contentView.findViewById(R.id.imageStatusIndicator);

        dialog.setContentView(contentView);
    }

    private Button btnSend, btnClose, btnOpen;
    private TextView txtStatusPrinter;
    private ImageView imageStatusIndicator;


    /**
     * This will close the bluetooth connection
     */
    private View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            closeBT();
        }
    };

    /**
     * This will find the printer and open the bluetooth connection
     */
    private View.OnClickListener openListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Find must run before open, because openBT connects to the mmDevice chosen by findBT.
            findBT();
            // connect() blocks until it connects or fails, so openBT runs off the UI thread.
            new Thread(new Runnable() {
                public void run() {
                    openBT();
                }
            }).start();
        }
    };

    /**
     * This will send data to be printed by the bluetooth printer
     */
    private View.OnClickListener sendListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Send is ignored until findBT has matched a device.
            if (mmDevice == null) {
                return;
            }

            sendData();
        }
    };

    /**
     * Bluetooth receive and send settings
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;

    OutputStream mmOutputStream;
    InputStream mmInputStream;

    Thread workerThread;

    byte[] readBuffer;
    int readBufferPosition;
    int counter;

    /**
     * Volatile because the UI thread writes it while the worker thread reads it.
     */
    volatile boolean stopWorker;

    /**
     * identify bluetooth device
     */
    void findBT() {

        try {

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                txtStatusPrinter.setText(R.string.no_bluetooth_adapter_available);
                imageStatusIndicator.setColorFilter(Color.DKGRAY);
            }

            // Enabling is only requested and the result is not awaited, so the bonded-device
            // lookup below runs right away.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // Exact, case-sensitive match of the device name with the model. The first
                    // match wins.
                    if (arguments.getString(PRINTER_MODEL).equals(device.getName())) {
                        mmDevice = device;
                        break;
                    }
                }
            }

            // Show whether the paired printer was found
            txtStatusPrinter.setText(R.string.bluetooth_device_not_found);
            imageStatusIndicator.setColorFilter(Color.DKGRAY);

            // mmDevice is never reset, so a device matched by an earlier call still counts as
            // found.
            if (mmDevice != null) {
                txtStatusPrinter.setText(R.string.bluetooth_device_found);
                imageStatusIndicator.setColorFilter(Color.GREEN);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Open communication between bluetooth device and android
     */
    void openBT() {

        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); // Standard SerialPortService ID
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            // connect() blocks the calling thread, a worker started by openListener, until it
            // connects or fails.
            mmSocket.connect();

            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            // Started only after both streams are assigned, because the worker reads
            // mmInputStream.
            beginListenForData();

            txtStatusPrinter.post(new Runnable() {
                public void run() {
                    txtStatusPrinter.setText(R.string.bluetooth_opened);
                    imageStatusIndicator.setColorFilter(Color.GREEN);
                }
            });

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This will receive the return of the printer after sending data
     */
    void beginListenForData() {

        try {

            // Bound to the main looper, since the calling thread has none.
            final Handler handler = new Handler(Looper.getMainLooper());

            //This is the ASCII code for a newline character
            final byte delimiter = 10;

            // Reset so that a reopened connection starts with an empty line buffer.
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {

                    // Polls available() without sleeping. Exits on interrupt, stopWorker or
                    // IOException.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {

                            int bytesAvailable = mmInputStream.available();

                            if (bytesAvailable > 0) {

                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];

                                    // A line ends at the newline, which is not stored. Bytes
                                    // "OK\n" yield "OK".
                                    if (b == delimiter) {

                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                                Log.e("beginListenForData", data);
                                            }
                                        });
                                    } else if (readBufferPosition < readBuffer.length) {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }

                        } catch (IOException ex) {
                            // Ends the loop on a read failure, such as after closeBT closes the
                            // stream.
                            stopWorker = true;
                        }
                    }
                }
            });

            workerThread.start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This will close the bluetooth connection
     */
    void closeBT() {

        try {

            // Set first so the worker loop stops on its next check.
            stopWorker = true;
            // If a stream was never opened, the NullPointerException skips the remaining closes
            // and the status update.
            mmOutputStream.close();
            mmInputStream.close();
            mmSocket.close();

            txtStatusPrinter.setText(R.string.bluetooth_closed);
            imageStatusIndicator.setColorFilter(Color.DKGRAY);

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the connection that the user left open when the sheet goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        closeBT();
    }

    /**
     * Send data to be printed by the bluetooth printer
     */
    void sendData() {
        try {

            for(int i=0; i<dataLines.size(); i++)
            {
                // getBytes uses the platform default charset and no separator is added between
                // entries. Each line needs its own newline if the printer should break there.
                mmOutputStream.write(dataLines.get(i).getBytes());
            }

            // The status is set after writing, so a failed write doesn't show as sent.
            txtStatusPrinter.setText(R.string.data_sent);
            imageStatusIndicator.setColorFilter(Color.GREEN);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
