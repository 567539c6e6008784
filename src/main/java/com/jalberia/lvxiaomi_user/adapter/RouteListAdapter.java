/*
 * Shows RouteModel routes as list rows with a full-width 16:9 picture, a title, a day count and a
 * comment count. The picture height is worked out once in the constructor from the window width.
 * loadViews gives each newly inflated row's picture that pixel size, and fillView sets the text
 * and asks the shared ImageLoader for the picture with the same size added to its URL. Recycled
 * rows keep their holder through the view tag, so sizing runs once per row view rather than once
 * per bind.
 */
package com.jalberia.lvxiaomi_user.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.model.RouteModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class RouteListAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private ArrayList<RouteModel> mModels;

	// 窗口宽度
	private int windowWidth;

	// 图片高度
	private int img_height;

	public RouteListAdapter(Context context, ArrayList<RouteModel> dataModels,
			int windowWidth) {
		mModels = dataModels;
		this.windowWidth = windowWidth;
		// This is the 16:9 height, truncated: a 1080-pixel window gives 1080 × 9 / 16 = 607.5,
		// which is stored as 607.
		img_height = (int) (windowWidth * 9d / 16d);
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

		RouteModel data = getItem(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_routelist, null);
			holder = new ViewHolder();
			holder.loadViews(data, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.fillView(data);
		return convertView;
	}

	class ViewHolder {

		// 图片
		ImageView img_pic;

		// 标题
		TextView lbl_title;

		// 天数
		TextView lbl_days;

		// 评论
		TextView lbl_pl;

		public void loadViews(RouteModel data, View convertView) {

			img_pic = (ImageView) convertView.findViewById(R.id.img_pic);

			lbl_title = (TextView) convertView.findViewById(R.id.lbl_title);

			lbl_days = (TextView) convertView.findViewById(R.id.lbl_days);

			lbl_pl = (TextView) convertView.findViewById(R.id.lbl_pl);

			// The picture is sized in pixels to the full window width and the derived height, so
			// every row's picture box is the same whatever the loaded image's own dimensions.
			RelativeLayout.LayoutParams params_img = new RelativeLayout.LayoutParams(
					windowWidth, img_height);

			img_pic.setLayoutParams(params_img);
		}

		public void fillView(RouteModel data) {

			lbl_title.setText(data.getRouteName());

			lbl_days.setText(data.getNumberDays() + "天");

			lbl_pl.setText(data.getCommentNumber() + "");

			// Only a non-empty URL gets the size suffix; an empty one is still passed to
			// displayImage with the same options instead of skipping the call.
			if (data.getMainPicture().equals("")) {
				ImageLoader.getInstance().displayImage("", img_pic,
						MyApplication.getInstance().getOptionsPic());
			} else {
				// The slot's pixel width and height are appended to the picture URL, for example
				// ending in /w/1080/h/607 for a 1080-pixel window.
				ImageLoader.getInstance().displayImage(
						data.getMainPicture() + "?imageView2/1/w/" + windowWidth
								+ "/h/" + img_height, img_pic,
						MyApplication.getInstance().getOptionsPic());
			}

		}

	};
}
