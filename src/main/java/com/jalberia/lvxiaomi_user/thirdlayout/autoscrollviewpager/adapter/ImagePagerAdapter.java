/*
 * PagerAdapter that creates a new ImageView for each page. It loads the URL at that position
 * through ImageLoader with the application's picture options and removes the view when the pager
 * drops the page.
 */
package com.jalberia.lvxiaomi_user.thirdlayout.autoscrollviewpager.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalberia.lvxiaomi_user.thirdlayout.autoscrollviewpager.utils.ListUtils;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 图片轮播适配器：每页显示列表中一个网络图片
 */
public class ImagePagerAdapter extends PagerAdapter {
	private Context context;
	private List<String> imageList;
	private int width;

	public ImagePagerAdapter(Context context, List<String> imageList, int width) {
		this.context = context;
		this.imageList = imageList;
		this.width = width;
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages.
		return ListUtils.getSize(imageList);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page is identified by its own view, because instantiateItem returns the ImageView
		// itself.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// 先按给定宽度设布局参数，图片加载按此宽度解码
		imageView.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		// Needs ImageLoader initialised and MyApplication created; the pager only asks for
		// positions below getCount.
		ImageLoader.getInstance().displayImage(imageList.get(position), imageView,
				MyApplication.getInstance().getOptionsPic());
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the ImageView that instantiateItem returned for this page.
		container.removeView((View) object);
	}
}
