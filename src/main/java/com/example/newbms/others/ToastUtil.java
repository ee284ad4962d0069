/*
 * Shows short or long toasts and builds a time-of-day prefix for log lines.
 */
package com.example.newbms.others;

import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ToastUtil {

    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The current time of day followed by a space, used as a prefix for log lines. For example,
     * "09:22:19 ".
     */
    public static String currentTime() {
        // A new formatter is made on each call, so calls from different threads share no formatter
        // state; "HH" is the 24-hour clock, so 9 pm gives "21:00:00 ".
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss ", Locale.getDefault());
        return format.format(new Date());
    }
}
