/*
 * Adapts invitation records to rows showing an avatar, a masked phone number and the registration
 * time. Rows are recycled through a view holder kept in the tag. Avatars load asynchronously
 * through the shared image loader, using display options from the application singleton. The
 * stored context supplies the label string placed before the time.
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
import com.jalberia.lvxiaomi_user.model.RecommendModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import me.dawson.kisstools.utils.CommonUtil;
import me.dawson.kisstools.utils.DateTimeUtil;

/**
 * 我的邀请列表：被邀请用户的头像、隐藏后的手机号和注册时间
 */
public class ReCommendAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private ArrayList<RecommendModel> mModels;

	// 上下文
	private Context context;

	/**
	 * Keeps the caller's list by reference, and the context for looking up strings when rows are
	 * bound.
	 */
	public ReCommendAdapter(Context context, ArrayList<RecommendModel> dataModels) {
		mModels = dataModels;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mModels.size();
	}

	@Override
	public RecommendModel getItem(int position) {
		return mModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Rows are inflated and their views looked up only when no recycled view is passed in.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_recommend, null);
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

		// 头像
		ImageView img_icon;

		// 手机号码
		TextView lbl_phone;

		// 注册时间
		TextView lbl_createdat;

		public void loadViews(View convertView) {
			img_icon = (ImageView) convertView.findViewById(R.id.img_icon);

			lbl_phone = (TextView) convertView.findViewById(R.id.lbl_phone);

			lbl_createdat = (TextView) convertView.findViewById(R.id.lbl_createdat);
		}

		public void fillView(RecommendModel data) {
			// 空地址也交给加载器，使复用的行显示默认头像
			if (data.getUserPicture().equals("")) {
				ImageLoader.getInstance().displayImage("", img_icon,
						MyApplication.getInstance().getOptionsRecomHead());
			} else {
				// A non-empty address gets the fixed size suffix appended before loading. Both
				// branches use the same display options.
				ImageLoader.getInstance().displayImage(
						data.getUserPicture() + "?imageView2/1/w/50/h/50", img_icon,
						MyApplication.getInstance().getOptionsRecomHead());
			}

			// The phone number goes through the masking utility before display instead of being
			// shown as stored.
			lbl_phone.setText(CommonUtil.HidePhone(data.getPhone()));

			// The creation time is read as milliseconds and shown after the registration label as
			// year-month-day and 24-hour hour:minute.
			lbl_createdat.setText(context.getString(R.string.regtime)
					+ DateTimeUtil.format(DateTimeUtil.getDateFromMillis(data.getCreatedat()),
							"yyyy-MM-dd HH:mm"));
		}
	}
}
