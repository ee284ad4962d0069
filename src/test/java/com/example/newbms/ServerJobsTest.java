/*
 * Checks the app's server jobs against VendorServer under Robolectric: sign-in at start, the error
 * path when the server is down, the firmware-version tip, registering an unknown BMS, and the
 * menu's upgrade dot. setUp starts VendorServer and then builds a fresh Bench for every test.
 * tearDown closes the Bench before stopping the server. A test that needs the app launched again
 * closes its Bench and builds a new one, keeping the firmware it set on the server. Results are
 * read from VendorServer's request log and devices, from SharedPreferenceUtil, and from the latest
 * toast or dialog.
 */
package com.example.newbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.newbms.BLE.BLEActivity;
import com.example.newbms.others.SharedPreferenceUtil;
import com.example.newbms.queryHistory.HistoryQueryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

import stubs.Host;
import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Replaced mid-test wherever a test launches the app again; tearDown closes whichever Bench is
     * current then.
     */
    private Bench bench;

    @Before
    public void setUp() throws IOException {
        VendorServer.start();
        bench = new Bench();
    }

    @After
    public void tearDown() {
        bench.close();
        VendorServer.stop();
    }

    /**
     * Gives the server a record for the Bench's MAC address with the same mode, pack number and
     * type that unknownBmsIsRegisteredWithTheAppsValues expects the app to register.
     */
    private void knownDevice() {
        VendorServer.addDevice(bench.macAddress, "LFP16S100A", "PK99K177YJ435432", "电池");
    }

    /**
     * Returns null when the dialog has no tv_message view, so an assert against a dialog of
     * another layout fails on the value instead of throwing.
     */
    private static String message(Dialog dialog) {
        TextView tv = dialog.findViewById(com.common.design.R.id.tv_message);
        return tv == null ? null : tv.getText().toString();
    }

    @Test
    public void startLogsOutThePreviousTokenAndSignsIn() {
        // Init must come before put, and both before connect(), so the app starts with a token
        // stored by an earlier session.
        SharedPreferenceUtil.init(RuntimeEnvironment.getApplication());
        SharedPreferenceUtil.put("token", "token-of-last-session");
        bench.connect();
        List<String> calls = VendorServer.requests();
        // Only the first two requests are checked: logout of the old token must come before login,
        // and whatever follows is not checked.
        assertEquals(List.of("app/logout", "app/login"), calls.subList(0, 2));
        // The default "1" would show only if no token were stored; the asserts need login to have
        // replaced the stale token with the server's.
        String token = (String) SharedPreferenceUtil.get("token", "1");
        assertEquals(VendorServer.token(), token);
        assertNotEquals("token-of-last-session", token);
        assertEquals(bench.ble.get().getString(R.string.loginSucceeded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownShowsTheErrorAndClosesTheLoadingDialog() {
        // Stopped before BLEActivity is built, so its first request already fails; the Bench from
        // setUp is never connected and is closed in tearDown.
        VendorServer.stop();
        ActivityController<BLEActivity> ble = Robolectric.buildActivity(BLEActivity.class).setup();
        Host.run(5000);
        assertEquals(ble.get().getString(R.string.serverError), ShadowToast.getTextOfLatestToast());
        // Exactly one dialog was ever shown and it is now closed, so the failure dismissed the
        // loading dialog and raised no other.
        assertEquals(1, ShadowDialog.getShownDialogs().size());     // the loading dialog
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // This controller was built here rather than by the Bench, so the test destroys it itself.
        ble.destroy();
    }

    @Test
    public void newerServerVersionRaisesTheTipAndAnEqualOrUnreadableOneDoesNot() {
        knownDevice();
        // The first pass keeps the server's default firmware and still expects the tip.
        MainActivity main = bench.connect().enter(3000);
        assertEquals(main.getString(R.string.updateHint), message(ShadowDialog.getLatestDialog()));
        bench.close();
        // V1.10 against V1.9 checks that versions compare by number, since as text "V1.10" sorts
        // before "V1.9".
        VendorServer.setFirmware("V1.10", new byte[1]);     // newer than the BMS's V1.9
        // A new Bench launches the app again, so every firmware gets its own version check.
        bench = new Bench();
        main = bench.connect().enter(3000);
        assertEquals(main.getString(R.string.updateHint), message(ShadowDialog.getLatestDialog()));
        bench.close();

        // An equal version and one with no number must both leave the tip out; the assert's
        // message names the version that failed.
        for (String version : new String[]{"V1.9", "Vbeta"}) {
            VendorServer.setFirmware(version, new byte[1]);
            bench = new Bench();
            main = bench.connect().enter(3000);
            assertNotEquals(version, main.getString(R.string.updateHint), message(ShadowDialog.getLatestDialog()));
            bench.close();
        }
        // Checked only after the loop, so the latest toast comes from the last pass, "Vbeta",
        // whose version could not be compared.
        assertEquals(main.getString(R.string.version_CompErr), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownBmsIsRegisteredWithTheAppsValues() {
        // Without knownDevice the server has no record of this MAC, so the app has to register it.
        MainActivity main = bench.connect().enter(4000);
        VendorServer.Device device = VendorServer.devices().get(bench.macAddress);
        assertEquals("LFP16S100A", device.deviceMode());
        assertEquals("PK99K177YJ435432", device.productNo());
        assertEquals("电池", device.deviceType());
        // The stored fields must match the BMS's values, and the registration must appear in the
        // log as admin/device/alter.
        assertTrue(VendorServer.requests().contains("admin/device/alter"));
        assertEquals(main.getString(R.string.device_regis_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noRegistrationWhenTheServerRefusesForAnotherReason() {
        bench.connect();
        // Overwritten after connect() has signed in, so enter() makes its device requests with a
        // token the server refuses.
        SharedPreferenceUtil.put("token", "expired");      // the server answers 401
        bench.enter(4000);
        // A refusal for another reason leaves the device list empty and sends no
        // app/device/register request.
        assertTrue(VendorServer.devices().isEmpty());
        assertFalse(VendorServer.requests().contains("app/device/register"));
    }

    @Test
    public void menuShowsTheRedDotOnlyForANewerVersionAndOpensHistory() {
        knownDevice();
        MainActivity main = bench.connect().enter(3000);
        main.findViewById(R.id.title_menu).performClick();
        // The menu requests the version when it opens; this wait lets that answer arrive before
        // the dot is read.
        Host.run(1500);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.has_upGrade).getVisibility());
        menu.findViewById(R.id.menu_history).performClick();
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryQueryActivity.class.getName(), history.getComponent().getClassName());
        // bmsType is the BMS's BMS_TYPE text, BMS16S100A, not the LFP16S100A device mode that was
        // registered with the server.
        assertEquals("BMS16S100A", history.getStringExtra("bmsType"));
        assertEquals("PK99K177YJ435432", history.getStringExtra("packNo"));
        // Choosing History closes the menu by itself.
        assertFalse(menu.isShowing());
        menu.dismiss();     // a second dismiss, as by the owning screen, does nothing more

        // Equal to the BMS's V1.9, so the next menu must hide the dot.
        VendorServer.setFirmware("V1.9", new byte[1]);
        main.findViewById(R.id.title_menu).performClick();
        Host.run(1500);
        Dialog second = ShadowDialog.getLatestDialog();
        // Each tap builds a new menu, so the dot is decided afresh rather than kept from the last
        // one.
        assertNotSame(menu, second);
        assertEquals(View.GONE, second.findViewById(R.id.has_upGrade).getVisibility());
        second.dismiss();

        // Newer again on the same screen: the dot must come back, so hiding it once does not clear
        // it for good.
        VendorServer.setFirmware("V1.10", new byte[1]);     // newer than the BMS's V1.9
        main.findViewById(R.id.title_menu).performClick();
        Host.run(1500);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.has_upGrade).getVisibility());
    }
}
