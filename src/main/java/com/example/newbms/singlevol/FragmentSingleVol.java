/*
 * Shows up to 24 cell voltages as progress bars with mV labels, and refreshes them every 400 ms
 * while the fragment is visible. onCreateView inflates the layout, initView collects the bars and
 * labels into two lists in cell order, and then singleVolShow starts a Timer. Each tick of the
 * timer calls the handler's handleMessage. That sends singleVolAndBlance to the UI thread, where
 * it reads DataProcess.volArray and rescales the bars. The timer is stopped on hide, restarted on
 * show, and fully cleared in onDestroy.
 */
package com.example.newbms.singlevol;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.newbms.DataProcess;
import com.example.newbms.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentSingleVol extends Fragment {
    private static final String TAG = "SingleVolFragment";
    public Activity mActivity;

    /**
     * Index i in barArr and textArr is cell i; both lists hold 24 entries in the order of the
     * layout ids.
     */
    private List<ProgressBar> barArr = new ArrayList<>();
    private List<TextView> textArr = new ArrayList<>();

    /**
     * The named fields are filled only so they can be added to the lists; the refresh code reaches
     * the views through barArr and textArr.
     */
    private ProgressBar bar1;
    private ProgressBar bar2;
    private ProgressBar bar3;
    private ProgressBar bar4;
    private ProgressBar bar5;
    private ProgressBar bar6;
    private ProgressBar bar7;
    private ProgressBar bar8;
    private ProgressBar bar9;
    private ProgressBar bar10;
    private ProgressBar bar11;
    private ProgressBar bar12;
    private ProgressBar bar13;
    private ProgressBar bar14;
    private ProgressBar bar15;
    private ProgressBar bar16;
    private ProgressBar bar17;
    private ProgressBar bar18;
    private ProgressBar bar19;
    private ProgressBar bar20;
    private ProgressBar bar21;
    private ProgressBar bar22;
    private ProgressBar bar23;
    private ProgressBar bar24;

    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private TextView tv4;
    private TextView tv5;
    private TextView tv6;
    private TextView tv7;
    private TextView tv8;
    private TextView tv9;
    private TextView tv10;
    private TextView tv11;
    private TextView tv12;
    private TextView tv13;
    private TextView tv14;
    private TextView tv15;
    private TextView tv16;
    private TextView tv17;
    private TextView tv18;
    private TextView tv19;
    private TextView tv20;
    private TextView tv21;
    private TextView tv22;
    private TextView tv23;
    private TextView tv24;
    
    /**
     * The timer and handler are replaced as a pair by singleVolShow and set to null by
     * clearTimerHandler. The handler's null check depends on that pairing.
     */
    public Timer singleVolTimer;
    public Handler singleVolHandler;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_single_vol, container, false);
        mActivity = getActivity();
        // initView must run before singleVolShow, because the first tick, 10 ms later, reads the
        // lists.
        initView();
        singleVolShow();
        return view;
    }

    private void initView() {
        // The lists are cleared so that inflating the view again does not leave a second set of
        // stale views behind the new ones.
        barArr.clear();
        textArr.clear();
        bar1 = view.findViewById(R.id.s_bar1);
        bar2 = view.findViewById(R.id.s_bar2);
        bar3 = view.findViewById(R.id.s_bar3);
        bar4 = view.findViewById(R.id.s_bar4);
        bar5 = view.findViewById(R.id.s_bar5);
        bar6 = view.findViewById(R.id.s_bar6);
        bar7 = view.findViewById(R.id.s_bar7);
        bar8 = view.findViewById(R.id.s_bar8);
        bar9 = view.findViewById(R.id.s_bar9);
        bar10 = view.findViewById(R.id.s_bar10);
        bar11 = view.findViewById(R.id.s_bar11);
        bar12 = view.findViewById(R.id.s_bar12);
        bar13 = view.findViewById(R.id.s_bar13);
        bar14 = view.findViewById(R.id.s_bar14);
        bar15 = view.findViewById(R.id.s_bar15);
        bar16 = view.findViewById(R.id.s_bar16);
        bar17 = view.findViewById(R.id.s_bar17);
        bar18 = view.findViewById(R.id.s_bar18);
        bar19 = view.findViewById(R.id.s_bar19);
        bar20 = view.findViewById(R.id.s_bar20);
        bar21 = view.findViewById(R.id.s_bar21);
        bar22 = view.findViewById(R.id.s_bar22);
        bar23 = view.findViewById(R.id.s_bar23);
        bar24 = view.findViewById(R.id.s_bar24);

        tv1 = view.findViewById(R.id.s_tv1);
        tv2 = view.findViewById(R.id.s_tv2);
        tv3 = view.findViewById(R.id.s_tv3);
        tv4 = view.findViewById(R.id.s_tv4);
        tv5 = view.findViewById(R.id.s_tv5);
        tv6 = view.findViewById(R.id.s_tv6);
        tv7 = view.findViewById(R.id.s_tv7);
        tv8 = view.findViewById(R.id.s_tv8);
        tv9 = view.findViewById(R.id.s_tv9);
        tv10 = view.findViewById(R.id.s_tv10);
        tv11 = view.findViewById(R.id.s_tv11);
        tv12 = view.findViewById(R.id.s_tv12);
        tv13 = view.findViewById(R.id.s_tv13);
        tv14 = view.findViewById(R.id.s_tv14);
        tv15 = view.findViewById(R.id.s_tv15);
        tv16 = view.findViewById(R.id.s_tv16);
        tv17 = view.findViewById(R.id.s_tv17);
        tv18 = view.findViewById(R.id.s_tv18);
        tv19 = view.findViewById(R.id.s_tv19);
        tv20 = view.findViewById(R.id.s_tv20);
        tv21 = view.findViewById(R.id.s_tv21);
        tv22 = view.findViewById(R.id.s_tv22);
        tv23 = view.findViewById(R.id.s_tv23);
        tv24 = view.findViewById(R.id.s_tv24);

        barArr.add(bar1);
        barArr.add(bar2);
        barArr.add(bar3);
        barArr.add(bar4);
        barArr.add(bar5);
        barArr.add(bar6);
        barArr.add(bar7);
        barArr.add(bar8);
        barArr.add(bar9);
        barArr.add(bar10);
        barArr.add(bar11);
        barArr.add(bar12);
        barArr.add(bar13);
        barArr.add(bar14);
        barArr.add(bar15);
        barArr.add(bar16);
        barArr.add(bar17);
        barArr.add(bar18);
        barArr.add(bar19);
        barArr.add(bar20);
        barArr.add(bar21);
        barArr.add(bar22);
        barArr.add(bar23);
        barArr.add(bar24);

        textArr.add(tv1);
        textArr.add(tv2);
        textArr.add(tv3);
        textArr.add(tv4);
        textArr.add(tv5);
        textArr.add(tv6);
        textArr.add(tv7);
        textArr.add(tv8);
        textArr.add(tv9);
        textArr.add(tv10);
        textArr.add(tv11);
        textArr.add(tv12);
        textArr.add(tv13);
        textArr.add(tv14);
        textArr.add(tv15);
        textArr.add(tv16);
        textArr.add(tv17);
        textArr.add(tv18);
        textArr.add(tv19);
        textArr.add(tv20);
        textArr.add(tv21);
        textArr.add(tv22);
        textArr.add(tv23);
        textArr.add(tv24);
        //进度条最大值初始为4500mV
        for (int i = 0; i < barArr.size(); i++) {
            barArr.get(i).setMax(4500);
        }
    }

    /**
     * Only cells below both DataProcess.BATStrings and 24 are updated, and bars at later positions
     * keep their old progress. The read index is shifted by getJunhengNum()/2. A reading above
     * 5000 is treated as 0, which shows an empty label and an empty bar.
     */
    public void singleVolAndBlance() {
        int maxVolt = 0;
        for (int i = 0; i < DataProcess.BATStrings; i++) {
            if (i < 24) {
                int voltShow = DataProcess.volArray[i+(DataProcess.getJunhengNum()/2)];
                if (voltShow > 5000) {
                    voltShow = 0;
                }
                textArr.get(i).setText((voltShow == 0) ? "" : voltShow + "mV");
                barArr.get(i).setProgress(voltShow);
                if (voltShow > maxVolt) {
                    maxVolt = voltShow;
                }

            }
        }
        // All bars are rescaled to the largest reading plus 800, so the tallest bar is never full.
        // Example: a highest cell of 3300 gives a max of 4100, so that bar is about 80% full. With
        // no readings, the max becomes 800.
        for (int i = 0; i < barArr.size(); i++) {
            barArr.get(i).setMax(maxVolt+800);
        }
    }

    public void singleVolShow(){
        // Clearing first makes a repeated call, as from onHiddenChanged, replace the old timer
        // instead of running a second one.
        clearTimerHandler();
        singleVolTimer = new Timer();
        singleVolHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A tick that is already running when clearTimerHandler sets the field to null
                // stops here without touching the views.
                if (singleVolHandler == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (msg.what) {
                            case 1:
                                singleVolAndBlance();
                                break;
                            default:
                                break;
                        }
                    }
                });
                super.handleMessage(msg);
            }
        };
        // The first tick comes after 10 ms, and later ticks follow every 400 ms on the Timer's own
        // thread.
        singleVolTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = Message.obtain();// 获取一个现成的消息
                if (message == null) {
                    message = new Message();
                }
                message.what = 1;
                // This calls handleMessage directly on the Timer thread instead of sending the
                // message through the queue, so the view updates reach the main thread only
                // through runOnUiThread. The field is read once, as clearTimerHandler may null it
                // meanwhile.
                Handler handler = singleVolHandler;
                if (handler != null) {
                    handler.handleMessage(message);
                }
            }
        }, 10, 400);
    }
    /**
    *@Description:清理定时任务
    */
    private void clearTimerHandler(){
        if (singleVolTimer != null) {
            singleVolTimer.cancel();
            singleVolTimer = null;
        }
        if (singleVolHandler != null) {
            singleVolHandler.removeMessages(1);
            singleVolHandler.removeCallbacksAndMessages(null);
            singleVolHandler = null;
        }
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment restarts the refresh with a new timer. Hiding it only cancels the
        // current timer and leaves the handler in place until the next singleVolShow or onDestroy.
        if (!hidden) {
            // 当Fragment重新可见时执行的逻辑
            singleVolShow();
        } else {
            // 当Fragment隐藏时执行的逻辑（可选）
            cancelTimer();
        }
    }

    /**
     * The timer is cancelled but the field is kept, and the later cancel in clearTimerHandler then
     * has no further effect.
     */
    public void cancelTimer() {
        if (singleVolTimer != null) {
            singleVolTimer.cancel();
        }
    }
    @Override
    public void onDestroy() {
        // Stopping the timer before destruction keeps ticks from posting view updates for a
        // fragment that is going away.
        clearTimerHandler();
        super.onDestroy();
    }

}
