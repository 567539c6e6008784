/*
 * Runs the settings page once its activity exists. It wires the activity's bar button and the
 * account row, sets the bar title and icon, and shows the app name with the installed version
 * name. The bar button calls MainActivity.showContent, and the account row starts Account_Show.
 */
package com.jalberia.lvxiaomi_user.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.activity.Account_Show;
import com.jalberia.lvxiaomi_user.activity.MainActivity;

/**
 * 系统设置：进入账户信息，显示版本号
 */
public class Fragment_SystemSet extends Fragment implements View.OnClickListener {

	// 标题
	private TextView title;

	// 侧滑图标
	private ImageButton btn_bar_left;

	// 账户信息入口
	private LinearLayout layout_userinfo;

	// 版本号
	private TextView lbl_version;

	/**
	 * Inflated with no parent; views are looked up through the activity in initView.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.view_fragment_systemset, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView must run before loadData, because loadData writes to the views that initView
		// looks up.
		initView();
		loadData();
	}

	private void initView() {
		// Views are found through the activity, so they must already be part of its view hierarchy
		// when this runs.
		btn_bar_left = (ImageButton) getActivity().findViewById(R.id.btn_bar_left);
		title = (TextView) getActivity().findViewById(R.id.title);
		layout_userinfo = (LinearLayout) getActivity().findViewById(R.id.layout_userinfo);
		lbl_version = (TextView) getActivity().findViewById(R.id.lbl_version);

		btn_bar_left.setOnClickListener(this);
		layout_userinfo.setOnClickListener(this);
	}

	private void loadData() {
		title.setText(getString(R.string.setting));
		btn_bar_left.setImageResource(R.drawable.icon_menu2);

		// 版本号取自安装包的 versionName
		String versionName = "";
		try {
			versionName = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version stays empty and the label shows only the
			// app name followed by a space.
			e.printStackTrace();
		}
		lbl_version.setText(getString(R.string.app_name) + " " + versionName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bar_left:
			((MainActivity) getActivity()).showContent();
			break;
		case R.id.layout_userinfo:
			Intent intent = new Intent(getActivity(), Account_Show.class);
			getActivity().startActivity(intent);
			break;
		// Clicks from any other view are ignored.
		default:
			break;
		}
	}
}
