/*
 * Shows routes found by a search as rows with a small picture, a title and a recommended-days
 * line. When the constructor gets a non-empty keyword, the title is built by
 * StringUtil.getSpanbleByColor from the route name, that keyword and the color #60B9B5. Otherwise
 * the plain name is set. getView reuses row views through a ViewHolder kept in the view tag, and
 * fillView looks the route up by position through the adapter's getItem.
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
import com.jalberia.lvxiaomi_user.model.RouteModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import me.dawson.kisstools.utils.DeviceUtil;
import me.dawson.kisstools.utils.StringUtil;

public class Route_SearchAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private ArrayList<RouteModel> mModels;

	// 上下文
	private Context context;

	// 关键字
	private String colorKey;

	/**
	 * colorKey is compared with equals in fillView, so it must not be null; pass an empty string
	 * for no highlighting.
	 */
	public Route_SearchAdapter(Context context, String colorKey,
			ArrayList<RouteModel> dataModels) {
		mModels = dataModels;
		this.context = context;
		this.colorKey = colorKey;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return mModels.size();
	}

	@Override
	public RouteModel getItem(int position) {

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

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_search_routel, null);
			holder = new ViewHolder();
			holder.loadViews(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.loadViews(convertView);
		holder.fillView(position);
		return convertView;
	}

	class ViewHolder {
		// 图片
		ImageView img_pic;

		// 标题
		TextView lbl_title;

		// 说明
		TextView lbl_subtitle;

		public void loadViews(View convertView) {

			img_pic = (ImageView) convertView.findViewById(R.id.img_pic);

			lbl_title = (TextView) convertView.findViewById(R.id.lbl_title);

			lbl_subtitle = (TextView) convertView
					.findViewById(R.id.lbl_subtitle);
		}

		public void fillView(int position) {
			RouteModel data = getItem(position);

			if(colorKey.equals("")){
				lbl_title.setText(data.getRouteName());	
			}else{
				lbl_title.setText(StringUtil.getSpanbleByColor(
						data.getRouteName(), colorKey, "#60B9B5"));	
			}
			

			// The subtitle is the recommendday string, then the number of days, then the days
			// string, joined with no separator.
			lbl_subtitle.setText(context.getResources().getString(
					R.string.recommendday)
					+ data.getNumberDays()
					+ context.getResources().getString(R.string.days));

			if (data.getMainPicture().equals("")) {
				ImageLoader.getInstance().displayImage("", img_pic,
						MyApplication.getInstance().getOptionsPic());
			} else {
				// The 60 dp thumbnail size is converted to pixels and appended to the URL as both
				// width and height, for example 180 on a screen with a density factor of 3.
				ImageLoader.getInstance().displayImage(
						data.getMainPicture() + "?imageView2/1/w/"
								+ DeviceUtil.dp2px(60) + "/h/"
								+ DeviceUtil.dp2px(60), img_pic,
						MyApplication.getInstance().getOptionsPic());
			}

		}

	};
}
