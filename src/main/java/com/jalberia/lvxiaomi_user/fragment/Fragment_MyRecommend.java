/*
 * Fetches the account's invitation list page by page from api/account/invitation and shows it in
 * the ListView through ReCommendAdapter. onActivityCreated runs initView before loadData because
 * getData uses the views initView looks up. Pulling down reloads page 0, and pulling up asks for
 * the page after the last one that loaded. Each successful response fills listModels, the same
 * list the adapter reads, and then calls notifyDataSetChanged. Every callback closes the shared
 * progress dialog and, while the fragment is still attached, ends both refresh animations.
 */
package com.jalberia.lvxiaomi_user.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.activity.MainActivity;
import com.jalberia.lvxiaomi_user.adapter.ReCommendAdapter;
import com.jalberia.lvxiaomi_user.model.RecommendModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.jalberia.lvxiaomi_user.util.MyHttpRestClient;
import com.jalberia.pulltorefreshview.PullToRefreshView;

import java.util.ArrayList;

import me.dawson.kisstools.utils.DateTimeUtil;
import me.dawson.kisstools.utils.JSONUtil;
import me.dawson.kisstools.utils.MessageHelper;
import me.dawson.kisstools.utils.MsgToastUtil;
import me.dawson.kisstools.utils.NetworkHelper;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的邀请列表
 */
public class Fragment_MyRecommend extends Fragment implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	// 当前页数
	private int iPageIndex = 0;

	// 邀请列表model
	private ArrayList<RecommendModel> listModels;

	// 邀请列表adapter
	private ReCommendAdapter listAdapter;

	// 上下拉扩展类
	private PullToRefreshView mPullToRefreshView;

	// 上次刷新日期
	private String lastModifyDate = "";

	// 标题
	private TextView title;

	// 侧滑图标
	private ImageButton btn_bar_left;

	// listView
	private ListView list;

	// 缓冲滚动条
	private ProgressDialog proDialog = null;

	// 没有路线提示布局
	private LinearLayout layout_noroute;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.view_fragment_recommend, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		loadData();
	}

	/**
	 * This must run before any getData call, because the refresh view, list, adapter and
	 * empty-state layout that getData uses are all assigned here.
	 */
	private void initView() {

		btn_bar_left = (ImageButton) getActivity().findViewById(
				R.id.btn_bar_left);

		btn_bar_left.setOnClickListener(this);

		// 下拉刷新类
		mPullToRefreshView = (PullToRefreshView) getActivity().findViewById(
				R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		layout_noroute = (LinearLayout) getActivity().findViewById(
				R.id.layout_noroute);

		title = (TextView) getActivity().findViewById(R.id.title);

		list = (ListView) getActivity().findViewById(R.id.list);

		// 邀请列表
		listModels = new ArrayList<RecommendModel>();
		// The adapter is given this exact list instance, so getData changes the list in place and
		// then notifies the adapter.
		listAdapter = new ReCommendAdapter(getActivity(), listModels);
		list.setAdapter(listAdapter);

	}

	private void loadData() {

		title.setText(getString(R.string.myinvite));

		btn_bar_left.setImageResource(R.drawable.icon_menu2);

		getData(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The cast requires the host activity to be MainActivity.
		case R.id.btn_bar_left:
			((MainActivity) getActivity()).showContent();
			break;
		default:
			break;
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		getData(0);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 页码在该页加载成功后才记下，失败后再上拉仍取这一页
		getData(iPageIndex + 1);
	}

	// 列表数据
	public void getData(final int iIndex) {

		// With no network, no request is sent and iPageIndex is left unchanged. Both refresh
		// indicators are stopped because either gesture may have started this call.
		if (!NetworkHelper.checkNetWorkStatus()) {
			MsgToastUtil.MsgBox(getActivity(),
					getString(R.string.nonetworkconnection));
			// 调用停止刷新
			mPullToRefreshView.onFooterRefreshComplete();

			mPullToRefreshView.onHeaderRefreshComplete();
		} else {

			// A dialog still showing from an earlier, unfinished request is reused instead of
			// stacking a second one; whichever callback runs first dismisses it.
			if (proDialog == null) {
				proDialog = MessageHelper.showProgress(getActivity(), null,
						getString(R.string.loading), false, true,
						R.drawable.loading);
			}

			RequestParams params = new RequestParams();
			params.put("size", 20);// 每页的个数
			// 当前页码
			params.put("page", iIndex);

			MyHttpRestClient.get("api/account/invitation", params,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (proDialog != null) {
								proDialog.dismiss();
								proDialog = null;
							}
							// 已切换到别的页面（fragment已脱离activity）时不再处理
							if (!isAdded()) {
								return;
							}
							if (MyApplication.success(statusCode, response)) {
								// The index is set even when the page has no items: if page 3
								// comes back empty, iPageIndex becomes 3 and the next pull-up asks
								// for page 4.
								iPageIndex = iIndex;
								JSONObject contentObject = JSONUtil
										.getJSONObject(response, "content");
								if (contentObject != null) {

									// Page 0, from a pull-down or the first load, replaces the
									// rows and later pages append to them. If the response has no
									// content object, the old rows stay even for page 0.
									if (iPageIndex == 0) {
										listModels.clear();
									}
									// 获取content数组
									JSONArray jsonArray = JSONUtil
											.getJSONArray(contentObject,
													"content");
									if (jsonArray != null
											&& jsonArray.length() > 0) {
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject jsonObject = JSONUtil
													.getJSONObject(jsonArray, i);
											if (jsonObject != null) {
												RecommendModel model = new RecommendModel();
												model.initWithJSONObject(jsonObject);
												listModels.add(model);
											}
										}
									}
								}

								// 刷新
								listAdapter.notifyDataSetChanged();

								// 列表为空时显示提示
								if (listModels.size() == 0) {
									// The empty-state layout shows only when no rows remain after
									// this response, for example when a first load returns an
									// empty array.
									layout_noroute.setVisibility(View.VISIBLE);
								} else {
									layout_noroute.setVisibility(View.GONE);
								}

								// 更新时间
								lastModifyDate = DateTimeUtil.format(
										DateTimeUtil.getNowDateTime(),
										"MM-dd HH:mm");
								
							
								// 调用停止刷新
								mPullToRefreshView.onFooterRefreshComplete();

								// The header's last-updated text uses the time of this success,
								// formatted as month-day hours:minutes.
								mPullToRefreshView
										.onHeaderRefreshComplete(getString(R.string.updated)
												+ lastModifyDate);
							} else {
								
								// 调用停止刷新
								mPullToRefreshView.onFooterRefreshComplete();

								mPullToRefreshView.onHeaderRefreshComplete();

								// For a response that is not a success, the refresh indicators
								// stop while the list and the page counter stay as they were.
								MyApplication.showMsgInfo(statusCode, response,
										getString(R.string.getmyinvitefailure));
							}
						}

						// This overload receives a failure whose body came as a string, and
						// showMsgInfo is given only the status code and message.
						@Override
						public void onFailure(int statusCode, Header[] headers,
								String errorResponse, Throwable throwable) {

							if (proDialog != null) {
								proDialog.dismiss();
								proDialog = null;
							}
							if (!isAdded()) {
								return;
							}
							mPullToRefreshView.onFooterRefreshComplete();
							mPullToRefreshView.onHeaderRefreshComplete();
							MyApplication.showMsgInfo(statusCode,
									getString(R.string.getmyinvitefailure));
						}

						// This overload receives a failure with a JSON error body, which
						// showMsgInfo gets along with the status code.
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {

							if (proDialog != null) {
								proDialog.dismiss();
								proDialog = null;
							}
							if (!isAdded()) {
								return;
							}
							mPullToRefreshView.onFooterRefreshComplete();
							mPullToRefreshView.onHeaderRefreshComplete();

							MyApplication.showMsgInfo(statusCode,
									errorResponse,
									getString(R.string.getmyinvitefailure));
						}

					});

		}

	}

}
