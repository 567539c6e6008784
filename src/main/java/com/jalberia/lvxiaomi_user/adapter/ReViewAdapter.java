/*
 * Binds a list of ReViewModel review entries to ListView rows. getView inflates item_review_list
 * only when no recycled view is offered, caches its four TextViews in a ViewHolder stored as the
 * view's tag, and reuses that holder for recycled views. fillView then rewrites the phone, score,
 * time and text on every call, so no stale values are left in a reused row.
 */
package com.jalberia.lvxiaomi_user.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.model.ReViewModel;

import java.util.ArrayList;

import me.dawson.kisstools.utils.CommonUtil;
import me.dawson.kisstools.utils.DateTimeUtil;

public class ReViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	/**
	 * The caller's list is held by reference, so a caller that changes it must call
	 * notifyDataSetChanged before getCount and getItem reflect the change.
	 */
	private ArrayList<ReViewModel> mModels;

	public ReViewAdapter(Context context, ArrayList<ReViewModel> dataModels) {
		mModels = dataModels;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mModels.size();
	}

	@Override
	public ReViewModel getItem(int position) {
		return mModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * There is only one view type, so any convertView handed back is an item_review_list row whose
	 * tag is a ViewHolder, which the cast in getView relies on.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_review_list, null);
			holder = new ViewHolder();
			holder.loadViews(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ReViewModel data = getItem(position);
		holder.fillView(data, position);
		return convertView;
	}

	class ViewHolder {

		// 手机号码
		TextView lbl_phone;

		// 评论时间
		TextView lbl_time;

		// 评论内容
		TextView lbl_info;

		// 评分
		TextView lbl_stars;

		public void loadViews(View convertView) {
			lbl_phone = (TextView) convertView.findViewById(R.id.lbl_phone);

			lbl_time = (TextView) convertView.findViewById(R.id.lbl_time);

			lbl_info = (TextView) convertView.findViewById(R.id.lbl_info);

			lbl_stars = (TextView) convertView.findViewById(R.id.lbl_stars);
		}

		public void fillView(ReViewModel data, int position) {
			lbl_phone.setText(CommonUtil.HidePhone(data.getPhone()));

			lbl_stars.setText(data.getStars() + "分");

			// The stored millisecond time is turned into a date and printed with a two-digit year
			// and a 24-hour clock, minutes last.
			lbl_time.setText(DateTimeUtil.format(
					DateTimeUtil.getDateFromMillis(data.getTime()),
					"yy-MM-dd HH:mm"));

			lbl_info.setText(data.getContent());
		}
	}
}
