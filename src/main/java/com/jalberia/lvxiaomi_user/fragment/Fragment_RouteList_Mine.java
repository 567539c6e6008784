/*
 * Shows the routes the user has bought as a paged list with pull-to-refresh. onActivityCreated
 * runs initView to find and wire the views, then loadData sets up the header icons and empty-state
 * panel and loads page 0. Every load goes through getData. Page 0, from pull-down or reflash,
 * replaces the rows; pull-up asks for iPageIndex + 1 and appends. The adapter shares listModels,
 * so each edit is followed by notifyDataSetChanged, and taps open detail, search, the on-sale list
 * or the notice list.
 */
package com.jalberia.lvxiaomi_user.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.activity.MainActivity;
import com.jalberia.lvxiaomi_user.activity.MyNoticelist;
import com.jalberia.lvxiaomi_user.activity.Route_Search;
import com.jalberia.lvxiaomi_user.activity.TheRoutel_Detail;
import com.jalberia.lvxiaomi_user.adapter.RouteListAdapter;
import com.jalberia.lvxiaomi_user.model.RouteModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.jalberia.lvxiaomi_user.util.MyHttpRestClient;
import com.jalberia.pulltorefreshview.PullToRefreshView;

import java.util.ArrayList;

import me.dawson.kisstools.utils.DateTimeUtil;
import me.dawson.kisstools.utils.DeviceUtil;
import me.dawson.kisstools.utils.FileUtil;
import me.dawson.kisstools.utils.JSONUtil;
import me.dawson.kisstools.utils.MessageHelper;
import me.dawson.kisstools.utils.MsgToastUtil;
import me.dawson.kisstools.utils.NetworkHelper;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_RouteList_Mine extends Fragment implements AdapterView.OnItemClickListener,
 																View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener {
	//下拉刷新页面控件
	private	PullToRefreshView mPullToRefreshView;
	private LinearLayout 		layout_noroute = null;
	private RelativeLayout		layout_mynoticelist = null;
	private ImageView			img_image = null;
	private TextView			lbl_tips = null;
	private Button				btn_go = null;
	
	private ListView			list = null;
	private RouteListAdapter	listAdapter = null;
	/**
	 * The adapter keeps this same list, so it is edited in place and not replaced after initView.
	 */
	private ArrayList<RouteModel>	listModels = null;		//列表集合[线路列表model集合]
	
	//页数
	private int			iPageIndex 			= 0;			//页码
	/**
	 * Holds the month-day hour:minute time of the last successful load for the pull-down header;
	 * it stays empty until then.
	 */
	private String 		lastModifyDate		= "";			//更新时间
	
	private View		view_redpoint = null;
	private	ImageButton btn_bar_left;
	private ImageButton btn_bar_right;
	
	/**
	 * Non-null while a request is pending; later getData calls reuse it instead of stacking
	 * dialogs, and each callback clears it.
	 */
	private	ProgressDialog	proDialog		= null;			//等待窗口
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout attributes are dropped; the lint warning
		// about this is suppressed above.
		View	mMenuView = inflater.inflate(R.layout.view_fragment_routelist, null);
		return mMenuView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first because loadData touches the views it assigns, and both find
        // views through the activity, so the layout must already be attached there.
        initView();
        loadData();
	}
	
	private void initView(){
		btn_bar_left 	= (ImageButton)getActivity().findViewById(R.id.btn_bar_left);
		btn_bar_right 	= (ImageButton)getActivity().findViewById(R.id.btn_bar_right);
		view_redpoint 	= getActivity().findViewById(R.id.view_redpoint);
		
		//初始化"下拉显示更多"页面
		mPullToRefreshView = (PullToRefreshView)getActivity().findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);  
		mPullToRefreshView.setOnFooterRefreshListener(this); 
		//初始化提醒窗口
		layout_noroute	= (LinearLayout)getActivity().findViewById(R.id.layout_noroute);
		img_image 		= (ImageView)getActivity().findViewById(R.id.img_image);
		lbl_tips 		= (TextView)getActivity().findViewById(R.id.lbl_tips);
		btn_go 			= (Button)getActivity().findViewById(R.id.btn_go);
		btn_go.setOnClickListener(this);
		layout_mynoticelist = (RelativeLayout)getActivity().findViewById(R.id.layout_mynoticelist);
		layout_mynoticelist.setOnClickListener(this);
						
						
		//获取屏幕宽度
		int		winWidth 	= DeviceUtil.getWidth_px();
		
		//初始化线路显示列表
		list 			= (ListView)getActivity().findViewById(R.id.list);                   	//绑定ListView
		listModels 		= new ArrayList<RouteModel>(); 										   	//创建一个list集合
		// Because the adapter shares listModels, getData fills the list and then calls
		// notifyDataSetChanged; winWidth is the screen width in pixels.
		listAdapter 	= new RouteListAdapter(getActivity(),listModels,winWidth); 											//创建一个Adapter适配器
		list.setAdapter(listAdapter);											            	//绑定适配器		
		list.setOnItemClickListener(this);
		
		btn_bar_left.setOnClickListener(this);
		btn_bar_right.setOnClickListener(this);
	}
	
	//加载数据
    private void loadData(){
		btn_bar_left.setImageResource(R.drawable.icon_menu);
		btn_bar_right.setImageResource(R.drawable.icon_search2);
		showHideRedPoint();
		
		//无记录时的提示窗口
		img_image.setImageResource(R.drawable.icon_nocollection);
		lbl_tips.setText(getString(R.string.nocollection));
		btn_go.setText(getString(R.string.viewline));
		// Stays hidden until a successful reply leaves listModels empty, so nothing flashes while
		// the first page loads.
		layout_noroute.setVisibility(View.GONE);
		
		showOrHideMyNoticeBtn();
		
		//加载数据
		getData(0);
	}
    
  //刷新回调函数
  	@Override
  	public void onHeaderRefresh(PullToRefreshView view) {
  		//加载数据：第1页
  		getData(0);
  	}
    
  //更新回调函数
  	@Override
  	public void onFooterRefresh(PullToRefreshView view) {
  		//加载数据：后一页
  		// The index is stored only when the page has loaded, so a failed pull-up asks again for the
  		// same page.
  		getData(iPageIndex + 1);
  	}
    
    //获取数据
  	private void getData(final int iIndex){
  		//判断网络是否连接，未连接提示用户
  		if(!NetworkHelper.checkNetWorkStatus()){
			// Closing both header and footer is needed because either gesture may have started
			// this call.
			MsgToastUtil.MsgBox(getActivity(), getString(R.string.nonetworkconnection));
  			
  			//刷新完成后，清空底部
  			mPullToRefreshView.onFooterRefreshComplete();
  			mPullToRefreshView.onHeaderRefreshComplete();
  			
  			return;
  		}
  		
  		//提示框
		if(proDialog == null){
			//显示菊花框
			proDialog = MessageHelper.showProgress(getActivity(), null, getString(R.string.loading),false,
	        		                                                  true,R.drawable.loading);
		}
  		
		//下拉参数
		RequestParams params = new RequestParams();
		// 20 rows per page, with pages counted from 0; the next pull-up after page 2 asks for page
		// 3.
		params.put("size", 20);
		params.put("page", iIndex); 
		
		//执行查询
		MyHttpRestClient.get("api/user/routes_buy", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				//清空提示框
				if(proDialog != null){
					// Closed before the isAdded check, so the dialog disappears even when the
					// fragment has already been left.
					proDialog.dismiss();
					proDialog = null;
				}
				//已切换到别的页面（fragment已脱离activity）时不再处理
				if(!isAdded()){
					// A detached fragment can no longer call getString or use its views, so the
					// reply is ignored and iPageIndex stays as it was.
					return;
				}

				//根据返回信息，显示提示
				if(MyApplication.success(statusCode, response)){
					//赋页码
					iPageIndex = iIndex;
					//处理jsonobject
		  			JSONObject	obRoot 	= JSONUtil.getJSONObject(response, "content");
		  			// Rows are read from content nested in content. Without the outer object,
		  			// listModels is left as it is, even on page 0, but the adapter and empty-state
		  			// below still update.
		  			if(obRoot != null){
		  				//只有第一页时清空列表
		  				if(iPageIndex == 0){
		  					// Old rows stay on screen until a page-0 reply succeeds. Example: 60
		  					// rows from pages 0 to 2 are replaced by the fresh first 20.
		  					listModels.clear();
				        }

		  				//已购线路列表
		  				JSONArray	arrayList = JSONUtil.getJSONArray(obRoot, "content");
		  				if(arrayList != null && arrayList.length()>0){
		  					for(int i = 0; i < arrayList.length(); i ++){
		  						JSONObject	obTour = JSONUtil.getJSONObject(arrayList, i);
		  						if(obTour != null){
		  							//生成线路对象
		  							RouteModel	record = new RouteModel();
		  							// Uses the bought-route initializer; null array entries are
		  							// skipped.
		  							record.initModelWithJSONObject_Mine(obTour);
		  							
		  			  	    		//将记录添加到集合中
		  							listModels.add(record);
		  						}
		  					}
		  				}
		  			}
		  			//刷新列表
		  			listAdapter.notifyDataSetChanged();
		  			
		  			//如果列表中没有记录，显示提醒窗口
		  			if(listModels.size() == 0){
		  				// Shown only if the merged list is empty, for example when page 0 returns
		  				// no rows.
		  				layout_noroute.setVisibility(View.VISIBLE);
		  			}else{
		  				layout_noroute.setVisibility(View.GONE);
		  			}
		  			
		  			//赋值
		  			lastModifyDate = DateTimeUtil.format(DateTimeUtil.getNowDateTime(),"MM-dd HH:mm");
		  			
		  			//刷新完成后，清空底部
		  		 	mPullToRefreshView.onFooterRefreshComplete();
		  		 	// The header gets the "updated" label plus the time, and the footer closes
		  		 	// without text.
		  		 	mPullToRefreshView.onHeaderRefreshComplete(getString(R.string.updated) + lastModifyDate);
				}
				else{
					//刷新完成后，清空底部
		  		 	mPullToRefreshView.onFooterRefreshComplete();
		  		 	// A rejected reply closes both spinners but keeps the current rows and page
		  		 	// index.
		  		 	mPullToRefreshView.onHeaderRefreshComplete();
					
	  		 		//提示信息
	  	  			MyApplication.showMsgInfo(statusCode, response,getString(R.string.getlineinfofailure));
				}
			}
			
			// Handles failures whose body is plain text, so only the status code and the fallback
			// text reach showMsgInfo.
			@Override
			public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
				//清空提示框
				if(proDialog != null){
					proDialog.dismiss();
					proDialog = null;
				}
				if(!isAdded()){
					return;
				}
				
				//刷新完成后，清空底部
				mPullToRefreshView.onFooterRefreshComplete();
				mPullToRefreshView.onHeaderRefreshComplete();
				
				MyApplication.showMsgInfo(statusCode, getString(R.string.getlineinfofailure));
			}
			
			// Handles failures with a JSON body, so the server's object is passed along with the
			// fallback text.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				//清空提示框
				if(proDialog != null){
					proDialog.dismiss();
					proDialog = null;
				}	
				if(!isAdded()){
					return;
				}
				//刷新完成后，清空底部
				mPullToRefreshView.onFooterRefreshComplete();
				mPullToRefreshView.onHeaderRefreshComplete();
				
				MyApplication.showMsgInfo(statusCode, errorResponse,getString(R.string.getlineinfofailure));
			}
		});
  	}
  	        
  	//按钮Click事件
    @Override
    public void onClick(View v) {
    	switch(v.getId()){
	    	// This case and btn_go assume the host is MainActivity; another host would fail with
	    	// ClassCastException.
	    	case R.id.btn_bar_left:
	    		((MainActivity)getActivity()).showContent();
	    		break;
	    		
	    	case R.id.btn_bar_right:
	    		Intent intent = new Intent(getActivity(),Route_Search.class);
	    		Bundle 	bundle = new Bundle();
	    		// showType 2 tags a search started from this list; the favourite fragment passes
	    		// 1.
	    		bundle.putInt("showType", 2);
	    		intent.putExtras(bundle);
	    		getActivity().startActivity(intent);
	    		break;
	    		
	    	case R.id.btn_go:
	    		((MainActivity)getActivity()).showOnSaleList();
	    		break;
	    		
	    	case R.id.layout_mynoticelist:
	    		Intent	intent_Notice = new Intent(getActivity(),MyNoticelist.class);
	    		getActivity().startActivity(intent_Notice);
	    		break;
    	}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new  Intent(getActivity(),TheRoutel_Detail.class);
		Bundle 	bundle = new Bundle();
		// position maps straight onto listModels because this code adds no header views to the
		// ListView.
		bundle.putInt("id", listModels.get(position).getId());
		
		//购买记录的id
		bundle.putInt("buyId", listModels.get(position).getBuyId());
		
		intent.putExtras(bundle);
		getActivity().startActivity(intent);
	}
	
	//刷新主界面
    public	void reflash(){
    	//加载数据
		getData(0);
    }
    
  //显示或隐藏小红点
    public void showHideRedPoint(){
    	// A stored value of 0 hides the dot; any other value shows it.
    	int flag = FileUtil.readSharedInteger("lvxiaomi_user_system", "lvxiaomi_user_newmsg");
    	if(flag == 0){
    		view_redpoint.setVisibility(View.GONE);
    	}else{
    		view_redpoint.setVisibility(View.VISIBLE);
    	}
    }
    
    //显示或隐藏提醒按钮
    public void showOrHideMyNoticeBtn(){
    	//读取本地激活线路文件（myActivateRoute.json），已激活时显示提醒按钮
		JSONObject	obRoot = MyApplication.readJSONFileReturnJSONObject("myActivateRoute.json");
		// The notice entry appears only when the file reads as an object whose activated flag is
		// true.
		if(obRoot != null && JSONUtil.getBoolean(obRoot, "activated")){
			layout_mynoticelist.setVisibility(View.VISIBLE);
		}else{
			layout_mynoticelist.setVisibility(View.GONE);
		}
    }
}
