/*
 * Shows nine historical extreme readings, each a value with a cycle count, taken from
 * DataProcess.historyExtremumArray. historyExtremeShow starts a Timer that hands a message to
 * historyExtremeHandler every 400 ms. The handler moves the work onto the UI thread, where
 * historyExtreme rebuilds the list and passes it to HistoryAdapter. historyExtreme splits the
 * array into nine groups, rescales some of them and uses getSortList to pick one entry per group.
 * Showing the fragment restarts the timer, hiding it cancels the timer, and onDestroy cancels the
 * timer and drops the handler.
 */
package com.example.newbms.history;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.example.newbms.DataProcess;
import com.example.newbms.R;
import com.example.newbms.widget.NoScrollGridView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentHistory extends Fragment {

    /**
     * Static, so it holds the most recently inflated layout across all instances. initView reads
     * the row views from it.
     */
    static View view;
    NoScrollGridView mGridView;
    private HistoryAdapter mAdapter;
    /**
     * Replaced by a new list on each refresh, and setData hands the adapter the new reference.
     */
    private List<HistoryInfo> mListData = new ArrayList<HistoryInfo>();
    private NestedScrollView mScrollView;
    /**
     * Set in onCreateView and used to move each timer tick onto the UI thread.
     */
    public Activity mActivity;

    /**
     * A java.util.Timer cannot schedule again once cancelled, so historyExtremeShow creates a new
     * one each time. This first instance is cancelled there before it is ever used.
     */
    public Timer historyExtremeTimer = new Timer();
    public Handler historyExtremeHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_history, container, false);
        mActivity = getActivity();
        initView();
        scrollViewFocus();
        historyExtremeShow();
        return view;
    }

    private void initView() {
        mScrollView = view.findViewById(R.id.h_scrollView);
        mGridView = view.findViewById(R.id.h_gridView);
        mAdapter = new HistoryAdapter(getContext(), mListData);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Maps the keys "11" to "91" to the five entries of each group, and is rebuilt on each
     * refresh.
     */
    private Map<String, List<HistoryInfo>> mHisMap = new HashMap<>();

    /**
     * The index picks the group, ten words each: indices 0 to 9 fill "11", 10 to 19 fill "21", and
     * so on up to 80 to 89 for "91". Indices from 90 on are skipped, and all nine groups must be
     * filled for the lookups at the end.
     */
    public void historyExtreme() {
        mHisMap = new HashMap<>();
        mListData = new ArrayList<HistoryInfo>();
        List<HistoryInfo> group = null;
        HistoryInfo info = new HistoryInfo();

        // the array holds nine groups of five (value, cycle) pairs
        for (int i = 0; i < DataProcess.historyExtremumArray.length; i++) {
            int word = DataProcess.historyExtremumArray[i];
            if (i < 10) {
                if (i == 0) {
                    group = new ArrayList<HistoryInfo>();
                }
                // An even index opens a new entry with its value, and the next odd index adds the
                // cycle and stores the entry, so each group ends with five complete pairs.
                if (i % 2 == 0) {
                    info = new HistoryInfo();
                    // Groups "11" to "31" keep the word as it is, with no sign conversion, so
                    // 65535 stays 65535.
                    info.value = word;
                } else {
                    info.cycle = word;
                    group.add(info);
                }
                if (i == 9) {
                    mHisMap.put("11", group);
                }
            } else if (i < 20) {
                if (i == 10) {
                    group = new ArrayList<HistoryInfo>();
                }
                if (i % 2 == 0) {
                    info = new HistoryInfo();
                    info.value = word;
                } else {
                    info.cycle = word;
                    group.add(info);
                }
                if (i == 19) {
                    mHisMap.put("21", group);
                }
            } else if (i < 30) {
                if (i == 20) {
                    group = new ArrayList<HistoryInfo>();
                }
                if (i % 2 == 0) {
                    info = new HistoryInfo();
                    info.value = word;
                } else {
                    info.cycle = word;
                    group.add(info);
                }
                if (i == 29) {
                    mHisMap.put("31", group);
                }
            } else if (i < 40) {
                if (i == 30) {
                    group = new ArrayList<HistoryInfo>();
                }
                if (i % 2 == 0) {
                    info = new HistoryInfo();
                    DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
                    // Groups "41" and "51" read the word as a signed 16-bit number in tenths and
                    // round it to one decimal: 123 becomes 12.3, and 65526 becomes -10 and then
                    // -1.0. Locale.US keeps a dot as the separator so that Float.parseFloat can
                    // read the text back.
                    String temp = decimalFormat.format((short) word / 10f);
                    info.value = Float.parseFloat(temp);
                } else {
                    info.cycle = word;
                    group.add(info);
                }
                if (i == 39) {
                    mHisMap.put("41", group);
                }
            } else if (i < 50) {
                if (i == 40) {
                    group = new ArrayList<HistoryInfo>();
                }
                if (i % 2 == 0) {
                    info = new HistoryInfo();
                    DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
                    String temp = decimalFormat.format((short) word / 10f);
                    info.value = Float.parseFloat(temp);
                } else {
                    info.cycle = word;
                    group.add(info);
                }
                if (i == 49) {
                    mHisMap.put("51", group);
                }
            } else if (i < 60) {
                if (i == 50) {
                    group = new ArrayList<HistoryInfo>();
                }
                if (i % 2 == 0) {
                    info = new HistoryInfo();
                    // Groups "61" to "91" read the word as a signed 16-bit number with no scaling,
                    // so 65535 becomes -1.
                    info.value = (short) word;
                } else {
                    info.cycle = word;
                    group.add(info);
                }
                if (i == 59) {
                    mHisMap.put("61", group);
                }
            } else if (i < 70) {
                if (i == 60) {
                    group = new ArrayList<HistoryInfo>();
                }
                if (i % 2 == 0) {
                    info = new HistoryInfo();
                    info.value = (short) word;
                } else {
                    info.cycle = word;
                    group.add(info);
                }
                if (i == 69) {
                    mHisMap.put("71", group);
                }
            } else if (i < 80) {
                if (i == 70) {
                    group = new ArrayList<HistoryInfo>();
                }
                if (i % 2 == 0) {
                    info = new HistoryInfo();
                    info.value = (short) word;
                } else {
                    info.cycle = word;
                    group.add(info);
                }
                if (i == 79) {
                    mHisMap.put("81", group);
                }
            } else if (i < 90) {
                if (i == 80) {
                    group = new ArrayList<HistoryInfo>();
                }
                if (i % 2 == 0) {
                    info = new HistoryInfo();
                    info.value = (short) word;
                } else {
                    info.cycle = word;
                    group.add(info);
                }
                if (i == 89) {
                    mHisMap.put("91", group);
                }
            }
        }

        // Takes one entry per group, in the order of HistoryAdapter's name rows. true asks
        // getSortList for the maximum and false for the minimum.
        mListData.add(getSortList(mHisMap.get("11"), true).get(0));
        mListData.add(getSortList(mHisMap.get("21"), false).get(0));
        mListData.add(getSortList(mHisMap.get("31"), true).get(0));
        mListData.add(getSortList(mHisMap.get("41"), true).get(0));
        mListData.add(getSortList(mHisMap.get("51"), true).get(0));
        mListData.add(getSortList(mHisMap.get("61"), true).get(0));
        mListData.add(getSortList(mHisMap.get("71"), false).get(0));
        mListData.add(getSortList(mHisMap.get("81"), true).get(0));
        mListData.add(getSortList(mHisMap.get("91"), false).get(0));

        mAdapter.setData(mListData);
        mAdapter.notifyDataSetChanged();

    }

    private String getLog(List<HistoryInfo> list) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            str.append(list.get(i).value).append("--");
        }
        return str.toString();
    }

    /**
     * Sorts the group in place, largest value first, and returns the same list; the caller takes
     * its first entry. When every value is negative the choice goes by magnitude: for -2, -5, -8 a
     * maximum gives -8 and a minimum gives -2. Otherwise a maximum gives the largest value and a
     * minimum the smallest: for -3, 0, 4 they are 4 and -3.
     */
    private List<HistoryInfo> getSortList(List<HistoryInfo> list, boolean isMax) {
        Collections.sort(list, new Comparator<HistoryInfo>() {
            @Override
            public int compare(HistoryInfo o1, HistoryInfo o2) {
                if (o1.value > o2.value) {
                    return -1;
                } else if (o1.value < o2.value) {
                    return 1;
                }
                return 0;
            }
        });

        // true when no value is non-negative
        boolean allNegative = true;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).value >= 0) {
                allNegative = false;
                break;
            }
        }
        if (isMax) {
            if (allNegative) {
                Collections.reverse(list);
            } else {
                return list;
            }
        } else {
            if (allNegative) {
                return list;
            } else {
                Collections.reverse(list);
            }
        }

        return list;
    }

    /**
     * Clearing first means repeated calls never leave two timers running. The new Handler only
     * supplies handleMessage, and ticks call it directly from the Timer thread.
     */
    public void historyExtremeShow() {
        clearTimeHandler();
        historyExtremeTimer = new Timer();
        historyExtremeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // clearTimeHandler nulls the field, so a tick that arrives after it does nothing.
                if (historyExtremeHandler == null) {
                    return;
                }

                // handleMessage runs on the Timer's thread, so the list and the adapter are
                // updated through the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (msg.what == 1) {
                            historyExtreme();
                        }
                    }
                });

                super.handleMessage(msg);
            }
        };
        // The first tick comes after 10 ms, then one every 400 ms.
        historyExtremeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = Message.obtain();
                if (message == null) {
                    message = new Message();
                }
                message.what = 1;
                // Because handleMessage is called directly, removeMessages in clearTimeHandler
                // does not stop these ticks. Only cancelling the timer does. The field is read
                // once, as clearTimeHandler may null it meanwhile.
                Handler handler = historyExtremeHandler;
                if (handler != null) {
                    handler.handleMessage(message);
                }
            }
        }, 10, 400);
    }

    public void scrollViewFocus() {
        mScrollView.requestFocus();
        mScrollView.setFocusable(true);
        mGridView.setFocusable(false);
    }

    /**
     * onCreateView already started the timer. This restarts it when the fragment is shown again
     * and cancels it when the fragment is hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        scrollViewFocus();
        super.onHiddenChanged(hidden);
        if (!hidden) {
            historyExtremeShow();
        } else {
            cancelTimer();
        }
    }

    /**
     * Stops the ticks but keeps both fields. The next historyExtremeShow replaces the cancelled
     * timer.
     */
    public void cancelTimer(){
        if (historyExtremeTimer != null) {
            historyExtremeTimer.cancel();
        }
    }

    /**
     * Cancels and nulls the timer and nulls the handler, which also makes a tick already in
     * progress return early.
     */
    private void clearTimeHandler() {
        if (historyExtremeTimer != null) {
            historyExtremeTimer.cancel();
            historyExtremeTimer = null;
        }

        if (historyExtremeHandler != null) {
            historyExtremeHandler.removeMessages(1);
            historyExtremeHandler.removeCallbacksAndMessages(null);
            historyExtremeHandler = null;
        }
    }

    @Override
    public void onDestroy() {
        clearTimeHandler();

        super.onDestroy();
    }

    /**
     * value holds the group's converted reading and cycle the paired raw word; the adapter prints
     * cycle as a whole number.
     */
    public class HistoryInfo {
        public float value;
        public float cycle;
    }

}
