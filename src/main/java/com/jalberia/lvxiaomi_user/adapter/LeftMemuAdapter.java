/*
 * Adapts a list of menu models to rows that show an icon and a title. Recycled rows are reused
 * through a view holder kept in each row's tag. The list is held by reference, so callers change
 * it and then call notifyDataSetChanged to refresh.
 */
package com.jalberia.lvxiaomi_user.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.model.LeftMemuModel;

import java.util.ArrayList;

/**
 * 左侧菜单列表：图标和标题
 */
public class LeftMemuAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private ArrayList<LeftMemuModel> mModels;

	public LeftMemuAdapter(Context context, ArrayList<LeftMemuModel> dataModels) {
		mModels = dataModels;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mModels.size();
	}

	@Override
	public LeftMemuModel getItem(int position) {
		return mModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflation and view lookups happen only when no convertView is given. A recycled row gets
		// its holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_left_list, null);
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

		// 图标
		ImageView img_menu_left;

		// 标题
		TextView lbl_menu_tips;

		public void loadViews(View convertView) {
			img_menu_left = (ImageView) convertView.findViewById(R.id.img_menu_left);

			lbl_menu_tips = (TextView) convertView.findViewById(R.id.lbl_menu_tips);
		}

		public void fillView(LeftMemuModel data) {
			// Both views are set on every bind, so a recycled row never keeps another item's icon
			// or title.
			img_menu_left.setImageDrawable(data.getImgDrawable());

			lbl_menu_tips.setText(data.getTitle());
		}
	}
}
