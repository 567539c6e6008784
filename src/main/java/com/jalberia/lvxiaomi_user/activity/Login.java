/*
 * Shows a phone and password sign-in screen and runs a two-step sign-in. When the form passes its
 * checks, doLogin posts the credentials to the token endpoint. On success the token model is
 * filled from the reply, and getAccountInfo then fetches the account, saves both user and token
 * locally, starts MainActivity with this screen's launch extras and finishes. The proDialog field
 * holds the progress dialog only while the token request runs, and each of that request's
 * callbacks clears it. Each field's clear button is shown by its text watcher or the focus
 * listener when the field has text, and hidden when the field empties or loses focus.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.jalberia.lvxiaomi_user.util.MyHttpRestClient;
import com.umeng.analytics.MobclickAgent;

import me.dawson.kisstools.utils.DeviceUtil;
import me.dawson.kisstools.utils.MessageHelper;
import me.dawson.kisstools.utils.MsgToastUtil;
import me.dawson.kisstools.utils.NetworkHelper;

import org.apache.http.Header;
import org.json.JSONObject;

public class Login extends Activity implements View.OnClickListener,TextView.OnEditorActionListener,View.OnFocusChangeListener{
	
	private ImageView img_logo;
	private EditText txt_phone;
	private EditText txt_pwd;
	private ImageButton btn_clear_phone;
	private ImageButton btn_clear_pwd;
	private Button btn_login;
	private Button btn_forget;
	private Button btn_regist;
	
	/**
	 * Shared by doLogin and its callbacks; null means no dialog is showing, so a second tap while
	 * a request is pending reuses the dialog instead of stacking another.
	 */
	private ProgressDialog proDialog;//标准progressbar
	
	/**
	 * Time in ms of the last back press that showed the exit hint; starting at 0 makes the first
	 * press always show the hint.
	 */
	private long mkeyTime = 0;
	
	/**
	 * Launch extras, kept only so they can be forwarded to MainActivity after sign-in; may be
	 * null.
	 */
	private Bundle bundle;
	
	@Override  
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.view_login);
		// Relies on MainActivity.instance being set whenever this flag is true; MainActivity sets
		// both together in its initView.
		if(MyApplication.getInstance().isHaveMainActivity()){//如果有前一个主界面，将前一个主界面finish。
			MainActivity.instance.finish();
		}
		
		// initView must run first because loadData resizes img_logo, which initView looks up.
		initView();
		loadData();
    }
	
	private void initView(){
		txt_phone = (EditText) findViewById(R.id.txt_phone);
		txt_pwd = (EditText) findViewById(R.id.txt_pwd);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_forget = (Button) findViewById(R.id.btn_forget);
		btn_regist = (Button) findViewById(R.id.btn_regist);
		img_logo = (ImageView) findViewById(R.id.img_logo);
		btn_clear_phone = (ImageButton) findViewById(R.id.btn_clear_phone);
		btn_clear_pwd = (ImageButton) findViewById(R.id.btn_clear_pwd);
		
		btn_login.setOnClickListener(this);
		btn_forget.setOnClickListener(this);
		btn_regist.setOnClickListener(this);
		btn_clear_phone.setOnClickListener(this);
		btn_clear_pwd.setOnClickListener(this);
		
		txt_phone.addTextChangedListener(textWatcher1);
		txt_phone.setOnFocusChangeListener(this);
		txt_pwd.addTextChangedListener(textWatcher2);
		txt_pwd.setOnFocusChangeListener(this);
		
		txt_pwd.setOnEditorActionListener(this);
	}
	
	private void loadData(){
		int windowWidth = DeviceUtil.getWidth_px();
		int windowHeight = DeviceUtil.getHeight_px();
		
		// Logo is a square one third of the screen width, and its top margin is a third of the
		// space left above it in the upper half; e.g. 1080x1920 gives side 360 and margin (960 -
		// 360) / 3 = 200.
		int img_width = (int) (windowWidth * 1.0 / 3);
		int img_topMag = (int) ((windowHeight * 1.0 / 2 - img_width) / 3);
		LinearLayout.LayoutParams params_logo = new LinearLayout.LayoutParams(img_width, img_width);
		params_logo.topMargin=img_topMag;
		img_logo.setLayoutParams(params_logo);
		
		bundle = getIntent().getExtras();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_clear_phone:
			txt_phone.setText("");
			break;
		case R.id.btn_clear_pwd:
			txt_pwd.setText("");
			break;
		case R.id.btn_login:
			doLogin();
			break;
		case R.id.btn_forget:
			// This intent variable is reused by the btn_regist case, since all cases of a switch
			// share one scope.
			Intent intent = new Intent(Login.this,Forget_PWD.class);
			startActivity(intent);
			break;
		case R.id.btn_regist:
			intent = new Intent(Login.this,Regist_User.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Gaining focus shows the matching clear button only when the field has text; losing focus
		// always hides it.
		if(v.hasFocus()){
			if(!((TextView) v).getText().toString().equals("")){
				switch(v.getId()){
				case R.id.txt_phone:
					btn_clear_phone.setVisibility(View.VISIBLE);
					break;
				case R.id.txt_pwd:
					btn_clear_pwd.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
		else{
			switch(v.getId()){
			case R.id.txt_phone:
				btn_clear_phone.setVisibility(View.GONE);
				break;
			case R.id.txt_pwd:
				btn_clear_pwd.setVisibility(View.GONE);
				break;
			}
		}
	}
	
	/**
	 * Runs on every edit of the phone field, so the clear button disappears once the field is
	 * emptied, including when the clear button itself empties it.
	 */
	private TextWatcher textWatcher1 = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(txt_phone.getText().toString().equals("")){
				btn_clear_phone.setVisibility(View.GONE);
			}
			else{
				if(btn_clear_phone.getVisibility()!=View.VISIBLE){
					btn_clear_phone.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	
	/**
	 * Same rule as textWatcher1, for the password field and its clear button.
	 */
	private TextWatcher textWatcher2 = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(txt_pwd.getText().toString().equals("")){
				btn_clear_pwd.setVisibility(View.GONE);
			}
			else{
				if(btn_clear_pwd.getVisibility()!=View.VISIBLE){
					btn_clear_pwd.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch(v.getId()){
		case R.id.txt_pwd:
			// Keyboard Done on the password field takes the same path as the login button;
			// returning false leaves the event unconsumed for the framework's own handling.
			if(actionId == EditorInfo.IME_ACTION_DONE) {
				doLogin();
				}
			break;
		}
		return false;
	}
	
	private void doLogin(){
		// Checks run in order (network, phone, password); the first to fail shows a toast and
		// returns, so no request is sent.
		if(!NetworkHelper.checkNetWorkStatus()){
			MsgToastUtil.MsgBox(Login.this, getString(R.string.nonetworkconnection));
			return;
		}
		if(txt_phone.getText().toString().equals("")){
			MsgToastUtil.MsgBox(Login.this, getString(R.string.inputaccount));
			return;
		}
		if(txt_pwd.getText().toString().equals("")){
			MsgToastUtil.MsgBox(Login.this, getString(R.string.inputpwd));
			return;
		}
		if(proDialog==null)
			proDialog = MessageHelper.showProgress(Login.this, null, getString(R.string.loading), false,true,R.drawable.loading);
		
		// The emptiness checks above compare untrimmed text, while the values sent here are
		// trimmed.
		RequestParams params = new RequestParams();  
		params.put("username", txt_phone.getText().toString().trim());
		params.put("password", txt_pwd.getText().toString().trim());
		params.put("grant_type", "password");
		params.put("scope", "read write");
		params.put("client_secret", "YOUR_CLIENT_SECRET");
		params.put("client_id", "YOUR_CLIENT_ID");
		MyHttpRestClient.postWithBasicHeader("oauth/token", params, new JsonHttpResponseHandler(){
			
			@Override
	        public void onSuccess(int statusCode,Header[] headers,JSONObject response) {
	           // The dialog is dismissed on every outcome before the result is examined.
	           if(proDialog!=null){
					proDialog.dismiss();
					proDialog = null;
				}
				// The flow continues only when MyApplication.success accepts both status and body;
				// otherwise the dialog is gone and nothing else is shown.
				if(MyApplication.success(statusCode,response)){
					if(response!=null){
						// The token is set in memory here but written to local storage only after
						// the account request succeeds.
						MyApplication.getInstance().getAccessToken().initModelWithJSONObject(response);
						//进入下一步
						getAccountInfo();
					}
				}
	        }
			
			@Override
			public void onFailure(int statusCode,Header[] headers,String errorResponse,Throwable throwable){
				if(proDialog!=null){
					proDialog.dismiss();
					proDialog = null;
				}
				MsgToastUtil.MsgBox(Login.this, getString(R.string.signinfailure));
			}
			
			@Override
			public void onFailure(int statusCode,Header[] headers,Throwable throwable,JSONObject errorResponse){
				if(proDialog!=null){
					proDialog.dismiss();
					proDialog = null;
				}
				MsgToastUtil.MsgBox(Login.this, getString(R.string.signinfailure));
			}
			

	    });
	}
	
	/**
	 * Second sign-in step; it runs with no progress dialog, and a failure leaves this screen open
	 * with only a toast.
	 */
	private void getAccountInfo(){
		MyHttpRestClient.get("api/account", new JsonHttpResponseHandler(){
			
			@Override
	        public void onSuccess(int statusCode,Header[] headers,JSONObject  response) {
				if(MyApplication.success(statusCode,response)){
					if(response!=null){
						MyApplication.getInstance().getCurrentUser().initModelWithJSONObject(response);
						// User and token are persisted only here, so an earlier failure leaves
						// nothing saved locally.
						MyApplication.getInstance().getCurrentUser().writeInfoIntoLocal(Login.this);
						MyApplication.getInstance().getAccessToken().writeInfoIntoLocal(Login.this);
						//进入主界面
						Intent intent = new Intent(Login.this,MainActivity.class);
						// Forwards the original launch extras, such as the showNotice flag that
						// MainActivity reads.
						if(bundle!=null){
							intent.putExtras(bundle);
						}
						startActivity(intent);
						// Finishing removes this screen, so pressing back on the main screen does
						// not return to it.
						finish();
					}
				}
	        }
			
			@Override
			public void onFailure(int statusCode,Header[] headers,String errorResponse,Throwable throwable){
				MsgToastUtil.MsgBox(Login.this, getString(R.string.getaccountinfofailure));
			}
			
			@Override
			public void onFailure(int statusCode,Header[] headers,Throwable throwable,JSONObject errorResponse){
				MsgToastUtil.MsgBox(Login.this, getString(R.string.getaccountinfofailure));
			}
			

	    });
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
		boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
        	// Example: with mkeyTime 0, a press at t=10000 shows the hint and stores 10000; a
        	// press at 11500 is 1500 ms later, not over 2000, so the activity finishes; a press at
        	// 12500 instead would show the hint again and reset the timer.
        	if(System.currentTimeMillis() - mkeyTime > 2000) {  
				mkeyTime = System.currentTimeMillis();  
				MsgToastUtil.MsgBox(Login.this, getString(R.string.exitthenpressedagain));
			} else {  
				finish(); 
			}
        	// The back key is always consumed here, so the default back handling never runs.
        	flag = true;
        }
        else {
        	flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    } 
	
	public void onResume() {
		super.onResume();
		// Pairs with MobclickAgent.onPause so the analytics session follows this activity's
		// foreground time.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
