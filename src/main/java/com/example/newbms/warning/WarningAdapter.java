/*
 * Backs the warning grid with 36 labelled cells, each coloured by one entry of a status string
 * array. Labels are listed in display order, and getRealIndex maps each grid position to the
 * status slot that sets its colour, so the label list and the switch must change together. A
 * status of "0" shows green, "1" red and "3" yellow. Any other value, or a slot past the array's
 * end, shows white with grey text. The fragment passes its array at construction and again through
 * setColorArr before calling notifyDataSetChanged.
 */
package com.example.newbms.warning;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.newbms.R;

public class WarningAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Indexed by status slot, not by grid position. setColorArr replaces the reference as a whole.
	 */
	private String[] mWarningList;
	private String[] mTextList = null;

	public WarningAdapter(Context context, String[] warningList) {
		this.mContext = context;
		this.mWarningList = warningList;

		// The trailing number on each label is the status slot that getRealIndex returns for that
		// position. For example, the fifth label (position 4) reads slot 8.
		mTextList = new String[]{
				context.getResources().getString(R.string.guoya_jingao),//0
				context.getResources().getString(R.string.guoya_baohu),//1
				context.getResources().getString(R.string.qianya_jingao),//2
				context.getResources().getString(R.string.qianya_baohu),//3
				context.getResources().getString(R.string.c_guoliu_jingao),//8
				context.getResources().getString(R.string.c_guoliu_baohu),//9
				context.getResources().getString(R.string.f_guoliu_jinggao),//11
				context.getResources().getString(R.string.f_guoliu_baohu),//12
				context.getResources().getString(R.string.c_gaowen_jinggao),//14
				context.getResources().getString(R.string.c_gaowen_baohu),//15
				context.getResources().getString(R.string.c_diwen_jinggao),//16
				context.getResources().getString(R.string.c_diwen_baohu),//17
				context.getResources().getString(R.string.c_wenchaguoda),//18
				context.getResources().getString(R.string.f_gaowen_jinggao),//19
				context.getResources().getString(R.string.f_gaowen_baohu),//20
				context.getResources().getString(R.string.f_diwen_jinggao),//21
				context.getResources().getString(R.string.f_diwen_baohu),//22
				context.getResources().getString(R.string.f_wenchaguoda),//23
				context.getResources().getString(R.string.soc_guodi_jinggao),//30
				context.getResources().getString(R.string.dianya_caiji),//41
				context.getResources().getString(R.string.wendu_caiji),//42
				context.getResources().getString(R.string.yachaguoda_jinggaiH),//4
				context.getResources().getString(R.string.yachaguoda_baohuH),//5
				context.getResources().getString(R.string.yachaguoda_jinggaoL),//6
				context.getResources().getString(R.string.yachaguoda_baohuL),//7
				context.getResources().getString(R.string.c_duanlu),//10
				context.getResources().getString(R.string.f_duanlu),//13
				context.getResources().getString(R.string.fei_yuanzhuang),//36
				context.getResources().getString(R.string.gaowen_shixiao),//31
				context.getResources().getString(R.string.diwen_shixiao),//32
				context.getResources().getString(R.string.guoya_shixiao),//33
				context.getResources().getString(R.string.qianya_shixiao),//34
				context.getResources().getString(R.string.yachaguoda_shixiao),//35
				context.getResources().getString(R.string.dangqian_dayu_dianxin),//28
				context.getResources().getString(R.string.dangqian_diyu_dianxin),	//29
				context.getResources().getString(R.string.self_heating)//52
		};
	}

	public void setColorArr(String[] colorArr) {
		this.mWarningList = colorArr;
	}

	@Override
	public int getCount() {
		// The cell count comes from the labels, not from the status array, so the grid always has
		// 36 cells even when the status array is empty or short.
		return mTextList.length;
	}

	@Override
	public Object getItem(int position) {
		// Indexes the status array by the raw position, without the getRealIndex mapping. It
		// returns "" when the array is empty.
		return (mWarningList.length == 0 ? "" : mWarningList[position]);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.warning_list_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			// A recycled cell reuses the holder kept in its tag, so findViewById runs only once
			// per inflated view.
			holder = (ViewHolder) convertView.getTag();
		}

		holder.itemName.setText(mTextList[position]);
		// The label has already been set using the display position. From here on, position is the
		// mapped status slot that picks the colour.
		position = getRealIndex(position);
		// 设置背景和字体颜色

		if (position < mWarningList.length) {
			String color = mWarningList[position];
			// Calling equals on the literal also handles null entries. Before the first refresh
			// every slot is null, so all cells start white.
			if ("0".equals(color)) {
				holder.itemName.setBackgroundResource(R.drawable.circle_bg_green);
				holder.itemName.setTextColor(Color.parseColor("#FFFFFF"));
			} else if ("1".equals(color)) {
				holder.itemName.setBackgroundResource(R.drawable.circle_bg_red);
				holder.itemName.setTextColor(Color.parseColor("#FFFFFF"));
			} else if ("3".equals(color)) {
				holder.itemName.setBackgroundResource(R.drawable.circle_bg_yellow);
				holder.itemName.setTextColor(Color.parseColor("#FFFFFF"));
			} else {
				holder.itemName.setBackgroundResource(R.drawable.circle_bg_white);
				holder.itemName.setTextColor(Color.parseColor("#999999"));
			}
		} else {
			holder.itemName.setBackgroundResource(R.drawable.circle_bg_white);
			holder.itemName.setTextColor(Color.parseColor("#999999"));
		}
		return convertView;
	}

	// 列表位置映射到告警位索引
	private int getRealIndex(int position) {
		// Display positions 0 to 35 map to slots in the order the labels are listed. The default
		// case returns the position unchanged, which getCount's 36 cells never reach.
		switch (position) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 8;
			case 5:
				return 9;
			case 6:
				return 11;
			case 7:
				return 12;
			case 8:
				return 14;
			case 9:
				return 15;
			case 10:
				return 16;
			case 11:
				return 17;
			case 12:
				return 18;
			case 13:
				return 19;
			case 14:
				return 20;
			case 15:
				return 21;
			case 16:
				return 22;
			case 17:
				return 23;
			case 18:
				return 30;
			case 19:
				return 41;
			case 20:
				return 42;
			case 21:
				return 4;
			case 22:
				return 5;
			case 23:
				return 6;
			case 24:
				return 7;
			case 25:
				return 10;
			case 26:
				return 13;
			case 27:
				return 36;
			case 28:
				return 31;
			case 29:
				return 32;
			case 30:
				return 33;
			case 31:
				return 34;
			case 32:
				return 35;
			case 33:
				return 28;
			case 34:
				return 29;
			case 35:
				return 52;
			default:
				break;
		}

		return position;
	}

	/**
	 * Caches the cell's text view.
	 */
	class ViewHolder {
		public TextView itemName;

		public ViewHolder(View convertView) {
			itemName = convertView.findViewById(R.id.itemName);
		}
	}
}
