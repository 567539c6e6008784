/*
 * Hosts the signed-in main screen: a left drawer with a user header, five menu entries and an exit
 * row, plus a content frame holding one fragment at a time. fragmentIndex records which menu
 * position's fragment sits in content_frame. The public handler uses that index to decide which
 * fragment type to cast to before forwarding refresh requests, so each path that swaps the
 * fragment also sets the index. The static instance and the application's haveMainActivity flag
 * let Login finish this screen; the flag is cleared on destroy, on double-back exit and on logout.
 * Logout goes through a confirmation dialog whose OK result stops the service, clears the stored
 * user and token, and returns to Login.
 */
package com.jalberia.lvxiaomi_user.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.adapter.LeftMemuAdapter;
import com.jalberia.lvxiaomi_user.fragment.Fragment_MyRecommend;
import com.jalberia.lvxiaomi_user.fragment.Fragment_RouteList_Collection;
import com.jalberia.lvxiaomi_user.fragment.Fragment_RouteList_Mine;
import com.jalberia.lvxiaomi_user.fragment.Fragment_RouteList_OnSale;
import com.jalberia.lvxiaomi_user.fragment.Fragment_SystemSet;
import com.jalberia.lvxiaomi_user.model.LeftMemuModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import me.dawson.kisstools.utils.MsgToastUtil;

public class MainActivity extends FragmentActivity implements AdapterView.OnItemClickListener,View.OnClickListener {
	
	/**
	 * Set in initView and read by Login to finish this screen when a new sign-in happens.
	 */
	public static MainActivity instance = null;
	private Context context;
	private DrawerLayout mDrawerLayout;  
    private TextView lbl_user;
    private ListView list;

    private ImageView img_user;
    private LinearLayout layout_left;
    private LinearLayout layout_exit;
    /**
     * Menu position whose fragment is in content_frame: 0 on sale, 1 mine, 2 collection, 3
     * recommend, 4 settings, matching the cases in onItemClick.
     */
    private int fragmentIndex = 0;
    
    private ArrayList<LeftMemuModel> listModels;
	private LeftMemuAdapter listAdapter;
	/**
	 * Last back press that showed the exit hint; the same 2000 ms double-press rule as Login.
	 */
	private long mkeyTime = 0;
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.view_main);
        
        initView();  
        loadData();
        
    }  
    
    private void  initView(){
    	// Set together with instance, so Login, on seeing the flag, can finish this activity
    	// through instance.
    	MyApplication.getInstance().setHaveMainActivity(true);
    	instance = MainActivity.this;
    	context = this;
    	
    	layout_left = (LinearLayout)findViewById(R.id.layout_left);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        lbl_user = (TextView)findViewById(R.id.lbl_user);
        
        img_user = (ImageView)findViewById(R.id.img_user);
        layout_exit = (LinearLayout)findViewById(R.id.layout_exit);
        
    	list = (ListView)findViewById(R.id.list);
    	// Starts empty; the adapter holds this same list, so loadData's additions appear once it
    	// calls notifyDataSetChanged.
    	listModels = new ArrayList<LeftMemuModel>();
		listAdapter = new LeftMemuAdapter(this,listModels);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(this);
		
		layout_exit.setOnClickListener(this);
    }
    
    private void loadData(){
    	showUserInfo();
    	
    	// The order of these entries must match the position cases in onItemClick and the
    	// fragmentIndex values the handler tests.
    	listModels.add(new LeftMemuModel(getString(R.string.lineselection), getResources().getDrawable(R.drawable.icon_menu_0)));
		listModels.add(new LeftMemuModel(getString(R.string.payedline), getResources().getDrawable(R.drawable.icon_menu_1)));
		listModels.add(new LeftMemuModel(getString(R.string.mycollection), getResources().getDrawable(R.drawable.icon_menu_2)));
		listModels.add(new LeftMemuModel(getString(R.string.myinvite), getResources().getDrawable(R.drawable.icon_menu_3)));
		listModels.add(new LeftMemuModel(getString(R.string.setting), getResources().getDrawable(R.drawable.icon_menu_4)));
		listAdapter.notifyDataSetChanged();

		// commitAllowingStateLoss lets the commit go through even after state is saved; unlike
		// onItemClick, it is not forced to run immediately.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new Fragment_RouteList_OnSale()).commitAllowingStateLoss();
		fragmentIndex = 0;
		
		Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
        	// getInt returns 0 when the key is absent, so only an explicit value of 1 opens the
        	// notice list on top.
        	int showNotice = bundle.getInt("showNotice");
        	if(showNotice==1){
        		Intent intent = new Intent(MainActivity.this,MyNoticelist.class);
        		startActivity(intent);
        	}
        }
    }
    
    public void showUserInfo(){
    	//更新个人信息
		if(!MyApplication.getInstance().getCurrentUser().getUserPicture().equals("")){
			ImageLoader.getInstance().displayImage(MyApplication.getInstance().getCurrentUser().getUserPicture()+"?imageView2/1/w/75/h/75", img_user, MyApplication.getInstance().getOptionsHead());
		}
		else{
			ImageLoader.getInstance().displayImage("", img_user, MyApplication.getInstance().getOptionsHead());
		}
		// With no nickname, the header falls back to the value from getHidePhone.
		if(MyApplication.getInstance().getCurrentUser().getNickName().equals("")){
			lbl_user.setText(MyApplication.getInstance().getCurrentUser().getHidePhone());
		}
		else{
			lbl_user.setText(MyApplication.getInstance().getCurrentUser().getNickName());
		}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		fragmentIndex = position;
		switch(position){
			case 0:
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new Fragment_RouteList_OnSale()).commitAllowingStateLoss();
				break;
			case 1:
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new Fragment_RouteList_Mine()).commitAllowingStateLoss();
				break;
			case 2:
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new Fragment_RouteList_Collection()).commitAllowingStateLoss();
				break;
			case 3:
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new Fragment_MyRecommend()).commitAllowingStateLoss();
				break;
			case 4:
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new Fragment_SystemSet()).commitAllowingStateLoss();
				break;
		}
		// The new fragment is in content_frame before any handler message reads it by fragmentIndex.
		getSupportFragmentManager().executePendingTransactions();
		// The menu lives in the open drawer, so this toggle closes it after a selection.
		showContent();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.layout_exit:
				// The exit row sits in the drawer, so this toggle closes it before the dialog
				// opens.
				showContent();
				
				Bundle bundle = new Bundle();
				bundle.putString("valueString", getString(R.string.logout));
				bundle.putInt("valueType", 0);
				Intent intent = new Intent(context, Dialog_OkCancel.class);
				intent.putExtras(bundle);
				// Request code 1 routes the dialog's OK result to the logout branch of
				// onActivityResult.
				startActivityForResult(intent, 1);
				break;
		}
	}
    
    @SuppressLint("InlinedApi") 
    public void showContent(){
    	// Toggles the drawer: closes it if open, otherwise opens it; callers rely on the current
    	// state to get the effect they want.
    	if(mDrawerLayout.isDrawerOpen(layout_left)){
			mDrawerLayout.closeDrawer(Gravity.START);
		}
		else{
			mDrawerLayout.openDrawer(Gravity.START);
		}
    }
    
    /**
     * Same swap as menu position 0, but the transaction is executed at once, so later handler
     * messages find the new fragment.
     */
    public void showOnSaleList(){
    	fragmentIndex = 0;
    	getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new Fragment_RouteList_OnSale()).commitAllowingStateLoss();
    	getSupportFragmentManager().executePendingTransactions();
    }
    
    @Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result acts; a cancelled dialog leaves everything as it was. Code 2 redraws
		// the header from the current user model.
		if(resultCode==RESULT_OK){
			Intent intent;
			switch(requestCode){
			case 2:
				showUserInfo();
				break;
			case 1:
				// Logout order: stop the service, clear stored user and token, then open Login.
				MyApplication.getInstance().stopNoteService();
				MyApplication.getInstance().getCurrentUser().clear(MainActivity.this);
				MyApplication.getInstance().getAccessToken().clear(MainActivity.this);
				//进入登录界面
				intent = new Intent(MainActivity.this,Login.class);
				startActivity(intent);
				// Cleared before Login's onCreate runs, since startActivity is asynchronous, so
				// Login does not call finish on this activity through instance a second time.
				MyApplication.getInstance().setHaveMainActivity(false);
				MainActivity.this.finish();
				break;
			}
		}
	}
    
    @SuppressLint("InlinedApi") 
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
		boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
        	// Back first closes an open drawer; the double-press exit rule applies only while the
        	// drawer is closed.
        	if(mDrawerLayout.isDrawerOpen(layout_left)){
        		mDrawerLayout.closeDrawer(Gravity.START);
        	}
        	else{
        		if(System.currentTimeMillis() - mkeyTime > 2000) {  
    				mkeyTime = System.currentTimeMillis();  
    				MsgToastUtil.MsgBox(context, getString(R.string.exitthenpressedagain));
    			} else {  
    				// Clears the flag before finishing so a later Login does not try to finish
    				// this screen through instance.
    				MyApplication.getInstance().setHaveMainActivity(false);
    				MainActivity.this.finish();    
    			}
        	}
        	flag = true;
        }
        else {
        	flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    } 
    
    
    @SuppressLint("HandlerLeak")
	public Handler handler = new Handler() { 
		public void handleMessage(Message msg) { 
			super.handleMessage(msg);
			switch(msg.what){
			case 4371://刷新收藏列表
				if(fragmentIndex==2){//选中收藏时才刷新
					Fragment_RouteList_Collection routeList_Collection = (Fragment_RouteList_Collection)(getSupportFragmentManager().findFragmentById(R.id.content_frame));
					routeList_Collection.reflash();
				}
				break;
			case 4372://刷新主界面
				if(fragmentIndex==0){
					Fragment_RouteList_OnSale routeList_OnSale = (Fragment_RouteList_OnSale)(getSupportFragmentManager().findFragmentById(R.id.content_frame));
					routeList_OnSale.showHideRedPoint();
				}
				else if(fragmentIndex==1){
					Fragment_RouteList_Mine routeList_Mine = (Fragment_RouteList_Mine)(getSupportFragmentManager().findFragmentById(R.id.content_frame));
					routeList_Mine.showHideRedPoint();
				}
				else if(fragmentIndex==2){
					Fragment_RouteList_Collection routeList_Collection = (Fragment_RouteList_Collection)(getSupportFragmentManager().findFragmentById(R.id.content_frame));
					routeList_Collection.showHideRedPoint();
				}
				break;
			case 4373://刷新我要预约
				if(fragmentIndex==0){
					Fragment_RouteList_OnSale routeList_OnSale = (Fragment_RouteList_OnSale)(getSupportFragmentManager().findFragmentById(R.id.content_frame));
					routeList_OnSale.showOrHideMyNoticeBtn();
				}
				else if(fragmentIndex==1){
					Fragment_RouteList_Mine routeList_Mine = (Fragment_RouteList_Mine)(getSupportFragmentManager().findFragmentById(R.id.content_frame));
					routeList_Mine.showOrHideMyNoticeBtn();
				}
				else if(fragmentIndex==2){
					Fragment_RouteList_Collection routeList_Collection = (Fragment_RouteList_Collection)(getSupportFragmentManager().findFragmentById(R.id.content_frame));
					routeList_Collection.showOrHideMyNoticeBtn();
				}
				break;
			}
		} 
	};
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
    public void onDestroy(){
		super.onDestroy();
		MyApplication.getInstance().setHaveMainActivity(false);
	}
}
