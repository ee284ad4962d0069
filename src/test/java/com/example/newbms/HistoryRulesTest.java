/*
 * Checks how HistoryQueryActivity turns one raw history record into a table row, and how
 * CoinAdapter lays out a row for packs of more than 14 cells. screen() sets the DataProcess
 * statics that the parser and adapter read: the cell count from word 39 and the sensor count.
 * record() builds a record with known bytes at fixed offsets, so each column can be traced back to
 * its source byte. Parsed rows land in the shared static HistoryQueryActivity.mListData.
 */
package com.example.newbms;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.example.newbms.queryHistory.CoinAdapter;
import com.example.newbms.queryHistory.HistoryQueryActivity;
import com.example.newbms.queryHistory.widget.CommonViewHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {

    private ActivityController<HistoryQueryActivity> controller;

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** A history screen for a pack of cells cells and temps sensors, as MainActivity leaves them. */
    private HistoryQueryActivity screen(int cells, int temps) {
        // The cell count sits in the high byte of word 39, as the 0x2000 reply sets it.
        DataProcess.mainInfoArray = new int[50];
        DataProcess.mainInfoArray[39] = cells << 8;
        DataProcess.TempNum = (byte) temps;
        DataProcess.frameNum = -1;
        controller = Robolectric.buildActivity(HistoryQueryActivity.class).setup();
        return controller.get();
    }

    /**
     * The layout is 25 fixed bytes, then the balance bytes, then cells * 2 bytes of little-endian
     * millivolts, then one signed byte per sensor.
     */
    private static byte[] record(int cells, int balanceBytes, int temps) {
        byte[] p = new byte[25 + balanceBytes + cells * 2 + temps];
        p[0] = 0x02;
        p[1] = 0x01;                                // cycle 258
        p[2] = 5;                                   // record 5
        // Year since 2000, then month, day, hour, minute and second. These are shown as 2024/1/2
        // 3:4:5.
        byte[] time = {24, 1, 2, 3, 4, 5};
        System.arraycopy(time, 0, p, 6, 6);
        p[12] = 2;                                  // discharging
        p[13] = 50;
        p[14] = 90;
        p[15] = (byte) 0x9C;
        p[16] = (byte) 0xFF;                        // -100 = -10.0 A
        // Bytes 17 to 24 form one little-endian 64-bit value: 0x05 at byte 17 and 0x40 at byte 24
        // give 0x4000000000000005.
        p[17] = 0x05;
        p[24] = 0x40;
        for (int b = 0; b < balanceBytes; b++) {
            p[25 + b] = (byte) (b + 1);
        }
        for (int c = 0; c < cells; c++) {
            int mV = 3000 + c;
            p[25 + balanceBytes + 2 * c] = (byte) mV;
            p[26 + balanceBytes + 2 * c] = (byte) (mV >> 8);
        }
        for (int t = 0; t < temps; t++) {
            // A signed byte, so (byte) -10 is shown as "-10".
            p[25 + balanceBytes + cells * 2 + t] = (byte) (t == 0 ? 30 : -10);
        }
        return p;
    }

    @Test
    public void moreThanSixteenCellsTakeFourBalanceBytesAndEveryCellColumn() {
        HistoryQueryActivity screen = screen(20, 2);
        HistoryQueryActivity.History_ProcessData(record(20, 4, 2), 0);
        List<String> row = HistoryQueryActivity.mListData.get(0);
        // 9 leading columns, 20 cells, 4 sensor columns and 60 bit columns give 93.
        assertEquals(9 + 20 + 4 + 60, row.size());
        assertEquals(List.of("258", "5", "2024/1/2 3:4:5", screen.getString(R.string.ws_discharge), "50", "90", "-10.0",
                "0x4000000000000005", "0x03040102"), row.subList(0, 9));
        assertEquals("3000", row.get(9));
        assertEquals("3019", row.get(28));
        // Sensor columns beyond the pack's 2 sensors are left empty.
        assertEquals(List.of("30", "-10", "", ""), row.subList(29, 33));
        // Bits 0 to 7 of byte 17 (0x05), lowest first, give 1, 0, 1, 0, 0, 0, 0, 0.
        assertEquals(List.of("1", "0", "1", "0", "0", "0", "0", "0"), row.subList(33, 41));
        assertEquals("0", row.get(row.size() - 2));
        assertEquals("1", row.get(row.size() - 1));   // bit 6 of byte 24, the last of the 7 bits kept
    }

    @Test
    public void fewerThanFourteenCellsArePaddedAndTakeTwoBalanceBytes() {
        screen(10, 4);
        HistoryQueryActivity.History_ProcessData(record(10, 2, 4), 0);
        List<String> row = HistoryQueryActivity.mListData.get(0);
        // With 10 cells, the cell columns still take 14 places.
        assertEquals(9 + 14 + 4 + 60, row.size());
        assertEquals("0x0201", row.get(8));
        assertEquals("3009", row.get(18));
        // Cells 11 to 14 are filled with "0".
        assertEquals(List.of("0", "0", "0", "0"), row.subList(19, 23));
        assertEquals(List.of("30", "-10", "-10", "-10"), row.subList(23, 27));

        // 50 bytes, one short of the 51 that 4 sensors need, so no row is added.
        HistoryQueryActivity.History_ProcessData(new byte[25 + 2 + 20 + 3], 1);   // too short for 4 sensors
        assertEquals(1, HistoryQueryActivity.mListData.size());
    }

    @Test
    public void rowsOfMoreThanFourteenCellsShiftTheLaterColumns() {
        HistoryQueryActivity screen = screen(20, 2);
        List<String> item = new ArrayList<>();
        for (int i = 0; i < 9 + 20 + 4 + 60; i++) {
            item.add("v" + i);
        }
        List<List<String>> rows = new ArrayList<>();
        rows.add(item);
        // The last argument is null.
        CoinAdapter adapter = new CoinAdapter(screen, rows, R.layout.item_layout, 20, null);
        CommonViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(screen), 0);
        adapter.onBindViewHolder(holder, 0);
        View row = holder.itemView;
        // Columns 9 to 22 are the 14 standard cell views. Cells 15 to 20 (v23 to v28) go to
        // his_tv221 to his_tv226.
        assertEquals("v22", ((TextView) row.findViewById(R.id.his_tv22)).getText().toString());
        assertEquals("v23", ((TextView) row.findViewById(R.id.his_tv221)).getText().toString());
        assertEquals("v28", ((TextView) row.findViewById(R.id.his_tv226)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.his_tv226).getVisibility());
        // Only 6 extra cell views are shown for 20 cells, so his_tv227 is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.his_tv227).getVisibility());
        // Every later column moves by the 6 extra cells: the first sensor is v29, and the last bit
        // column, his_tv86, gets v92.
        assertEquals("v29", ((TextView) row.findViewById(R.id.his_tv23)).getText().toString());
        assertEquals("v92", ((TextView) row.findViewById(R.id.his_tv86)).getText().toString());
    }
}
