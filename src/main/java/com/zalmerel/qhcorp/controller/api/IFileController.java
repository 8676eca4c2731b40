package com.zalmerel.qhcorp.controller.api;

import android.graphics.Bitmap;
import java.io.IOException;

/**
 * Reads and writes the app's files.
 */
public interface IFileController {
    String readFile(String dir, String fileName);

    String save(Bitmap bitmap, String fileName) throws IOException;
}
