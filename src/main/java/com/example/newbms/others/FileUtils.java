/*
 * Collects file helpers used around the app: size text for display, the export folder, parsing a
 * hex-dump asset into bytes, clearing the pack codes kept in FragmentProduct, and writing text
 * files.
 */
package com.example.newbms.others;

import android.content.Context;
import android.util.Log;

import com.example.newbms.product.FragmentProduct;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Asset holding a captured history read in the raw export's format: every byte as two hex
     * digits, separated by whitespace.
     */
    private static final String HISTORY_ASSET = "history.txt";

    /**
     * Sizes below 1024 are shown in bytes, larger ones in KB, MB or GB with two decimals. For
     * example, 1536 gives "1.50KB".
     */
    public static String FormatFileSize(long fileS) {
        // DecimalFormat follows the default locale, so some locales print a comma, as in "1,50KB".
        DecimalFormat df = new DecimalFormat("0.00");
        if (fileS < 1024) {
            return fileS + "B";
        } else if (fileS < 1024 * 1024) {
            return df.format(fileS / 1024.0) + "KB";
        } else if (fileS < 1024 * 1024 * 1024) {
            return df.format(fileS / (1024.0 * 1024)) + "MB";
        } else {
            return df.format(fileS / (1024.0 * 1024 * 1024)) + "GB";
        }
    }

    /**
     * The app's external files folder, Android/data/com.example.newbms/files. Exports go in its
     * aaBMS subfolder. Writing here needs no storage permission.
     */
    public static String getSaveExcelPath(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * Parses the history asset into bytes. Returns null when the asset cannot be read.
     */
    public static byte[] readStringFromAssets(Context context) {
        InputStream is = null;
        try {
            is = context.getAssets().open(HISTORY_ASSET);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // The whole asset is buffered before any parsing, because a token can be split across
            // two reads.
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            String text = new String(bos.toByteArray(), StandardCharsets.UTF_8).trim();
            // An asset holding only whitespace gives an empty array, which callers can tell apart
            // from the null returned when the read fails.
            if (text.isEmpty()) {
                return new byte[0];
            }
            String[] tokens = text.split("\\s+");
            byte[] data = new byte[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
                // Parsing in base 16 and then casting keeps the low 8 bits: "FF" is 255 and
                // becomes -1, and "1FF" also becomes -1.
                data[i] = (byte) Integer.parseInt(tokens[i], 16);
            }
            return data;
        } catch (IOException e) {
            Log.e(TAG, "read " + HISTORY_ASSET + " failed", e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Clears the pack's vendor code and pack number, so the next connection starts without the
     * previous pack's codes.
     */
    public static void resetCode() {
        FragmentProduct.batVendorCode = "";
        FragmentProduct.packNo = "";
    }

    /**
     * Writes content as UTF-8 text to filePath, creating missing parent folders and replacing an
     * existing file.
     */
    public static void savaFile(String content, String filePath) {
        File file = new File(filePath);
        File parent = file.getParentFile();
        // The result of mkdirs is not checked; if the folder cannot be made, opening the stream
        // fails, and that failure is only logged.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream os = null;
        try {
            // FileOutputStream without append truncates the file, so earlier content is lost even
            // if the write then fails.
            os = new FileOutputStream(file);
            os.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "save " + filePath + " failed", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
