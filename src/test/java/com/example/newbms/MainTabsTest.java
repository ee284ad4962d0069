/*
 * Runs MainActivity against the simulated BMS and checks each bottom tab against what it shows.
 * The tabs are product registers, per-cell voltage bars, the warning grid, historical extremes,
 * and the title bar and back dialog. setUp() connects and lets polling run for 3000 ms, so
 * DataProcess arrays are filled before any test reads them. Changes made on the simulated BMS
 * appear only after further Host.run() time lets the next poll carry them in.
 */
package com.example.newbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.newbms.BLE.BLEActivity;
import com.example.newbms.history.HistoryAdapter;
import com.example.newbms.singlevol.FragmentSingleVol;
import com.example.newbms.warning.WarningAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import stubs.BmsDevice;
import stubs.Host;
import stubs.ShadowBmsGatt;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    private Bench bench;
    private BmsDevice bms;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        bench = new Bench().connect();
        bms = bench.bms;
        bench.enter(3000);
        main = bench.main;
    }

    @After
    public void tearDown() {
        bench.close();
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    private void selectTab(int id) {
        ((BottomNavigationView) main.get().findViewById(R.id.navigation_main)).setSelectedItemId(id);
        // 600 ms lets the tab's fragment attach and draw.
        Host.run(600);
    }

    @Test
    public void pollingFillsTheArraysFromTheBmsAnswers() {
        Set<Integer> read = new HashSet<>();
        for (byte[] frame : bms.getReceivedFrames()) {
            // The polled register address is read little-endian from bytes 7 and 8 of each frame
            // the BMS received.
            read.add((frame[7] & 0xFF) | (frame[8] & 0xFF) << 8);
        }
        assertTrue(read.containsAll(java.util.Arrays.asList(0x2000, 0x2032, 0x2076, 0x2100, 0x5000)));
        assertEquals(536, DataProcess.mainInfoArray[14]);
        assertEquals(16, DataProcess.BATStrings);
        assertEquals(4, DataProcess.TempNum);
        assertEquals("LFP16S100A", DataProcess.IntArrayToASCIIString(DataProcess.productInfoArray, 20, 5));
        // Cells * 2 + 4 sensors + 2 balance words = 38.
        assertEquals(16 * 2 + 4 + 2, DataProcess.volArray.length);
        assertEquals(bms.getCellVoltage(0), DataProcess.volArray[1]);
        assertEquals(bms.getWord(BmsDevice.EXTREMES), DataProcess.historyExtremumArray[0]);
    }

    @Test
    public void productTabShowsTheBmsRegisters() {
        assertEquals("HW2.1", text(R.id.hardware_Version));
        assertEquals("V1.9", text(R.id.soft_version));
        assertEquals("53.6", text(R.id.totalVol));
        assertEquals("3331", text(R.id.p_vol_min));
        assertEquals("5", text(R.id.p_outPass_min));
        assertEquals("3393", text(R.id.p_vol_max));
        assertEquals("9", text(R.id.p_outPass_max));
        assertEquals("62", text(R.id.volDiffer));
        assertEquals("18.5", text(R.id.current));
        assertEquals("76.00", text(R.id.remainCap));
        assertEquals("76%", text(R.id.p_soc));
        assertEquals("96%", text(R.id.p_soh));
        assertEquals("412", text(R.id.cycleNum));
        assertEquals("16", text(R.id.together_num));
        assertEquals("46", text(R.id.temper3));
        assertEquals("3", text(R.id.p_overlay_num));
        assertEquals("2", text(R.id.p_out_low));
        assertEquals("LFP16S100A", text(R.id.custom_name));
        assertEquals("PK16S100AH240517", text(R.id.pack));
        assertEquals("BMS16S100A", text(R.id.battery_name));
        assertEquals("2024/5/17", text(R.id.leave_date));
        assertNotNull(((ImageView) main.get().findViewById(R.id.product_img)).getDrawable());

        bms.setCellVoltage(3, 3420);
        // The next polls bring in the change: cell 4 becomes the highest, and the pack total rises
        // from 53.6 to 53.7.
        Host.run(3000);
        assertEquals("3420", text(R.id.p_vol_max));
        assertEquals("4", text(R.id.p_outPass_max));
        assertEquals("53.7", text(R.id.totalVol));

        assertEquals(View.GONE, main.get().findViewById(R.id.tv_disconnect).getVisibility());
        ((ShadowBmsGatt) Shadow.extract(BLEActivity.mBluetoothGatt)).dropLink();
        // Dropping the link shows the disconnect banner.
        Host.run(500);
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.tv_disconnect).getVisibility());
    }

    @Test
    public void singleVoltageTabShowsOneBarPerCellScaledToTheHighest() {
        selectTab(R.id.menu_single_vol);
        assertEquals("3352mV", text(R.id.s_tv1));
        assertEquals("3393mV", text(R.id.s_tv9));
        // The pack has 16 cells, so the 17th label stays empty.
        assertEquals("", text(R.id.s_tv17));
        ProgressBar bar = main.get().findViewById(R.id.s_bar9);
        assertEquals(3393, bar.getProgress());
        // The bar maximum is the highest cell plus 800: 3393 + 800 = 4193.
        assertEquals(3393 + 800, bar.getMax());

        // The fragment's view is made again (detach and attach); the new bars are the ones updated.
        Fragment single = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentSingleVol) {
                single = f;
            }
        }
        // Detaching and attaching again makes a new view, and polling after that must update the
        // new bars.
        main.get().getSupportFragmentManager().beginTransaction().detach(single).commitNow();
        main.get().getSupportFragmentManager().beginTransaction().attach(single).commitNow();
        bms.setCellVoltage(0, 3360);
        Host.run(3000);
        assertEquals("3360mV", text(R.id.s_tv1));
    }

    @Test
    public void warningTabColoursEachCellFromTheWarningBits() {
        bms.setWarning(1, true);    // word 10, position 1
        bms.setWarning(29, true);   // word 11, position 34
        bms.setWarning(52, true);   // word 13, position 35
        selectTab(R.id.menu_warning);
        Host.run(3000);
        GridView grid = main.get().findViewById(R.id.w_gridView);
        ListAdapter adapter = grid.getAdapter();
        assertEquals(36, adapter.getCount());
        // Positions 8 and 21 come from bits 14 and 4, which the simulated BMS already reports. The
        // three bits set above add positions 1, 34 and 35.
        int[] red = {1, 8, 21, 34, 35};     // bits 1, 14, 4, 29, 52
        Set<Integer> reds = new HashSet<>();
        for (int p : red) {
            reds.add(p);
        }
        for (int p = 0; p < 36; p++) {
            View cell = adapter.getView(p, null, grid).findViewById(R.id.itemName);
            int expected = reds.contains(p) ? R.drawable.circle_bg_red : R.drawable.circle_bg_green;
            assertEquals("position " + p, expected, shadowOf(cell.getBackground()).getCreatedFromResId());
        }
        // With no flags the recycled red cell is drawn as unknown again.
        View red1 = adapter.getView(1, null, grid);
        ((WarningAdapter) adapter).setColorArr(new String[0]);
        View cell = adapter.getView(1, red1, grid).findViewById(R.id.itemName);
        assertEquals(R.drawable.circle_bg_white, shadowOf(cell.getBackground()).getCreatedFromResId());
    }

    @Test
    public void historyTabShowsTheNineExtremesWithTheirCycles() {
        int[] lowestChargeTemperature = {3, -4, 12, 0, 7};
        // Extreme 6 holds five slots with cycles 300 to 304. Its shown value is the lowest, -4
        // from slot 1, with cycle 301.
        for (int slot = 0; slot < 5; slot++) {
            bms.setExtreme(6, slot, lowestChargeTemperature[slot], 300 + slot);
        }
        Locale locale = Locale.getDefault();
        // The German locale is set only while the tab draws. The values still use a dot, so their
        // formatting does not follow the default locale.
        Locale.setDefault(Locale.GERMANY);  // a comma as the decimal separator
        try {
            selectTab(R.id.menu_history);
            Host.run(3000);
        } finally {
            Locale.setDefault(locale);
        }
        GridView grid = main.get().findViewById(R.id.h_gridView);
        assertEquals(9, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);   // highest charge cell voltage
        assertEquals("3655.0", ((TextView) first.findViewById(R.id.h_value)).getText().toString());
        View second = grid.getAdapter().getView(1, null, grid);  // lowest discharge cell voltage
        assertEquals("2698.0", ((TextView) second.findViewById(R.id.h_value)).getText().toString());
        View seventh = grid.getAdapter().getView(6, null, grid); // lowest charge temperature
        assertEquals("-4.0", ((TextView) seventh.findViewById(R.id.h_value)).getText().toString());
        assertEquals("301", ((TextView) seventh.findViewById(R.id.h_count_value)).getText().toString());
        ((HistoryAdapter) grid.getAdapter()).setData(new ArrayList<>());
        // With empty data, a recycled view is cleared rather than keeping its old text.
        grid.getAdapter().getView(6, seventh, grid);
        assertEquals("", ((TextView) seventh.findViewById(R.id.h_value)).getText().toString());
        assertEquals("", ((TextView) seventh.findViewById(R.id.h_count_value)).getText().toString());
    }

    @Test
    public void tabsSwitchTitleAndBarAndBackAsksBeforeLeaving() {
        View bar = main.get().findViewById(R.id.title_custom);
        selectTab(R.id.menu_history);
        // The history tab paints the bar opaque amber and clears the title. The warning tab makes
        // the bar transparent and shows the warning title.
        assertEquals(0xFFFFC400, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals("", text(R.id.title_text));
        selectTab(R.id.menu_warning);
        assertEquals(0, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(main.get().getString(R.string.Warning), text(R.id.title_text));

        main.get().findViewById(R.id.title_back).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.goBackHome),
                ((TextView) ask.findViewById(com.common.design.R.id.tv_message)).getText().toString());
        // The negative button leaves the activity running. The system back then opens the same
        // dialog, where the positive button finishes it.
        ask.findViewById(com.common.design.R.id.btn_negative).performClick();
        assertFalse(main.get().isFinishing());
        main.get().onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(com.common.design.R.id.btn_positive).performClick();
        assertTrue(main.get().isFinishing());
    }
}
