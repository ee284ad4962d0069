/*
 * Binds one history row, given as a list of strings, onto a fixed set of text views in a row
 * layout. The column count passed at construction sets a shift. The first 23 strings fill his_tv0
 * to his_tv22, and views his_tv23 to his_tv86 read strings further along by that shift. The
 * strings skipped by the shift are shown in extra views, which are made visible only when the
 * shift is positive. The same click listener is handed to the holder on every bind.
 */
package com.example.newbms.queryHistory;

import android.content.Context;
import android.view.View;

import com.example.newbms.R;
import com.example.newbms.queryHistory.widget.CommonAdapter;
import com.example.newbms.queryHistory.widget.CommonViewHolder;

import java.util.List;

/**
 * Each row item is a list of strings indexed by column. The holder calls are chained, so a whole
 * row is bound in one expression.
 */
public class CoinAdapter extends CommonAdapter<List<String>> {
    /**
     * Listener handed to the holder on every bind. It is set once in the constructor, so all rows
     * share it.
     */
    private CommonViewHolder.onItemCommonClickListener commonClickListener;
    /**
     * Column count the adapter was built for. Here it is only compared with 14 to decide whether
     * the extra views are filled.
     */
    private int cellNum;
    /**
     * How many columns beyond 14 the data holds, clamped at zero. It is both the offset added to
     * every index from 23 on and the number of extra views to reveal.
     */
    private int cellNumDis;

    public CoinAdapter(Context context, List<List<String>> data, int layoutId, int cellNum, CommonViewHolder.onItemCommonClickListener commonClickListener) {
        super(context, data, layoutId);
        this.commonClickListener = commonClickListener;
        this.cellNum = cellNum;
        // Math.max keeps the offset from going negative for 14 or fewer columns. cellNum 10 gives
        // 0 rather than -4, so his_tv23 still reads index 23. cellNum 17 gives 3.
        this.cellNumDis = Math.max(cellNum - 14, 0);
    }

    /**
     * Fills one row. The list must hold at least cellNumDis + 87 strings, because his_tv86 reads
     * index cellNumDis + 86. A shorter list makes List.get throw IndexOutOfBoundsException partway
     * through the chain, before the listener is set.
     */
    @Override
    public void bindData(CommonViewHolder viewHolder, List<String> item) {
        // Indexes 0 to 22 map one to one onto his_tv0 to his_tv22. From his_tv23 onward the index
        // is shifted by cellNumDis, which skips the strings at indexes 23 up to 22 + cellNumDis.
        // With cellNum 17 the shift is 3, so his_tv23 shows index 26 and his_tv86 shows index 89.
        // Indexes 23, 24 and 25 are left for the extra views below.
        viewHolder.setText(R.id.his_tv0, item.get(0))
                .setText(R.id.his_tv1, item.get(1))
                .setText(R.id.his_tv2, item.get(2))
                .setText(R.id.his_tv3, item.get(3))
                .setText(R.id.his_tv4, item.get(4))
                .setText(R.id.his_tv5, item.get(5))
                .setText(R.id.his_tv6, item.get(6))
                .setText(R.id.his_tv7, item.get(7))
                .setText(R.id.his_tv8, item.get(8))
                .setText(R.id.his_tv9, item.get(9))
                .setText(R.id.his_tv10, item.get(10))
                .setText(R.id.his_tv11, item.get(11))
                .setText(R.id.his_tv12, item.get(12))
                .setText(R.id.his_tv13, item.get(13))
                .setText(R.id.his_tv14, item.get(14))
                .setText(R.id.his_tv15, item.get(15))
                .setText(R.id.his_tv16, item.get(16))
                .setText(R.id.his_tv17, item.get(17))
                .setText(R.id.his_tv18, item.get(18))
                .setText(R.id.his_tv19, item.get(19))
                .setText(R.id.his_tv20, item.get(20))
                .setText(R.id.his_tv21, item.get(21))
                .setText(R.id.his_tv22, item.get(22))
                .setText(R.id.his_tv23, item.get(cellNumDis + 23))
                .setText(R.id.his_tv24, item.get(cellNumDis + 24))
                .setText(R.id.his_tv25, item.get(cellNumDis + 25))
                .setText(R.id.his_tv26, item.get(cellNumDis + 26))
                .setText(R.id.his_tv27, item.get(cellNumDis + 27))
                .setText(R.id.his_tv28, item.get(cellNumDis + 28))
                .setText(R.id.his_tv29, item.get(cellNumDis + 29))
                .setText(R.id.his_tv30, item.get(cellNumDis + 30))
                .setText(R.id.his_tv31, item.get(cellNumDis + 31))
                .setText(R.id.his_tv32, item.get(cellNumDis + 32))
                .setText(R.id.his_tv33, item.get(cellNumDis + 33))
                .setText(R.id.his_tv34, item.get(cellNumDis + 34))
                .setText(R.id.his_tv35, item.get(cellNumDis + 35))
                .setText(R.id.his_tv36, item.get(cellNumDis + 36))
                .setText(R.id.his_tv37, item.get(cellNumDis + 37))
                .setText(R.id.his_tv38, item.get(cellNumDis + 38))
                .setText(R.id.his_tv39, item.get(cellNumDis + 39))
                .setText(R.id.his_tv40, item.get(cellNumDis + 40))
                .setText(R.id.his_tv41, item.get(cellNumDis + 41))
                .setText(R.id.his_tv42, item.get(cellNumDis + 42))
                .setText(R.id.his_tv43, item.get(cellNumDis + 43))
                .setText(R.id.his_tv44, item.get(cellNumDis + 44))
                .setText(R.id.his_tv45, item.get(cellNumDis + 45))
                .setText(R.id.his_tv46, item.get(cellNumDis + 46))
                .setText(R.id.his_tv47, item.get(cellNumDis + 47))
                .setText(R.id.his_tv48, item.get(cellNumDis + 48))
                .setText(R.id.his_tv49, item.get(cellNumDis + 49))
                .setText(R.id.his_tv50, item.get(cellNumDis + 50))
                .setText(R.id.his_tv51, item.get(cellNumDis + 51))
                .setText(R.id.his_tv52, item.get(cellNumDis + 52))
                .setText(R.id.his_tv53, item.get(cellNumDis + 53))
                .setText(R.id.his_tv54, item.get(cellNumDis + 54))
                .setText(R.id.his_tv55, item.get(cellNumDis + 55))
                .setText(R.id.his_tv56, item.get(cellNumDis + 56))
                .setText(R.id.his_tv57, item.get(cellNumDis + 57))
                .setText(R.id.his_tv58, item.get(cellNumDis + 58))
                .setText(R.id.his_tv59, item.get(cellNumDis + 59))
                .setText(R.id.his_tv60, item.get(cellNumDis + 60))
                .setText(R.id.his_tv61, item.get(cellNumDis + 61))
                .setText(R.id.his_tv62, item.get(cellNumDis + 62))
                .setText(R.id.his_tv63, item.get(cellNumDis + 63))
                .setText(R.id.his_tv64, item.get(cellNumDis + 64))
                .setText(R.id.his_tv65, item.get(cellNumDis + 65))
                .setText(R.id.his_tv66, item.get(cellNumDis + 66))
                .setText(R.id.his_tv67, item.get(cellNumDis + 67))
                .setText(R.id.his_tv68, item.get(cellNumDis + 68))
                .setText(R.id.his_tv69, item.get(cellNumDis + 69))
                .setText(R.id.his_tv70, item.get(cellNumDis + 70))
                .setText(R.id.his_tv71, item.get(cellNumDis + 71))
                .setText(R.id.his_tv72, item.get(cellNumDis + 72))
                .setText(R.id.his_tv73, item.get(cellNumDis + 73))
                .setText(R.id.his_tv74, item.get(cellNumDis + 74))
                .setText(R.id.his_tv75, item.get(cellNumDis + 75))
                .setText(R.id.his_tv76, item.get(cellNumDis + 76))
                .setText(R.id.his_tv77, item.get(cellNumDis + 77))
                .setText(R.id.his_tv78, item.get(cellNumDis + 78))
                .setText(R.id.his_tv79, item.get(cellNumDis + 79))
                .setText(R.id.his_tv80, item.get(cellNumDis + 80))
                .setText(R.id.his_tv81, item.get(cellNumDis + 81))
                .setText(R.id.his_tv82, item.get(cellNumDis + 82))
                .setText(R.id.his_tv83, item.get(cellNumDis + 83))
                .setText(R.id.his_tv84, item.get(cellNumDis + 84))
                .setText(R.id.his_tv85, item.get(cellNumDis + 85))
                .setText(R.id.his_tv86, item.get(cellNumDis + 86))
                .setCommonClickListener(commonClickListener);

        // cellNum above 14 is the same test as cellNumDis above zero, so the switch never sees 0
        // here. The skipped strings are written in order into his_tv221, his_tv222 and so on, and
        // each one written is made visible. This method never hides these views or touches the
        // ones past the shift count.
        if (cellNum > 14) {
            // Case n fills and reveals the first n extra views with indexes 23 to 22 + n.
            // Continuing the example, cellNumDis 3 lands in case 3 and shows indexes 23, 24 and 25
            // in his_tv221 to his_tv223.
            switch (cellNumDis) {
                // One skipped column: index 23 goes to his_tv221.
                case 1:
                    viewHolder.setText(R.id.his_tv221, item.get(23)).setViewVisibility(R.id.his_tv221, View.VISIBLE);
                    break;
                // Two skipped columns: indexes 23 and 24 go to his_tv221 and his_tv222, and both
                // become visible.
                case 2:
                    viewHolder.setText(R.id.his_tv221, item.get(23)).setViewVisibility(R.id.his_tv221, View.VISIBLE).setText(R.id.his_tv222, item.get(24)).setViewVisibility(R.id.his_tv222, View.VISIBLE);
                    break;
                case 3:
                    viewHolder.setText(R.id.his_tv221, item.get(23)).setViewVisibility(R.id.his_tv221, View.VISIBLE).setText(R.id.his_tv222, item.get(24)).setViewVisibility(R.id.his_tv222, View.VISIBLE).setText(R.id.his_tv223, item.get(25)).setViewVisibility(R.id.his_tv223, View.VISIBLE);
                    break;
                case 4:
                    viewHolder.setText(R.id.his_tv221, item.get(23)).setViewVisibility(R.id.his_tv221, View.VISIBLE).setText(R.id.his_tv222, item.get(24)).setViewVisibility(R.id.his_tv222, View.VISIBLE).setText(R.id.his_tv223, item.get(25)).setViewVisibility(R.id.his_tv223, View.VISIBLE).setText(R.id.his_tv224, item.get(26)).setViewVisibility(R.id.his_tv224, View.VISIBLE);
                    break;
                case 5:
                    viewHolder.setText(R.id.his_tv221, item.get(23)).setViewVisibility(R.id.his_tv221, View.VISIBLE).setText(R.id.his_tv222, item.get(24)).setViewVisibility(R.id.his_tv222, View.VISIBLE).setText(R.id.his_tv223, item.get(25)).setViewVisibility(R.id.his_tv223, View.VISIBLE).setText(R.id.his_tv224, item.get(26)).setViewVisibility(R.id.his_tv224, View.VISIBLE).setText(R.id.his_tv225, item.get(27)).setViewVisibility(R.id.his_tv225, View.VISIBLE);
                    break;
                case 6:
                    viewHolder.setText(R.id.his_tv221, item.get(23)).setViewVisibility(R.id.his_tv221, View.VISIBLE).setText(R.id.his_tv222, item.get(24)).setViewVisibility(R.id.his_tv222, View.VISIBLE).setText(R.id.his_tv223, item.get(25)).setViewVisibility(R.id.his_tv223, View.VISIBLE).setText(R.id.his_tv224, item.get(26)).setViewVisibility(R.id.his_tv224, View.VISIBLE).setText(R.id.his_tv225, item.get(27)).setViewVisibility(R.id.his_tv225, View.VISIBLE).setText(R.id.his_tv226, item.get(28)).setViewVisibility(R.id.his_tv226, View.VISIBLE);
                    break;
                case 7:
                    viewHolder.setText(R.id.his_tv221, item.get(23)).setViewVisibility(R.id.his_tv221, View.VISIBLE).setText(R.id.his_tv222, item.get(24)).setViewVisibility(R.id.his_tv222, View.VISIBLE).setText(R.id.his_tv223, item.get(25)).setViewVisibility(R.id.his_tv223, View.VISIBLE).setText(R.id.his_tv224, item.get(26)).setViewVisibility(R.id.his_tv224, View.VISIBLE).setText(R.id.his_tv225, item.get(27)).setViewVisibility(R.id.his_tv225, View.VISIBLE).setText(R.id.his_tv226, item.get(28)).setViewVisibility(R.id.his_tv226, View.VISIBLE).setText(R.id.his_tv227, item.get(29)).setViewVisibility(R.id.his_tv227, View.VISIBLE);
                    break;
                case 8:
                    viewHolder.setText(R.id.his_tv221, item.get(23)).setViewVisibility(R.id.his_tv221, View.VISIBLE).setText(R.id.his_tv222, item.get(24)).setViewVisibility(R.id.his_tv222, View.VISIBLE).setText(R.id.his_tv223, item.get(25)).setViewVisibility(R.id.his_tv223, View.VISIBLE).setText(R.id.his_tv224, item.get(26)).setViewVisibility(R.id.his_tv224, View.VISIBLE).setText(R.id.his_tv225, item.get(27)).setViewVisibility(R.id.his_tv225, View.VISIBLE).setText(R.id.his_tv226, item.get(28)).setViewVisibility(R.id.his_tv226, View.VISIBLE).setText(R.id.his_tv227, item.get(29)).setViewVisibility(R.id.his_tv227, View.VISIBLE).setText(R.id.his_tv228, item.get(30)).setViewVisibility(R.id.his_tv228, View.VISIBLE);
                    break;
                case 9:
                    viewHolder.setText(R.id.his_tv221, item.get(23)).setViewVisibility(R.id.his_tv221, View.VISIBLE).setText(R.id.his_tv222, item.get(24)).setViewVisibility(R.id.his_tv222, View.VISIBLE).setText(R.id.his_tv223, item.get(25)).setViewVisibility(R.id.his_tv223, View.VISIBLE).setText(R.id.his_tv224, item.get(26)).setViewVisibility(R.id.his_tv224, View.VISIBLE).setText(R.id.his_tv225, item.get(27)).setViewVisibility(R.id.his_tv225, View.VISIBLE).setText(R.id.his_tv226, item.get(28)).setViewVisibility(R.id.his_tv226, View.VISIBLE).setText(R.id.his_tv227, item.get(29)).setViewVisibility(R.id.his_tv227, View.VISIBLE).setText(R.id.his_tv228, item.get(30)).setViewVisibility(R.id.his_tv228, View.VISIBLE).setText(R.id.his_tv229, item.get(31)).setViewVisibility(R.id.his_tv229, View.VISIBLE);
                    break;
                // Ten is the largest handled shift, reached at cellNum 24. Index 32 goes to
                // his_tv2210, the tenth extra view.
                case 10:
                    viewHolder.setText(R.id.his_tv221, item.get(23)).setViewVisibility(R.id.his_tv221, View.VISIBLE).setText(R.id.his_tv222, item.get(24)).setViewVisibility(R.id.his_tv222, View.VISIBLE).setText(R.id.his_tv223, item.get(25)).setViewVisibility(R.id.his_tv223, View.VISIBLE).setText(R.id.his_tv224, item.get(26)).setViewVisibility(R.id.his_tv224, View.VISIBLE).setText(R.id.his_tv225, item.get(27)).setViewVisibility(R.id.his_tv225, View.VISIBLE).setText(R.id.his_tv226, item.get(28)).setViewVisibility(R.id.his_tv226, View.VISIBLE).setText(R.id.his_tv227, item.get(29)).setViewVisibility(R.id.his_tv227, View.VISIBLE).setText(R.id.his_tv228, item.get(30)).setViewVisibility(R.id.his_tv228, View.VISIBLE).setText(R.id.his_tv229, item.get(31)).setViewVisibility(R.id.his_tv229, View.VISIBLE).setText(R.id.his_tv2210, item.get(32)).setViewVisibility(R.id.his_tv2210, View.VISIBLE);
                    break;
                // A shift above 10, meaning cellNum 25 or more, reveals no extra view. The main
                // views from his_tv23 on are still shifted by the full amount.
                default:
                    break;
            }
        }

    }
}
