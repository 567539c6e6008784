/*
 * Adapts a list of keyword models to single-text rows, recycling rows with a view holder stored in
 * each row's tag. The list is held by reference. Every entry is bound the same way and shows only
 * its keyword.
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
import com.jalberia.lvxiaomi_user.model.SearchKeyModel;

import java.util.ArrayList;

/**
 * 搜索历史关键字列表（最后一行为"清除"项）
 */
public class SearchKeyAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private ArrayList<SearchKeyModel> mModels;

	public SearchKeyAdapter(Context context, ArrayList<SearchKeyModel> dataModels) {
		mModels = dataModels;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mModels.size();
	}

	@Override
	public SearchKeyModel getItem(int position) {
		return mModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so ids do not stay stable when the list changes.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row skips inflation and reuses the views found when it was first created.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_search_key, null);
			holder = new ViewHolder();
			holder.loadViews(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.fillView(getItem(position));
		return convertView;
	}

	class ViewHolder {

		// 关键字
		TextView lbl_name;

		public void loadViews(View convertView) {
			lbl_name = (TextView) convertView.findViewById(R.id.lbl_name);
		}

		public void fillView(SearchKeyModel data) {
			// The text is set on every bind, so a reused row shows the current keyword.
			lbl_name.setText(data.getKeyWord());
		}
	}
}
