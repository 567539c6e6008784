/*
 * Searches routes by keyword against one of three server lists and shows paged results, with a
 * list of saved past keywords shown whenever there are no results or the box is empty. onCreate
 * wires the views, reads showType from the intent and loads stored keywords from mySearchKey.json.
 * A search key, a tap on a saved keyword or a pull on the list then calls getData, whose callback
 * fills listModels and advances iPageIndex. The keyword list and the pull-to-refresh view are
 * toggled so that one of them is visible at a time, and keyModels ends with a clear entry while it
 * holds any keywords.
 */
package com.jalberia.lvxiaomi_user.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.adapter.Route_SearchAdapter;
import com.jalberia.lvxiaomi_user.adapter.SearchKeyAdapter;
import com.jalberia.lvxiaomi_user.model.RouteModel;
import com.jalberia.lvxiaomi_user.model.SearchKeyModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.jalberia.lvxiaomi_user.util.MyHttpRestClient;
import com.jalberia.pulltorefreshview.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import me.dawson.kisstools.utils.DateTimeUtil;
import me.dawson.kisstools.utils.FileUtil;
import me.dawson.kisstools.utils.JSONUtil;
import me.dawson.kisstools.utils.MessageHelper;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 线路搜索
 */
public class Route_Search extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, View.OnFocusChangeListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private Button btn_bar_right;
	
	private ImageButton btn_clear;
	// 搜索框
	private EditText txt_search;
	private ListView list;
	/**
	 * Replaced by a new adapter on each successful load, so this reference changes over time.
	 */
	private Route_SearchAdapter listAdapter;
	private ArrayList<RouteModel> listModels;
	
	private ListView keyList;
	private SearchKeyAdapter keyAdapter;
	private ArrayList<SearchKeyModel> keyModels;
	
	// 列表视图
	private PullToRefreshView mPullToRefreshView;
	
	/**
	 * Last page that loaded successfully; the first search loads page 0, so the first pull-up asks
	 * for page 1.
	 */
	private int iPageIndex = 0;
	/**
	 * Chooses the request path and the RouteModel parser in getData; taken from the "showType"
	 * extra, and left at 0 when no extras are passed, since getInt returns 0 for a missing key.
	 */
	private int showType = 0;
	// 最后更新时间
	private String lastModifyDate = "";
	// 等待对话框
	private ProgressDialog proDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_route_search);
		initView();
		loadData();
	}
	/*
	 * 初始化界面数据
	 */
	private void initView() {
		btn_bar_right = (Button) findViewById(R.id.btn_bar_right);
		txt_search = (EditText) findViewById(R.id.txt_search);
		btn_clear = (ImageButton) findViewById(R.id.btn_clear);
		
		// 初始化列表视图
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		// Both pull directions go through getData: the header asks for page 0, the footer for the
		// page after iPageIndex.
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		// 初始化列表
		list = (ListView) findViewById(R.id.list);
		listModels = new ArrayList<RouteModel>();
		listAdapter = new Route_SearchAdapter(this, "", listModels);
		list.setAdapter(listAdapter);
		
		keyList = (ListView) findViewById(R.id.keylist);
		keyModels = new ArrayList<SearchKeyModel>();
		keyAdapter = new SearchKeyAdapter(this, keyModels);
		keyList.setAdapter(keyAdapter);
		
		btn_bar_right.setOnClickListener(this);
		btn_clear.setOnClickListener(this);
		list.setOnItemClickListener(this);
		keyList.setOnItemClickListener(this);
		txt_search.setOnEditorActionListener(this);
		txt_search.addTextChangedListener(textWatcher1);
		txt_search.setOnFocusChangeListener(this);
	}
	/*
	 * 加载数据
	 */
	private void loadData() {
		txt_search.setHint(getString(R.string.inputkey));
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			showType = bundle.getInt("showType");
		}
		
		getLocalKey();
	}
	/*
	 * 下拉刷新
	 * @see com.jalberia.pulltorefreshview.PullToRefreshView.OnHeaderRefreshListener#onHeaderRefresh(com.jalberia.pulltorefreshview.PullToRefreshView)
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		getData(0);
	}

	/*
	 * 上拉加载更多
	 * @see com.jalberia.pulltorefreshview.PullToRefreshView.OnFooterRefreshListener#onFooterRefresh(com.jalberia.pulltorefreshview.PullToRefreshView)
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 页码在该页加载成功后才记下，失败后再上拉仍取这一页
		getData(iPageIndex + 1);
	}

	/*
	 * 获取本地缓存关键字
	 */
	private void getLocalKey() {   
		String json = FileUtil.readFromRom("mySearchKey.json");

		// Each saved entry is an object whose "key" field becomes one SearchKeyModel; a missing
		// file or an empty array leaves keyModels empty.
		JSONArray jsonTradList = null;
		if (json != null)
			jsonTradList = JSONUtil.parseArray(json);

		if (jsonTradList != null && jsonTradList.length() > 0) {
			for (int i = 0; i < jsonTradList.length(); i++) {
				JSONObject jsonObject = JSONUtil.getJSONObject(jsonTradList, i);
				SearchKeyModel aModel = new SearchKeyModel(JSONUtil.getString(jsonObject, "key"));
				keyModels.add(aModel);
			}
		}
		
		// With any saved keywords, the key list replaces the results and a trailing clear-all
		// entry is added, which onItemClick recognises by its last position. With none, the
		// results view shows and no clear entry exists.
		if (keyModels.size() > 0) {
			keyList.setVisibility(View.VISIBLE);
			mPullToRefreshView.setVisibility(View.GONE);
			
			SearchKeyModel aModel = new SearchKeyModel(getString(R.string.clearkey));
			keyModels.add(aModel);
		} else {
			keyList.setVisibility(View.GONE);
			mPullToRefreshView.setVisibility(View.VISIBLE);
		}
		
		keyAdapter.notifyDataSetChanged();
	}
	/*
	 * 获取数据
	 */
	private void getData(final int iIndex) {
		// The pull listeners pass the page number in here. The field takes it only when that page
		// has loaded; the response callbacks read iIndex, the page of their own request.
		
		if (proDialog == null)
			proDialog = MessageHelper.showProgress(Route_Search.this, null, getString(R.string.loading), false, 
					true, R.drawable.loading);

		// When the keyword is non-empty and saveKey reports true, the trailing clear entry is
		// removed, the keyword appended and the clear entry re-added, so it stays last. Example:
		// [a, clear] becomes [a, b, clear]; an empty list has nothing to remove, so [] becomes [b,
		// clear].
		if (!txt_search.getText().toString().equals("") && MyApplication.saveKey(txt_search.getText().toString())) {
			if(keyModels.size()>0){
				keyModels.remove(keyModels.size() - 1);
			}
			SearchKeyModel aModel = new SearchKeyModel(txt_search.getText().toString());
			keyModels.add(aModel);
			
			aModel = new SearchKeyModel(getString(R.string.clearkey));
			keyModels.add(aModel);
			
			keyAdapter.notifyDataSetChanged();
		}
		
		RequestParams params = new RequestParams();
		// Pages hold 20 items each; the keyword is sent as typed, even when it is empty.
		params.put("size",20);
		params.put("page",iIndex);
		params.put("nameKeyWord",txt_search.getText().toString());
		String url = "";
		// The same showType selects the parser in onSuccess, so the two switches must stay in
		// step.
		switch(showType){
		case 0:
			url = "api/user/trip_routes/on_sale";
			break;
		case 1:
			url = "api/user/routes_favorite";
			break;
		case 2:
			url = "api/user/routes_buy";
			break;
		}

		MyHttpRestClient.get(url,params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headerArray, JSONObject json) {
				// Every callback dismisses and nulls the shared dialog, so the next getData
				// creates a fresh one, while a request started during a pending one reuses the
				// dialog already shown.
				if (proDialog != null) {
					proDialog.dismiss();
					proDialog = null;
				}
				
				if (MyApplication.success(statusCode, json) == true) {
					iPageIndex = iIndex;
					// Page 0 replaces the list, even with an empty answer; later pages append to it.
					if(iIndex == 0){
						listModels.clear();
					}
					// The page's items sit at content.content; a missing object or array adds
					// nothing, and null elements are skipped.
					JSONObject contentObject = JSONUtil.getJSONObject(json, "content");
					
					if (contentObject != null) {
						JSONArray jsonTradList = JSONUtil.getJSONArray(contentObject, "content");
						
						if (jsonTradList != null && jsonTradList.length() > 0) {
							JSONObject jsonObject = null;
							for (int i = 0; i < jsonTradList.length(); i++) {
								jsonObject = JSONUtil.getJSONObject(jsonTradList, i);
								
								if (jsonObject != null) {
									RouteModel aModel = new RouteModel();
									switch(showType){
									case 0:
										aModel.initModelWithJSONObject(jsonObject);
										break;
									case 1:
										aModel.initModelWithJSONObject_Favorite(jsonObject);
										break;
									case 2:
										aModel.initModelWithJSONObject_Mine(jsonObject);
										break;
									}
									listModels.add(aModel);
								}
							}
						}
					}
								
					
					// An empty list, for example page 0 coming back with nothing, swaps back to
					// the saved-keyword list.
					if (listModels.size() > 0) {
						keyList.setVisibility(View.GONE);
						mPullToRefreshView.setVisibility(View.VISIBLE);
					} else {
						keyList.setVisibility(View.VISIBLE);
						mPullToRefreshView.setVisibility(View.GONE);
					}
					
					// Rebuilt with the box text as it is at this moment, rather than only
					// notified.
					listAdapter = new Route_SearchAdapter(Route_Search.this, txt_search.getText().toString(), listModels);
					list.setAdapter(listAdapter);
					listAdapter.notifyDataSetChanged();
					
					lastModifyDate = DateTimeUtil.format(DateTimeUtil.getNowDateTime(), "MM-dd HH:mm");
					// 结束刷新
					mPullToRefreshView.onFooterRefreshComplete();
					// Both header and footer are completed because either pull may have started
					// this request; only success passes the updated-time label.
					mPullToRefreshView.onHeaderRefreshComplete(getString(R.string.updated) + lastModifyDate);
				} else {
					mPullToRefreshView.onFooterRefreshComplete();
					mPullToRefreshView.onHeaderRefreshComplete();
					
					MyApplication.showMsgInfo(statusCode, json, getString(R.string.linesearchfailure));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headerArray,Throwable error, JSONObject json) {
				if (proDialog != null) {
					proDialog.dismiss();
					proDialog = null;
				}
				
				mPullToRefreshView.onFooterRefreshComplete();
				mPullToRefreshView.onHeaderRefreshComplete();
				MyApplication.showMsgInfo(statusCode, json, getString(R.string.linesearchfailure));
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
				if (proDialog != null) {
					proDialog.dismiss();
					proDialog = null;
				}

				mPullToRefreshView.onFooterRefreshComplete();
				mPullToRefreshView.onHeaderRefreshComplete();		
				MyApplication.showMsgInfo(statusCode, getString(R.string.linesearchfailure));
			}
		});
	}
	private TextWatcher textWatcher1 = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Emptying the box shows the saved keywords and hides results and the clear button;
			// typing again only shows the clear button, and results come back on the next
			// successful load.
			if (txt_search.getText().toString().equals("")) {
				btn_clear.setVisibility(View.GONE);
				keyList.setVisibility(View.VISIBLE);
				mPullToRefreshView.setVisibility(View.GONE);
			} else {
				if (btn_clear.getVisibility() != View.VISIBLE) {
					btn_clear.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/*
	 * 点击事件处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bar_right:
			Route_Search.this.finish();
			break;
		case R.id.btn_clear:
			// Setting empty text fires textWatcher1, which switches back to the keyword list.
			txt_search.setText("");
			break;
		}
	}
	/*
	 * 列表项点击事件处理
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent;
		Bundle bundle;
		
		// Both lists share this listener and are told apart by view id.
		switch (parent.getId()) {
		case R.id.list:
			intent = new Intent(Route_Search.this, TheRoutel_Detail.class);
			
			bundle = new Bundle();
			// position indexes listModels directly; the route's id and buyId go to the detail
			// screen as extras.
			bundle.putInt("id", listModels.get(position).getId());
			bundle.putInt("buyId", listModels.get(position).getBuyId());
			intent.putExtras(bundle);
			
			startActivity(intent);
			break;
		case R.id.keylist:
			// The last key row is the clear entry added in getLocalKey or getData; tapping it
			// clears the stored keywords and empties keyModels, so no clear row remains. Any other
			// row fills the box and searches from page 0.
			if (position == keyModels.size() - 1) {
				MyApplication.clearKey();
				keyModels.clear();
				keyAdapter.notifyDataSetChanged();
			} else {
				txt_search.setText(keyModels.get(position).getKeyWord());
				getData(0);
			}
			break;
		}
	}

	/*
	 * 焦点变化事件处理
	 * (non-Javadoc)
	 * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Reads the view's current focus instead of the hasFocus argument; the clear button shows
		// only while the box has focus and text, and hides when focus leaves it.
		if (v.hasFocus()) {
			if (!((TextView) v).getText().toString().equals("")
					&& v.equals(txt_search)) {
				btn_clear.setVisibility(View.VISIBLE);
			}
		} else {
			if (v.equals(txt_search)) {
				btn_clear.setVisibility(View.GONE);
			}
		}
	}

	/*
	 * 事件动作处理
	 * (non-Javadoc)
	 * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean flag = false;

		switch (v.getId()) {
		case R.id.txt_search:
			// True is returned only for the search action on non-empty text, consuming it; other
			// actions and empty text return false so default handling runs.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				// 搜索键
				if (!v.getText().toString().equals("")) {
					getData(0);
					flag = true;
				}
			}
			break;
		}

		return flag;
	}
	/*
	 * 点击返回键
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Route_Search.this.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/*
	 * 友盟统计
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		// Umeng session tracking is paired: onResume here, onPause below.
		super.onResume();
		// 友盟统计
		MobclickAgent.onResume(this);
	}
	/*
	 * 友盟统计
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPause(this);
	}
}
