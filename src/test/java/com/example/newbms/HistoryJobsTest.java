/*
 * Drives the history screen end to end against a simulated BMS holding 120 logged records at cycle
 * 500. The tests read, page, stop, export to Excel and hex text, manage the exported files, and
 * check that main-screen polling pauses and resumes. setUp() opens MainActivity through the menu,
 * captures the started intent and builds HistoryQueryActivity from it, so each test begins on a
 * live history screen. Time moves only through Host.run() or single looper tasks, so every wait in
 * the tests is explicit.
 */
package com.example.newbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.newbms.BLE.BLEActivity;
import com.example.newbms.others.FileUtils;
import com.example.newbms.queryHistory.FileListActivity;
import com.example.newbms.queryHistory.HistoryQueryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import stubs.BmsDevice;
import stubs.Host;
import stubs.ShadowBmsGatt;

@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    /**
     * The loop (cycle) number the simulated BMS reports and the number typed into the cycle field
     * to read its records.
     */
    private static final int LOOP = 500;
    private static final int RECORDS = 120;

    private Bench bench;
    private ActivityController<HistoryQueryActivity> controller;
    private Intent intent;
    private HistoryQueryActivity history;
    private File folder;

    @Before
    public void setUp() {
        bench = new Bench();
        // Every record logged below is stamped with this cycle number and this clock.
        bench.bms.setWord(BmsDevice.CYCLES, LOOP);
        bench.bms.setClock(LocalDateTime.of(2024, 6, 3, 8, 5, 9));
        for (int i = 0; i < RECORDS; i++) {
            bench.bms.logHistory();
        }
        // Connects and lets main polling run for 3000 ms, so that product data such as the pack
        // name used in export file names is in place.
        MainActivity main = bench.connect().enter(3000);
        main.findViewById(R.id.title_menu).performClick();
        Host.run(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_history).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(HistoryQueryActivity.class, intent).setup();
        history = controller.get();
        // The export folder that the Excel and text exports write to and that FileListActivity
        // lists.
        folder = new File(FileUtils.getSaveExcelPath(history), HistoryQueryActivity.FILE_FOLDER);
    }

    @After
    public void tearDown() {
        // The activity is destroyed before the bench closes, so its teardown still sees the
        // simulated link.
        controller.destroy();
        bench.close();
    }

    private String text(int id) {
        return ((TextView) history.findViewById(id)).getText().toString();
    }

    private void read() {
        ((EditText) history.findViewById(R.id.history_cycle)).setText(String.valueOf(LOOP));
        history.findViewById(R.id.history_read).performClick();
    }

    /**
     * 2500 ms is long enough for all 120 records to arrive in the tests below.
     */
    private void readAll() {
        read();
        Host.run(2500);
    }

    private RecyclerView table() {
        return find(history.findViewById(R.id.id_hrecyclerview), RecyclerView.class);
    }

    /** The last view of that type in the tree: each read's table is laid over the one before. */
    private static <T> T find(View view, Class<T> type) {
        // Depth-first, and a type match on the view itself wins before its children are searched.
        // Returns null when no view of the type is present.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void readShowsTheRecordsInPagesOfFifty() {
        // An empty loop, then a read stopped at once: neither may leave its poller running.
        ((EditText) history.findViewById(R.id.history_cycle)).setText(String.valueOf(LOOP + 1));
        // Cycle 501 has no records, so the read ends with the "none" toast.
        history.findViewById(R.id.history_read).performClick();
        Host.run(1000);
        assertEquals(history.getString(R.string.historyReadNone), ShadowToast.getTextOfLatestToast());
        history.findViewById(R.id.history_stop).performClick();
        Host.run(20);                       // the link confirms each write before it takes the next
        read();
        Host.run(20);
        history.findViewById(R.id.history_stop).performClick();
        Host.run(20);
        readAll();
        // The progress maximum is 120 * 75 + 32 = 9032.
        assertEquals(String.valueOf(RECORDS), text(R.id.frame_count));
        assertEquals(RECORDS * 75 + 32, ((ProgressBar) history.findViewById(R.id.history_process)).getMax());
        LinearLayout header = history.findViewById(R.id.id_header_content);
        assertEquals(history.getString(R.string.hr_cycle_num), ((TextView) header.getChildAt(0)).getText().toString());
        // Child 24 of the header is the column for the 16th cell, named after the pack's 16 cells.
        assertEquals(history.getString(R.string.hr_battery) + "16", ((TextView) header.getChildAt(24)).getText().toString());

        RecyclerView table = table();
        // Only the first page of 50 rows is bound until the table is scrolled.
        assertEquals(50, table.getAdapter().getItemCount());
        View row = table.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(String.valueOf(LOOP), cell(row, R.id.his_tv0));
        // The first row is the oldest of the last 120 records logged, for example record 1 when
        // the BMS holds exactly 120.
        int firstRecord = bench.bms.getHistory().size() - RECORDS + 1;
        assertEquals(String.valueOf(firstRecord), cell(row, R.id.his_tv1));
        // The count of records read is put in front of the record time, which is shown without
        // zero padding.
        assertEquals("(" + RECORDS + ")2024/6/3 8:5:9", cell(row, R.id.his_tv2));
        assertEquals(history.getString(R.string.ws_charging), cell(row, R.id.his_tv3));
        assertEquals("18.5", cell(row, R.id.his_tv6));
        assertEquals("0x0000000000004010", cell(row, R.id.his_tv7));
        assertEquals("0x0100", cell(row, R.id.his_tv8));
        assertEquals("3352", cell(row, R.id.his_tv9));
        assertEquals("3349", cell(row, R.id.his_tv222));    // cell 16
        assertEquals("31", cell(row, R.id.his_tv23));       // T1
        assertEquals("1", cell(row, R.id.his_tv31));        // alarm bit 4
        assertEquals("0", cell(row, R.id.his_tv30));        // alarm bit 3

        // Each scroll to the bottom loads the next page: 50, then 100, then the remaining 20 for
        // 120. A scroll past the end only raises the bottom toast.
        table.scrollBy(0, 1_000_000);
        Host.run(100);
        assertEquals(100, table.getAdapter().getItemCount());
        table.scrollBy(0, 1_000_000);
        Host.run(100);
        assertEquals(RECORDS, table.getAdapter().getItemCount());
        table.scrollBy(0, 1_000_000);
        Host.run(100);
        assertEquals(history.getString(R.string.has_to_bottom), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyLoopFieldAndALostLinkAreRefused() {
        // With the cycle field empty, the read is refused before anything is sent.
        history.findViewById(R.id.history_read).performClick();
        assertEquals(history.getString(R.string.historyErrHint), ShadowToast.getTextOfLatestToast());
        ((ShadowBmsGatt) Shadow.extract(BLEActivity.mBluetoothGatt)).dropLink();
        Host.run(200);
        read();
        assertEquals(history.getString(R.string.blue_not_connect), ShadowToast.getTextOfLatestToast());
        // After a refused read, the button still offers reading rather than stopping.
        assertEquals(history.getString(R.string.histopryRead), text(R.id.history_read));
    }

    @Test
    public void stopKeepsTheCompleteFramesReceivedSoFar() {
        // While a read runs, the read button acts as stop, so both buttons are tried.
        for (int stopButton : new int[]{R.id.history_stop, R.id.history_read}) {
            read();
            // 200 single looper tasks let part of the transfer arrive before the stop.
            for (int i = 0; i < 200; i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            history.findViewById(stopButton).performClick();
            Host.run(2000);
            String[] lengths = text(R.id.frame_len).split("，");    // kept bytes, received bytes, frame length
            int kept = Integer.parseInt(lengths[0]);
            int frameLength = Integer.parseInt(lengths[2]);
            assertEquals(74, frameLength);
            // Everything after the first 16 bytes, minus the one frame that is still incomplete,
            // is kept. For example, 460 received bytes give (460 - 16) / 74 - 1 = 5 frames, so 370
            // bytes are kept.
            assertEquals((Integer.parseInt(lengths[1]) - 16) / frameLength - 1, kept / frameLength);
            assertTrue(kept / frameLength > 0 && kept / frameLength < RECORDS);
            // Every kept frame becomes one table row.
            assertEquals(kept / frameLength, table().getAdapter().getItemCount());
            assertEquals(history.getString(R.string.histopryRead), text(R.id.history_read));
        }
    }

    @Test
    public void exportsWriteTheRowsToExcelAndTheRawBytesAsHex() throws Exception {
        readAll();
        history.findViewById(R.id.export_excel).performClick();
        // The export runs off the click, so the test polls in 100 ms steps for up to 5 s until the
        // open-folder button appears.
        for (int i = 0; i < 50 && history.findViewById(R.id.open_export_path).getVisibility() != View.VISIBLE; i++) {
            Host.run(100);
        }
        assertEquals(View.VISIBLE, history.findViewById(R.id.open_export_path).getVisibility());
        File[] xls = folder.listFiles((d, n) -> n.endsWith(".xls"));
        assertEquals(1, xls.length);
        // Export files are named after the pack name shown on the product tab, followed by an
        // underscore.
        assertTrue(xls[0].getName().startsWith("PK16S100AH240517_"));
        Sheet sheet = Workbook.getWorkbook(xls[0]).getSheet(0);
        // One header row plus one row per record.
        assertEquals(RECORDS + 1, sheet.getRows());
        assertEquals(history.getString(R.string.hr_cycle_num), sheet.getCell(0, 0).getContents());
        assertEquals("3352", sheet.getCell(9, 1).getContents());
        // The last sheet row holds the newest record, whose number equals the BMS history size.
        assertEquals(String.valueOf(bench.bms.getHistory().size()), sheet.getCell(1, RECORDS).getContents());

        history.findViewById(R.id.export_original).performClick();
        File[] txt = folder.listFiles((d, n) -> n.endsWith(".txt"));
        assertEquals(1, txt.length);
        assertTrue(txt[0].getName().startsWith("PK16S100AH240517_"));
        String hex = new String(Files.readAllBytes(txt[0].toPath()));
        // The raw export writes each received byte as two uppercase hex digits followed by a
        // space, in the order the bytes arrived.
        assertTrue(hex.startsWith("55 AA 00 00 AA 55 01 FF 4F 04 78 00 00 00 "));
        assertTrue(hex.endsWith("FF FF FF FF 46 6C "));
        assertEquals("success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportSplitsIntoFilesOfTenThousandRows() throws Exception {
        readAll();
        // The shared row list is replaced with 10001 one-column rows to exercise the split without
        // reading that many records.
        ArrayList<List<String>> rows = HistoryQueryActivity.mListData;
        rows.clear();
        for (int i = 0; i < 10001; i++) {
            rows.add(Arrays.asList(String.valueOf(i)));
        }
        history.findViewById(R.id.export_excel).performClick();
        for (int i = 0; i < 100 && history.findViewById(R.id.open_export_path).getVisibility() != View.VISIBLE; i++) {
            Host.run(100);
        }
        File[] xls = folder.listFiles((d, n) -> n.endsWith(".xls"));
        Arrays.sort(xls, (a, b) -> a.getName().compareTo(b.getName()));
        assertEquals(2, xls.length);
        // Names sort with the _1 file first. It holds a header plus 10000 rows, and the leftover
        // row 10000 goes to the second file.
        assertTrue(xls[0].getName().endsWith("_1.xls"));
        assertEquals(10001, Workbook.getWorkbook(xls[0]).getSheet(0).getRows());
        Sheet last = Workbook.getWorkbook(xls[1]).getSheet(0);
        assertEquals(2, last.getRows());
        assertEquals("10000", last.getCell(0, 1).getContents());
    }

    @Test
    public void fileListSelectsSharesAndDeletes() throws Exception {
        history.findViewById(R.id.open_export_path).performClick();
        // Before any export the folder does not exist, and the select-all and edit buttons must
        // cope with an empty list.
        ActivityController<FileListActivity> none = Robolectric.buildActivity(FileListActivity.class, shadowOf(history).getNextStartedActivity()).setup();
        assertFalse(folder.exists());
        none.get().findViewById(R.id.all_chk).performClick();
        none.get().findViewById(R.id.edit_file).performClick();
        none.get().findViewById(R.id.edit_file).performClick();
        assertEquals(0, ((ListView) none.get().findViewById(R.id.file_listView)).getAdapter().getCount());
        none.destroy();

        assertTrue(folder.mkdirs() || folder.isDirectory());
        String[] names = {"a.xls", "b.txt", "c.xls"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(folder, names[i]);
            Files.write(f.toPath(), new byte[100 * (i + 1)]);
            // Modification times one minute apart fix the order, and c.xls, the newest at 300
            // bytes, is listed first.
            assertTrue(f.setLastModified(1_700_000_000_000L + i * 60_000L));
        }
        history.findViewById(R.id.open_export_path).performClick();
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(FileListActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<FileListActivity> files = Robolectric.buildActivity(FileListActivity.class, open).setup();
        FileListActivity list = files.get();
        ListView listView = list.findViewById(R.id.file_listView);
        View first = listView.getAdapter().getView(0, null, listView);
        assertEquals("c.xls", cell(first, R.id.file_name));
        assertEquals("300B", cell(first, R.id.file_size));
        assertFalse(cell(first, R.id.file_time).isEmpty());

        // Outside edit mode a tap selects one file only, so tapping row 1 clears row 0.
        listView.performItemClick(null, 0, 0);
        listView.performItemClick(null, 1, 0);
        assertEquals(List.of(false, true, false), selection(listView));
        list.findViewById(R.id.share_file_list).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.example.newbms.fileProvider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("b.txt"));

        // Tapping the selected row again clears it. In edit mode, taps add to the selection.
        listView.performItemClick(null, 1, 0);
        assertEquals(List.of(false, false, false), selection(listView));
        list.findViewById(R.id.edit_file).performClick();
        listView.performItemClick(null, 0, 0);
        listView.performItemClick(null, 2, 0);
        assertEquals(List.of(true, false, true), selection(listView));
        list.findViewById(R.id.delete_file).performClick();
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals(List.of("b.txt"), Arrays.asList(folder.list()));

        list.findViewById(R.id.all_chk).performClick();
        assertEquals(List.of(true), selection(listView));
        list.findViewById(R.id.delete_file).performClick();
        assertEquals(0, listView.getAdapter().getCount());
        list.findViewById(R.id.file_back).performClick();
        assertTrue(list.isFinishing());
        files.destroy();
    }

    private static List<Boolean> selection(ListView listView) {
        List<Boolean> out = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            // The row's check image is read by the drawable resource it was created from.
            int res = shadowOf(((android.widget.ImageView) row.findViewById(R.id.img_select)).getDrawable()).getCreatedFromResId();
            out.add(res == R.drawable.checkbox_checked);
        }
        return out;
    }

    @Test
    public void backClosesHistoryAndMainResumesPolling() {
        int before = bench.bms.getReceivedFrames().size();
        Host.run(1000);
        // No new frames reach the BMS in 1000 ms, which shows that main polling is paused while
        // history is open.
        assertEquals(before, bench.bms.getReceivedFrames().size());     // stopped while history is open
        history.findViewById(R.id.title_back).performClick();
        assertTrue(history.isFinishing());
        Host.run(1500);
        assertTrue(bench.bms.getReceivedFrames().size() > before);

        controller.destroy();
        // The timer restarted by the first back is cancelled, so any new frames after the second
        // back come from onBackPressed alone.
        DataProcess.getFrameTimer.cancel();
        controller = Robolectric.buildActivity(HistoryQueryActivity.class, intent).setup();
        Host.run(1000);
        before = bench.bms.getReceivedFrames().size();
        controller.get().onBackPressed();
        Host.run(1500);
        assertTrue(bench.bms.getReceivedFrames().size() > before);
    }
}
