/*
 * Renders the timetable cells for the grid in AllClassFragment, sizing each from the same
 * screen-height unit the fragment uses for grid width. It reads the caller's list directly, so
 * edits made there show after notifyDataSetChanged. Recycled cells are reused through a ViewHolder
 * tag.
 */
package com.telnovik.curriculum;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnovik.main.R;

import java.util.ArrayList;

public class ClassDetailAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<ClassInfo> mDataList;
	private int CellHeight = 0;
	private boolean mIsChange = false;

	public ClassDetailAdapter(Context c, ArrayList<ClassInfo> dataList, DisplayMetrics dm, boolean isChange) {
		mContext = c;
		mDataList = dataList;
		float scale = mContext.getResources().getDisplayMetrics().density;
		// One pixel more than the fragment's unit; the 13 units cover one header row and six
		// two-unit class rows.
		CellHeight = (dm.heightPixels - (int) (7 * scale)) / 13 + 1;
		mIsChange = isChange;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		if (convertView == null) {
			viewHolder = new ViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.curriculum_row_item, parent, false);

			viewHolder.classInfo = (TextView) convertView
					.findViewById(R.id.classInfo);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.classInfo.getLayoutParams();

		// The first 7 positions are the weekday header, 1 unit tall; class cells are 2 units tall,
		// and every cell is 4 units wide.
		if (position < 7) {
			params.height = CellHeight;
			params.width = 4 * CellHeight;
		} else {
			params.height = 2 * CellHeight;
			params.width = 4 * CellHeight;
		}

		if (position < 7) {
			viewHolder.classInfo.setBackgroundResource(R.color.curriculum_week);
		} else {
			// Class rows alternate by row index: row 1 (positions 7 to 13) is white, row 2 (14 to
			// 20) uses curriculum_info.
			if (position/7 % 2 == 1) {
				viewHolder.classInfo.setBackgroundResource(R.color.white);
			} else {
				viewHolder.classInfo
						.setBackgroundResource(R.color.curriculum_info);
			}
		}

		viewHolder.classInfo.setLayoutParams(params);

		ClassInfo tmp = mDataList.get(position);

		// Headers show their weekday through msg; class cells show title followed by msg.
		viewHolder.classInfo.setText(tmp.getTitle() + tmp.getMsg());
		if (mIsChange) {
			viewHolder.classInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}

		return convertView;
	}

	class ViewHolder {
		TextView classInfo;
	}
}
