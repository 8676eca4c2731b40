/*
 * Crash screen that works from the crash details carried in its starting intent. onCreate reads
 * the error text and the crash config, wires buttons to restart, close, send the report or open
 * the update screen, starts ApkService, and after 200 ms appends the error to a log file. The
 * error string read once in onCreate is shared by the log writer and by onSend. onSend splits it
 * into chunks and sends each through the application controller, then toasts the first failure, or
 * a single success once every chunk has been answered.
 */
package com.zalmerel.qhcorp.trycatch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.controller.service.ApkService;
import com.zalmerel.qhcorp.views.activity.ApkActivity;
import com.zalmerel.qhcorp.views.common.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomErrorActivity extends AppCompatActivity {

    Button sendButton, upgradeButton, restartButton, closeButton;
    TextView errorDetailsText;
    /**
     * Full crash text from the intent; it stays empty until onCreate fills it, and both the log
     * writer and the report sender read it.
     */
    String error = "";
    CaocConfig config;
    IControllerManager controllerManager;
    private IApplicationController applicationController;
    Boolean Test_Mode = true;
    String path = "";

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_error);
        ButterKnife.bind(this);
        controllerManager = ControllerManager.Instance();
        applicationController = controllerManager.getApplicationController(this);
        // The details are shown before the config check, so a missing config still closes the
        // screen right after.
        error = CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent());
        errorDetailsText.setText(error);
        this.config = CustomActivityOnCrash.getConfigFromIntent(getIntent());
        if (config == null) {
            finish();
            return;
        }
        // Restart gets its label and action only when the config enables it and names an activity
        // to restart; otherwise the button keeps its layout text and gets no listener here.
        if (config.isShowRestartButton() && config.getRestartActivityClass() != null) {
            restartButton.setText(R.string.restart_app);
            restartButton.setOnClickListener(v -> CustomActivityOnCrash.restartApplication(this, config));
        } else {
            closeButton.setOnClickListener(v -> CustomActivityOnCrash.closeApplication(this, config));
        }
        // Close is bound here whichever branch ran above.
        closeButton.setOnClickListener(v -> CustomActivityOnCrash.closeApplication(this, config));
        sendButton.setOnClickListener(view -> {
            onSend();
        });
        upgradeButton.setOnClickListener(view -> {
            Intent intent = new Intent(this, ApkActivity.class);
            startActivity(intent);
        });

        Intent intent = new Intent(this, ApkService.class);
        startService(intent);

        // The log write is posted 200 ms later on this thread's Handler, so it runs on the main
        // thread after onCreate returns.
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            onWriteLogsError();
        }, 200);
    }

    private void onWriteLogsError() {
        /*
         * Write LOGS Exceptions
         */
        File logs = getExternalFilesDir("Logs");
        // getExternalFilesDir returns null when shared storage is unavailable, and then nothing is
        // logged.
        if (logs == null) return;
        if (!logs.exists()) {
            logs.mkdir();
        }
        // Files are named by whole seconds since the epoch, e.g. 1234567 gives 1234567.logs; the
        // writer appends, so two crashes in the same second share one file.
        Long actualDate = System.currentTimeMillis() / 1000L;
        File logFile = new File(getExternalFilesDir("Logs"), actualDate + ".logs");
        Utils.Logger(CustomErrorActivity.class.getName(), "onWriteLogsError: " + path);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            buf.append(error);
            buf.newLine();
        } catch (IOException e) {
            Utils.Logger(CustomErrorActivity.class.getName(), "Error: Create file logs");
        }
    }

    /**
     * Cuts text into pieces of at most size characters: 9,000 characters with size 4000 give
     * 0–4000, 4000–8000 and 8000–9000, and an empty text gives an empty array.
     */
    private static String[] splitToNChar(String text, int size) {
        List<String> parts = new ArrayList<>();
        int length = text.length();
        for (int i = 0; i < length; i += size) {
            parts.add(text.substring(i, Math.min(length, i + size)));
        }
        return parts.toArray(new String[0]);
    }

    private void onSend() {
        final AtomicBoolean hasError = new AtomicBoolean(false);
        final AtomicInteger sent = new AtomicInteger(0);
        Toast.makeText(getBaseContext(), "Sending report...", Toast.LENGTH_LONG).show();
        // Each chunk is sent with a "Message n - " prefix numbered from 1; an empty error gives no
        // chunks, so nothing is sent and the success toast never appears.
        String[] splitMessage = splitToNChar(error, 4000);
        // The answers arrive after the chunks are sent: a failure's first result is shown, and
        // "report sent" only once every chunk has been answered with success.
        for (int i = 0; i < splitMessage.length && !hasError.get(); i++) {
            applicationController.sendTelegramMessage("<TELEGRAM_CHAT_ID>", "Message " + (i + 1) + " - " + splitMessage[i], (success, result, statusCode) -> {
                if (!success) {
                    hasError.set(true);
                    Toast.makeText(getBaseContext(), result.get(0), Toast.LENGTH_LONG).show();
                } else if (sent.incrementAndGet() == splitMessage.length) {
                    Toast.makeText(getBaseContext(), getText(R.string.report_sent), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
