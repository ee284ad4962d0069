/*
 * Gives the width in dp of each history table column through one switch over the column index.
 */
package com.example.newbms.others;

public class Util {

    /**
     * Width in dp of history table column i, in the order of HistoryQueryActivity.getTitle: cycle
     * number, record number, time, work mode, SOC, SOH, current, fault code and balance, then the
     * cell voltages, temperatures and flag columns, which all share one width.
     */
    public static float getHisW(int i) {
        switch (i) {
            case 0:     // cycle number
            case 1:     // record number
                return 80;
            case 2:     // time, e.g. "(10)2023/11/15 9:22:19"
                return 170;
            case 3:     // work mode
                return 80;
            case 4:     // SOC
            case 5:     // SOH
                return 60;
            case 6:     // current
                return 80;
            case 7:     // fault code, "0x" and 16 hex digits
                return 160;
            case 8:     // balance, "0x" and up to 8 hex digits
                return 110;
            // Every index past 8, and any negative index, lands here and gets 100 dp, so adding
            // more cell voltage or temperature columns needs no change.
            default:
                return 100;
        }
    }
}
