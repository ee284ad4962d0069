/*
 * Robolectric tests of BLEActivity against a BmsDevice. Each test starts with a fresh Host, one
 * BMS advertising at -58 dBm and a set-up activity. The tests drive scanning, connecting, entering
 * MainActivity, back handling, link loss and reconnect, exit confirmation and language switching
 * through the real views and dialogs. Work is advanced with Host.run and the main looper's
 * idleFor, and link state is read from BLEActivity's statics and the shadow GATT objects.
 */
package com.example.newbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.newbms.BLE.BLEActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.Duration;
import java.util.Locale;

import stubs.BmsDevice;
import stubs.Host;
import stubs.ShadowBmsGatt;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {

    private BmsDevice bms;
    private ActivityController<BLEActivity> controller;

    @Before
    public void setUp() {
        Host.prepare();
        // The GATT link is static, so any link left by an earlier test is cleared before the
        // activity is built.
        BLEActivity.mBluetoothGatt = null;
        bms = new BmsDevice();
        ShadowBmsGatt.advertise(bms, -58);
        controller = Robolectric.buildActivity(BLEActivity.class).setup();
    }

    @After
    public void tearDown() {
        // The language test switches the app to Chinese; restoring US here keeps the strings that
        // other tests compare against.
        Locale.setDefault(Locale.US);
        Configuration config = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        config.locale = Locale.US;
        RuntimeEnvironment.getApplication().getResources().updateConfiguration(config, null);
    }

    private BLEActivity ble() {
        return controller.get();
    }

    private ListView list() {
        return ble().findViewById(R.id.ble_listView);
    }

    /**
     * Taps scan, waits for the BMS to be listed, taps row 0, then allows time for the link to come
     * up.
     */
    private void connect() {
        ble().findViewById(R.id.ble_scan_imageView).performClick();
        Host.run(100);
        list().performItemClick(null, 0, 0);
        Host.run(300);
    }

    private int visibility(int id) {
        return ble().findViewById(id).getVisibility();
    }

    /**
     * Counts the GATT objects opened to this device that are not yet closed, so a test can see
     * whether reconnect tries leave extra links behind.
     */
    private static long openLinks(BluetoothDevice device) {
        return shadowOf(device).getBluetoothGatts().stream().filter(gatt -> !shadowOf(gatt).isClosed()).count();
    }

    /**
     * Clicks a dialog view, then calls Host.run(50) so the click's follow-up work has run before
     * the test checks anything.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Host.run(50);
    }

    @Test
    public void scanListsTheBmsWithItsRssiAndStopsAfterFiveSeconds() {
        // Two more devices advertise, yet the list must still hold only one row, so the scan
        // leaves these two out.
        ShadowBmsGatt.advertise(new BmsDevice("BMS-SHORT", "C4:7F:51:0A:16:02"), -70);
        ShadowBmsGatt.advertise(new BmsDevice("BMS-NAME-TOO-LONG-19", "C4:7F:51:0A:16:03"), -71);
        ble().findViewById(R.id.ble_scan_imageView).performClick();
        // checked at once: a failed sign-in's retry sleeps on SystemClock, which moves this clock on
        assertTrue(ble().isScaning);
        Host.run(100);
        assertEquals(1, list().getAdapter().getCount());
        View row = list().getAdapter().getView(0, null, list());
        assertEquals(bms.getName(), ((TextView) row.findViewById(R.id.ble_item_name)).getText().toString());
        // The row text must include the RSSI that setUp advertised.
        assertTrue(((TextView) row.findViewById(R.id.ble_item_rssi)).getText().toString().contains("-58"));

        // Five seconds on the main looper's clock end the scan and set the finished hint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(ble().isScaning);
        assertEquals(ble().getString(R.string.searchingOK), ((TextView) ble().findViewById(R.id.ble_hint)).getText().toString());
    }

    @Test
    public void tappingTheBmsConnectsAndEnterOpensMain() {
        connect();
        assertTrue(BLEActivity.BLEConnectState);
        assertEquals(View.VISIBLE, visibility(R.id.ble_connectedPage));
        ble().findViewById(R.id.connected_Bt).performClick();
        // Robolectric does not start MainActivity here; it only records the Intent, which the test
        // reads back.
        Intent started = shadowOf(ble()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("C47F510A1601" + bms.getName(), started.getStringExtra("macAddress"));
        // the BMS answers once notifications are on
        DataProcess.pack_sendData(0x2000, 0x54);
        Host.run(100);
        assertEquals("V1.9", DataProcess.IntArrayToASCIIString(DataProcess.mainInfoArray, 5, 5));
    }

    @Test
    public void backButtonAndSystemBackDisconnectAndReturnToSearch() {
        connect();
        // The on-screen back button must close and forget the link and show the search page.
        ble().findViewById(R.id.backBt).performClick();
        Host.run(100);
        assertNull(BLEActivity.mBluetoothGatt);
        assertFalse(BLEActivity.BLEConnectState);
        assertEquals(View.VISIBLE, visibility(R.id.ble_searchPage));

        // A second connect checks the same through the system back key, and also checks that the
        // connected page is hidden.
        connect();
        assertTrue(BLEActivity.BLEConnectState);
        ble().onBackPressed();
        Host.run(100);
        assertNull(BLEActivity.mBluetoothGatt);
        assertEquals(View.VISIBLE, visibility(R.id.ble_searchPage));
        assertEquals(View.GONE, visibility(R.id.ble_connectedPage));
    }

    @Test
    public void droppedLinkShowsFailedPageAndReconnectBroadcastReconnects() {
        int[] disconnects = {0};
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                disconnects[0]++;
            }
        };
        // Registered before the drop so that the single disconnect broadcast is counted.
        LocalBroadcastManager.getInstance(ble()).registerReceiver(counter, new IntentFilter("com.example.bmsble.disBLE"));
        connect();
        BluetoothGatt first = BLEActivity.mBluetoothGatt;
        // Out of reach first, so no reconnect can succeed right after the drop.
        bms.setInReach(false);
        ShadowBmsGatt link = Shadow.extract(first);
        link.dropLink(8);   // the connection timed out
        Host.run(100);
        // Unregistered before the later steps, so only the broadcast caused by this drop is
        // counted.
        LocalBroadcastManager.getInstance(ble()).unregisterReceiver(counter);
        assertFalse(BLEActivity.BLEConnectState);
        assertEquals(View.VISIBLE, visibility(R.id.ble_disconnectedPage));
        assertTrue(shadowOf(first).isClosed());
        assertEquals(1, disconnects[0]);
        ble().findViewById(R.id.disconnected_Bt).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.ble_searchPage));

        // out of reach, the tries every 6 s keep one link open until the BMS is back
        LocalBroadcastManager.getInstance(ble()).sendBroadcast(new Intent("com.example.bmsble.reConnect"));
        // Twenty seconds spans several 6 s tries, and a count of one shows that failed tries do
        // not pile up open links.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(BLEActivity.BLEConnectState);
        assertEquals(1, openLinks(first.getDevice()));
        bms.setInReach(true);
        // One more 6 s period reaches the next try, which now finds the BMS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Host.run(300);
        assertTrue(BLEActivity.BLEConnectState);
        assertEquals(View.VISIBLE, visibility(R.id.ble_connectedPage));
        // After reconnecting, the old link is not left open beside the new one.
        assertEquals(1, openLinks(first.getDevice()));
    }

    @Test
    public void lateDisconnectOfTheFirstPickClosesOnlyThatLink() throws InterruptedException {
        BmsDevice other = new BmsDevice("SIM-BMS-16S-0002", "C4:7F:51:0A:16:02");
        ShadowBmsGatt.advertise(other, -66);
        ble().findViewById(R.id.ble_scan_imageView).performClick();
        Host.run(100);
        list().performItemClick(null, 0, 0);
        BluetoothGatt first = BLEActivity.mBluetoothGatt;
        // Row 1 is the other BMS; its device is read before the second tap, as the test ends with
        // the list empty.
        BluetoothDevice picked = (BluetoothDevice) list().getAdapter().getItem(1);
        list().performItemClick(null, 1, 1);   // the user picks the other BMS at once
        // the stack reports the first link's end later, on a thread of its own
        Throwable[] thrown = {null};
        // Runs the first link's disconnect callback off the main thread after the second pick has
        // replaced that link, and records anything it throws.
        Thread binder = new Thread(() -> {
            try {
                shadowOf(first).getGattCallback().onConnectionStateChange(first, BluetoothGatt.GATT_SUCCESS,
                        BluetoothProfile.STATE_DISCONNECTED);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        binder.start();
        binder.join();
        Host.run(300);
        assertNull(thrown[0]);
        // The late disconnect must not undo the second pick: the app must still be connected, and
        // to the device picked second.
        assertTrue(BLEActivity.BLEConnectState);
        assertEquals(picked, BLEActivity.mBluetoothGatt.getDevice());
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void backOnSearchPageAsksAndConfirmingLeaves() {
        ble().onBackPressed();
        // Back on the search page does not finish the activity; it shows a MaterialDialog, found
        // here by its message view.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(ble().getString(R.string.toExit),
                ((TextView) ask.findViewById(com.common.design.R.id.tv_message)).getText().toString());
        click(ask, com.common.design.R.id.btn_negative);
        assertFalse(ble().isFinishing());

        ble().onBackPressed();
        // Confirming logs out, and the logout's reply calls System.exit: here that call is
        // counted and refused, and the app's own catch goes on.
        int[] exits = {0};
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, so installing and restoring the manager still work;
        // only exit is blocked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits[0]++;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ShadowDialog.getLatestDialog().findViewById(com.common.design.R.id.btn_positive).performClick();
            assertTrue(ble().isFinishing());
            // Polls up to 40 rounds of Host.run(100) for the logout reply and stops as soon as an
            // exit is seen.
            for (int i = 0; i < 40 && exits[0] == 0; i++) {
                Host.run(100);
            }
        } finally {
            // Restored in finally, so a failed assertion does not leave exit blocked for later
            // tests.
            System.setSecurityManager(previous);
        }
        assertEquals(1, exits[0]);
    }

    @Test
    public void languageSwitchRecreatesInTheChosenLanguage() {
        ble().findViewById(R.id.lang_tv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picks the Chinese option and confirms it; the test then recreates the activity so its
        // views are inflated again under the stored choice.
        dialog.findViewById(R.id.zh_rb).performClick();
        click(dialog, com.common.design.R.id.btn_positive);
        controller.recreate();
        TextView hint = ble().findViewById(R.id.ble_hint);
        // After recreation, both the configuration locale and a resource string must follow the
        // choice.
        assertEquals(Locale.SIMPLIFIED_CHINESE, ble().getResources().getConfiguration().locale);
        assertNotNull(hint);
        assertEquals("请连接您的产品", hint.getText().toString());
    }
}
