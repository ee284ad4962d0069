/*
 * Exports tables to .xls in two steps that must run in order on the same path. initExcel makes the
 * workbook and its title row. writeObjListToExcel then reopens that file, copies it into a
 * writable workbook, fills rows from row 1 down and saves it. Failures are logged, not thrown, and
 * the caller learns of success only through the export callback.
 */
package com.example.newbms.others;

import android.content.Context;
import android.util.Log;

import com.example.newbms.queryHistory.HistoryQueryActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Writes .xls files with jxl: initExcel creates the file with its title row, and
 * writeObjListToExcel adds the data rows below it.
 */
public class ExcelUtils {

    private static final String TAG = "ExcelUtils";
    /**
     * Both methods use sheet index 0, so this is the only sheet they read or write.
     */
    private static final String SHEET_NAME = "history";

    /**
     * Creates fileName with one sheet whose first row holds colName, replacing any existing file.
     */
    public static void initExcel(String fileName, String[] colName) {
        WritableWorkbook workbook = null;
        try {
            workbook = Workbook.createWorkbook(new File(fileName));
            WritableSheet sheet = workbook.createSheet(SHEET_NAME, 0);
            for (int col = 0; col < colName.length; col++) {
                sheet.addCell(new Label(col, 0, colName[col]));
            }
            // Nothing reaches the file until write; the close in finally releases the workbook
            // even when adding a cell fails.
            workbook.write();
        } catch (IOException | WriteException e) {
            Log.e(TAG, "initExcel " + fileName + " failed", e);
        } finally {
            close(workbook);
        }
    }

    /**
     * Appends one row per record below the title row that initExcel wrote, each value in its own
     * column, then calls callback.success() on this thread. The callback is not called if the
     * file cannot be read or written.
     */
    public static void writeObjListToExcel(List<List<String>> objList, String fileName, Context c,
                                           HistoryQueryActivity.ExportCallback callback) {
        File file = new File(fileName);
        Workbook workbook = null;
        WritableWorkbook writebook = null;
        boolean written = false;
        try {
            workbook = Workbook.getWorkbook(file);
            // createWorkbook with the read workbook copies its contents, title row included, and
            // targets the same file, so writing replaces that file with the old and new cells.
            writebook = Workbook.createWorkbook(file, workbook);
            WritableSheet sheet = writebook.getSheet(0);
            for (int row = 0; row < objList.size(); row++) {
                List<String> record = objList.get(row);
                for (int col = 0; col < record.size(); col++) {
                    // Record r goes in row r + 1 whatever the sheet already holds, so a second
                    // call writes over the first call's rows; records may have different lengths.
                    sheet.addCell(new Label(col, row + 1, record.get(col)));
                }
            }
            writebook.write();
            written = true;
        } catch (IOException | BiffException | WriteException e) {
            Log.e(TAG, "writeObjListToExcel " + fileName + " failed", e);
        } finally {
            // Success needs both write and close to pass; close is evaluated first in the
            // expression, so it runs even when writing failed.
            written = close(writebook) && written;
            if (workbook != null) {
                workbook.close();
            }
        }
        if (written) {
            callback.success();
        }
    }

    private static boolean close(WritableWorkbook workbook) {
        if (workbook == null) {
            return true;
        }
        try {
            workbook.close();
            return true;
        } catch (IOException | WriteException e) {
            Log.e(TAG, "close failed", e);
            return false;
        }
    }
}
