/*
 * Test fixture that resets the app's shared static state, advertises one BmsDevice and then drives
 * the real screens. connect taps scan and then the first row on BLEActivity. enter starts
 * MainActivity with the device's macAddress extra, and close tears everything down. connect must
 * run before enter, because enter builds its Intent from the BLE activity.
 */
package com.example.newbms;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.example.newbms.BLE.BLEActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.BmsDevice;
import stubs.Host;
import stubs.ShadowBmsGatt;

/** The app as a user reaches MainActivity: BLEActivity scans, connects to the BMS stand-in, enters. */
final class Bench {

    final BmsDevice bms = new BmsDevice();
    final String macAddress = "C47F510A1601" + bms.getName();
    ActivityController<BLEActivity> ble;
    ActivityController<MainActivity> main;

    /**
     * Statics outlive an activity, so the link and the DataProcess arrays are reset to keep one
     * test's values out of the next.
     */
    Bench() {
        Host.prepare();
        BLEActivity.mBluetoothGatt = null;
        DataProcess.mainInfoArray = new int[50];
        DataProcess.productInfoArray = new int[70];
        DataProcess.historyExtremumArray = new int[90];
        ShadowBmsGatt.advertise(bms, -60);
    }

    Bench connect() {
        ble = Robolectric.buildActivity(BLEActivity.class).setup();
        ble.get().findViewById(R.id.ble_scan_imageView).performClick();
        Host.run(100);
        ((ListView) ble.get().findViewById(R.id.ble_listView)).performItemClick(null, 0, 0);
        Host.run(500);
        return this;
    }

    MainActivity enter(long runMs) {
        Intent intent = new Intent(ble.get(), MainActivity.class).putExtra("macAddress", macAddress);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Host.run(runMs);
        return main.get();
    }

    void close() {
        // A dialog left open would stay registered with the process-wide LocalBroadcastManager.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        // MainActivity is destroyed before BLEActivity, the reverse of the order in which they
        // were built.
        if (main != null) {
            main.destroy();
            main = null;
        }
        if (ble != null) {
            ble.destroy();
            ble = null;
        }
    }
}
