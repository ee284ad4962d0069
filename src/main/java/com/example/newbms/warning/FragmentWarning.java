/*
 * Shows the battery warning grid and refreshes it every 400 ms while the fragment is visible.
 * warningShow starts a Timer whose task calls the handler, which posts WarningMsgShow to the UI
 * thread. WarningMsgShow splits the bits of DataProcess.mainInfoArray elements 10 to 13 into
 * "1"/"0" strings in mColorArr and hands that array to WarningAdapter, which colours each cell.
 * Unhiding restarts the timer, hiding cancels it, and onDestroy clears both the timer and the
 * handler.
 */
package com.example.newbms.warning;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.newbms.DataProcess;
import com.example.newbms.R;
import com.example.newbms.others.HexUtil;

import java.util.Timer;
import java.util.TimerTask;

public class FragmentWarning extends Fragment {
	View view;
	public Activity mActivity;
	private GridView mGridView;
	private WarningAdapter mAdapter;

	/**
	 * Holds 58 status slots: 16 bits each from elements 10, 11 and 12, plus 10 bits from element
	 * 13. The adapter receives this same array at construction and again on every refresh.
	 */
	private String[] mColorArr = new String[58];
public Timer warningTimer = new Timer();
	public Handler warningHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_warning, container, false);
		mActivity = getActivity();
		initView();
		warningShow();
		return view;
	}

	private void initView() {
		mGridView = view.findViewById(R.id.w_gridView);
		mAdapter = new WarningAdapter(getContext(), mColorArr);
		mGridView.setAdapter(mAdapter);

		testTv = view.findViewById(R.id.testTv);
	}

	TextView testTv;
	public void WarningMsgShow() {
		// The text view shows the whole array in hex on every tick, alongside the grid.
		String str = HexUtil.int2hex(DataProcess.mainInfoArray);
		testTv.setText(str);
		// Bit i of element 10 goes to slot i, of element 11 to slot i+16, of element 12 to slot
		// i+32, and only bits 0 to 9 of element 13 go to slot i+48. For example, element 11 equal
		// to 0x0004 sets slot 18 to "1".
		for (int i = 0; i < 16; i++) {
			int temp = 0x00000001;
			temp = temp << i;
			if ((DataProcess.mainInfoArray[10] & temp) != 0) {
				mColorArr[i] = "1";
			} else {
				mColorArr[i] = "0";
			}

			if ((DataProcess.mainInfoArray[11] & temp) != 0) {
				mColorArr[i + 16] = "1";
			} else {
				mColorArr[i + 16] = "0";
			}
			if ((DataProcess.mainInfoArray[12] & temp) != 0) {
				mColorArr[i + 32] = "1";
			} else {
				mColorArr[i + 32] = "0";
			}
			if (i < 10) {
				if ((DataProcess.mainInfoArray[13] & temp) != 0) {
					mColorArr[i + 48] = "1";
				} else {
					mColorArr[i + 48] = "0";
				}
			}
		}
		mAdapter.setColorArr(mColorArr);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 周期更新400ms
	 */
	public void warningShow() {
		// Stopping any earlier timer and handler first keeps repeated calls, such as one on each
		// unhide, from running two refresh timers at once.
		clearTimerHandler();
		warningTimer = new Timer();
		warningHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Drops ticks that arrive after clearTimerHandler has nulled the field.
				if (warningHandler == null) {
					return;
				}
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (msg.what == 1) {
							WarningMsgShow();
						}
					}
				});

				super.handleMessage(msg);
			}
		};

		warningTimer.schedule(new TimerTask() {
			public void run() {
				Message message = Message.obtain();
				if (message == null) {
					message = new Message();
				}
				message.what = 1;
				// This runs on the Timer thread, not through the handler's queue. The first tick
				// comes after 50 ms. The field is read once, as clearTimerHandler may null it
				// meanwhile.
				Handler handler = warningHandler;
				if (handler != null) {
					handler.handleMessage(message);
				}
			}
		}, 50, 400);

	}

	private void clearTimerHandler(){
		if (warningTimer != null) {
			warningTimer.cancel();
			warningTimer = null;
		}
		if (warningHandler != null) {
			warningHandler.removeMessages(1);
			warningHandler.removeCallbacksAndMessages(null);
			warningHandler = null;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			warningShow();
		} else {
			// Only the timer is cancelled here, and the handler stays. The next warningShow call
			// replaces both.
			cancelTimer();
		}
	}

	public void cancelTimer() {
		if (warningTimer != null) {
			warningTimer.cancel();
		}
	}

	@Override
	public void onDestroy() {
		clearTimerHandler();
		super.onDestroy();
	}
}
