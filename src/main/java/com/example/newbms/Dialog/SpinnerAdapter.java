/*
 * Shows a list of strings in a Spinner, one plain text row each, with the platform's separate
 * layout for the open drop-down.
 */
package com.example.newbms.Dialog;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter for file names, using the platform's plain spinner rows.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, List<String> list) {
        super(context, android.R.layout.simple_spinner_item, list);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
