package com.example.newbms;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of BLEActivity, MainActivity and HistoryQueryActivity.
 */
public class parentActivity extends AppCompatActivity {
}
