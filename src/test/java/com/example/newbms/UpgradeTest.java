/*
 * Runs the firmware upgrade from MainActivity's menu from start to finish: the app downloads a
 * file from VendorServer and writes it to the Bench's BMS in frames. The tests then check the
 * image the BMS assembled, the frame addresses and lengths it received, the dialog's log, and what
 * the app does afterwards. setUp reads the expected file and registers the device on the server.
 * Each test opens the upgrade dialog, confirms it and waits for the dialog to close. Failure cases
 * cover a missing URL, a failed or abandoned download, a step the BMS refuses, a link dropped
 * mid-upgrade, and a BMS that reports no version.
 */
package com.example.newbms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.newbms.BLE.BLEActivity;
import com.example.newbms.Dialog.UpgradeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.BmsDevice;
import stubs.Host;
import stubs.ShadowBmsGatt;
import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private Bench bench;
    /**
     * Set by openUpgradeDialog or by a test that enters on its own, so strings are always read
     * from the current MainActivity.
     */
    private MainActivity main;
    /**
     * The bytes the server's default firmware must deliver; tests that set their own image compare
     * against that image instead.
     */
    private byte[] firmware;

    @Before
    public void setUp() throws IOException {
        VendorServer.start();
        // The path is relative to the working directory, so the tests must run from the folder
        // that holds stubs/.
        firmware = Files.readAllBytes(Path.of("stubs", "firmware", "firmware.bin"));
        bench = new Bench();
        VendorServer.addDevice(bench.macAddress, "LFP16S100A", "PK99K177YJ435432", "电池");
    }

    @After
    public void tearDown() {
        bench.close();
        VendorServer.stop();
    }

    /** Opens the menu, waits for its version request, and taps its upgrade row. */
    private Dialog openUpgradeDialog() {
        main = bench.connect().enter(2500);
        main.findViewById(R.id.title_menu).performClick();
        Host.run(1500);
        // The upgrade row's dialog must be the newest one after this short run.
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_upgrade).performClick();
        Host.run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpgradeDialog);
        return dialog;
    }

    /**
     * Taps upgrade and then the positive button of the confirmation it raises, which is read as
     * the newest dialog, so no other dialog may open between the two taps.
     */
    private static void confirm(Dialog upgrade) {
        upgrade.findViewById(R.id.upgrade_Bt).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.common.design.R.id.btn_positive).performClick();
    }

    /**
     * Waits in 100 ms steps until the dialog closes or maxMs is reached, and never fails itself; a
     * dialog that stays open only shows up in the caller's later asserts.
     */
    private static void runUntilClosed(Dialog dialog, long maxMs) {
        for (long waited = 0; dialog.isShowing() && waited < maxMs; waited += 100) {
            Host.run(100);
        }
    }

    /**
     * The file_content text, where the upgrade dialog writes its progress and errors.
     */
    private static String log(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.file_content)).getText().toString();
    }

    /** Address and data length of each frame at or above from that the BMS received, as "9001:128". */
    private List<String> upgradeFrames(int from) {
        List<String> out = new ArrayList<>();
        for (byte[] f : bench.bms.getReceivedFrames()) {
            // Bytes 7 and 8 are the address, low byte first, so 01 90 gives 0x9001; byte 9 is the
            // data length. toHexString writes lowercase digits, hence "9fff".
            int address = (f[7] & 0xFF) | (f[8] & 0xFF) << 8;
            // Register and history reads all sit below 0x8000, so this filter keeps only
            // bootloader frames.
            if (address >= from) {
                out.add(Integer.toHexString(address) + ":" + (f[9] & 0xFF));
            }
        }
        return out;
    }

    @Test
    public void confirmedUpgradeWritesTheServersFileIntoTheBmsAndPollingResumes() {
        Dialog upgrade = openUpgradeDialog();
        ProgressBar progress = upgrade.findViewById(R.id.upgrade_progressBar);
        confirm(upgrade);
        runUntilClosed(upgrade, 8000);
        assertFalse(upgrade.isShowing());
        assertArrayEquals(firmware, bench.bms.getImage());
        // Progress counts bytes, so its maximum is the file's length.
        assertEquals(firmware.length, progress.getMax());
        assertTrue(log(upgrade).contains("Upgrade successfully"));
        // Two full 128-byte blocks, then a 44-byte remainder sent at 0x9FFF instead of 0x9003, so
        // this file is 300 bytes. Erase and check frames fall below 0x9000 and are left out.
        assertEquals(List.of("9001:128", "9002:128", "9fff:44"), upgradeFrames(0x9000));

        // Counted once the dialog has closed; 5500 ms more must bring exactly one more version
        // request and new BMS frames, so both jobs have resumed.
        int versionRequests = Collections.frequency(VendorServer.requests(), "app/device/getVersion");
        int reads = bench.bms.getReceivedFrames().size();
        Host.run(5500);
        assertEquals(versionRequests + 1, Collections.frequency(VendorServer.requests(), "app/device/getVersion"));
        assertTrue(bench.bms.getReceivedFrames().size() > reads);
    }

    @Test
    public void fileOfWholeBlocksEndsWithAFullLastBlock() {
        // 256 bytes is exactly two blocks, so the second, full block goes to 0x9FFF and no empty
        // final block is sent. The i * 7 pattern makes a misplaced byte show in the compare.
        byte[] image = new byte[256];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        VendorServer.setFirmware("V2.0", image);
        Dialog upgrade = openUpgradeDialog();
        confirm(upgrade);
        runUntilClosed(upgrade, 8000);
        assertArrayEquals(image, bench.bms.getImage());
        assertEquals(List.of("9001:128", "9fff:128"), upgradeFrames(0x9000));
    }

    @Test
    public void noDownloadUrlAndADownloadErrorAreReportedAndAClosedDialogStartsNothing() throws IOException {
        // With no file the server offers no download URL, and confirming must show down_none at
        // once, with no wait.
        VendorServer.setFirmware("V2.0", null);
        Dialog upgrade = openUpgradeDialog();
        confirm(upgrade);
        assertEquals(main.getString(R.string.down_none), ShadowToast.getTextOfLatestToast());
        upgrade.findViewById(R.id.close_iv).performClick();
        bench.close();

        VendorServer.setFirmware("V2.0", firmware);
        bench = new Bench();
        upgrade = openUpgradeDialog();
        // Stopped after the dialog is open, so the menu's version request succeeded but the
        // download fails.
        VendorServer.stop();
        confirm(upgrade);
        Host.run(4000);
        assertEquals(main.getString(R.string.file_download_failed), ShadowToast.getTextOfLatestToast());
        // The failed download leaves the dialog open for another try and sends no frame at 0x8000
        // or above.
        assertTrue(upgrade.isShowing());
        assertTrue(upgradeFrames(0x8000).isEmpty());

        // With the server back, the dialog is closed right after confirming, before the file can
        // arrive.
        VendorServer.start();
        confirm(upgrade);
        upgrade.findViewById(R.id.close_iv).performClick();     // closed while the file downloads
        // Waits up to 50 steps for the server to log the file request, then 1500 ms more in which
        // the finished download must not start writing.
        for (int i = 0; i < 50 && !VendorServer.requests().contains(VendorServer.FIRMWARE_PATH); i++) {
            Host.run(100);
        }
        Host.run(1500);
        assertTrue(upgradeFrames(0x8000).isEmpty());
    }

    @Test
    public void refusedStepIsReportedAndRetriedFromTheStart() {
        // The BMS answers every erase with failure until this flag is cleared.
        bench.bms.setRefused(BmsDevice.BOOT_ERASE, true);
        Dialog upgrade = openUpgradeDialog();
        confirm(upgrade);
        // Long enough for the refused erase to be logged and for the upgrade to start again at
        // least once.
        Host.run(19500);
        assertTrue(log(upgrade), log(upgrade).contains("Erase flash check or operation failure"));
        // An 8000:0 enter frame at a position after index 0 shows that the upgrade began again
        // from its first step.
        assertTrue(upgradeFrames(0x8000).lastIndexOf("8000:0") > 0);       // the retry entered again
        bench.bms.setRefused(BmsDevice.BOOT_ERASE, false);
        // Once erase is accepted again, the retry must write the whole file.
        runUntilClosed(upgrade, 8000);
        assertArrayEquals(firmware, bench.bms.getImage());
    }

    @Test
    public void linkDroppedMidUpgradeReconnectsAndResumes() {
        bench.bms.setRefused(BmsDevice.BOOT_BLOCK + 1, true);      // hold the upgrade at block 2
        Dialog upgrade = openUpgradeDialog();
        confirm(upgrade);
        // Gives the upgrade time to reach the refused block before the link is cut.
        Host.run(1500);
        ((ShadowBmsGatt) Shadow.extract(BLEActivity.mBluetoothGatt)).dropLink();
        // Accepted again before the reconnect, so the resumed upgrade can finish.
        bench.bms.setRefused(BmsDevice.BOOT_BLOCK + 1, false);
        Host.run(300);
        // The disconnect must reach the log within 300 ms of the drop.
        assertTrue(log(upgrade).contains(main.getString(R.string.upgrade_bluDisConn)));
        runUntilClosed(upgrade, 8000);
        assertTrue(BLEActivity.BLEConnectState);
        assertFalse(upgrade.isShowing());
        assertArrayEquals(firmware, bench.bms.getImage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));   // past reConnect's retry
        // Exactly one GATT opened to this device is still open, so the dropped connection was
        // closed and the retry left no second one.
        List<BluetoothGatt> gatts = shadowOf(BLEActivity.mBluetoothGatt.getDevice()).getBluetoothGatts();
        assertEquals(1, gatts.stream().filter(gatt -> !shadowOf(gatt).isClosed()).count());
    }

    @Test
    public void bmsThatNeverReportsAVersionGetsTheForcedUpgradeDialog() {
        // Empties the five words of software version, padding them with 0, so the app never
        // receives a version text.
        bench.bms.setText(BmsDevice.SW_VERSION, 5, "");
        // The long enter gives the app time to stop waiting for a version.
        main = bench.connect().enter(7000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without a version the upgrade dialog opens by itself and logs no_data_received.
        assertTrue(dialog instanceof UpgradeDialog);
        assertTrue(log(dialog).contains(main.getString(R.string.no_data_received)));
    }
}
