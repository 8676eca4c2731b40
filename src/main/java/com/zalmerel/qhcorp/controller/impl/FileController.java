/*
 * Blocking file helpers. readFile loads a whole file as UTF-8 text, and save writes a bitmap as a
 * PNG file in the shared Pictures folder, creating the subfolder when needed.
 */
package com.zalmerel.qhcorp.controller.impl;

import android.graphics.Bitmap;
import android.os.Environment;

import com.zalmerel.qhcorp.controller.api.IFileController;
import com.zalmerel.qhcorp.views.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads text files and stores images on the external storage.
 */
public class FileController implements IFileController {

    /**
     * Returns the file's text, or an empty text when it can't be read.
     */
    @Override
    public String readFile(String dir, String fileName) {
        // try-with-resources closes the stream on every path. A missing file or a directory raises
        // an IOException, which leads to the empty result.
        try (InputStream in = new FileInputStream(new File(dir, fileName))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Copies in 4 KB chunks until read returns -1; the whole file is held in memory.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Utils.Logger(FileController.class.getName(), "readFile: " + e.toString());
            return "";
        }
    }

    /**
     * Stores the bitmap as PNG under Pictures/QHCorp and returns its path.
     */
    @Override
    public String save(Bitmap bitmap, String fileName) throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "QHCorp");
        // exists() is checked first because mkdirs() returns false for a folder that is already
        // there.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        File file = new File(dir, fileName);
        // A file with the same name is overwritten, and the stream is closed even if compress
        // throws.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
