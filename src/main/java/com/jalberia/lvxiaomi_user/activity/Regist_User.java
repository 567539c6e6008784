/*
 * Runs the user sign-up screen. It collects a phone number, the password twice, an SMS
 * verification code and an optional invitation code, then posts them as JSON to api/register. On
 * start, loadData asks api/user/invitation_down for an invitation code matched to the device IP
 * and pre-fills the referral field. Requesting a code calls api/sms/code/register and, on success,
 * starts a one-second Runnable on handler that disables the code button for 60 seconds. The shared
 * proDialog field and the secIndex counter tie the request callbacks to the countdown, and
 * onDestroy cancels any pending tick.
 */
package com.jalberia.lvxiaomi_user.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.jalberia.lvxiaomi_user.util.MyHttpRestClient;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;

import me.dawson.kisstools.utils.CommonUtil;
import me.dawson.kisstools.utils.DeviceUtil;
import me.dawson.kisstools.utils.JSONUtil;
import me.dawson.kisstools.utils.MessageHelper;
import me.dawson.kisstools.utils.MsgToastUtil;
import me.dawson.kisstools.utils.NetworkHelper;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Regist_User extends Activity implements OnClickListener, OnEditorActionListener {
	private ImageButton btn_bar_left;
	private EditText txt_phone;
	private EditText txt_pwd;
	private EditText txt_repwd;
	private EditText txt_verifycode;
	private EditText txt_recommended;
	private Button btn_getverifycode;
	private Button btn_protocol;
    private Button btn_regist;
    private TextView title;
    
    /**
     * Null means no progress dialog is showing. Both request methods create one only when it is
     * null, and every callback dismisses and clears it, so a second request made while one is
     * running reuses the open dialog.
     */
    private ProgressDialog proDialog = null;
	/**
	 * Created on the Activity's thread, so the countdown Runnable it posts can update the button
	 * directly.
	 */
	private Handler handler = new Handler();
	private int secIndex;//60秒读秒
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_regist);
		initView();
		// loadData must follow initView because it writes to title and btn_bar_left and may later
		// fill txt_recommended.
		loadData();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView(){
		title = (TextView)findViewById(R.id.title);
		btn_bar_left = (ImageButton)findViewById(R.id.btn_bar_left);
		txt_phone = (EditText)findViewById(R.id.txt_phone);
		txt_pwd = (EditText)findViewById(R.id.txt_pwd);
		txt_repwd = (EditText)findViewById(R.id.txt_repwd);
		txt_verifycode = (EditText)findViewById(R.id.txt_verifycode);
		txt_recommended = (EditText)findViewById(R.id.txt_recommended);
		btn_getverifycode = (Button)findViewById(R.id.btn_getverifycode);
		btn_protocol = (Button)findViewById(R.id.btn_protocol);
		btn_regist = (Button)findViewById(R.id.btn_regist);
		
		btn_getverifycode.setOnClickListener(this);
		btn_bar_left.setOnClickListener(this);
		btn_protocol.setOnClickListener(this);
		btn_regist.setOnClickListener(this);
		txt_verifycode.setOnEditorActionListener(this);
		txt_recommended.setOnEditorActionListener(this);
	}
	
	/**
	 * 加载数据
	 */
	private void loadData(){
		title.setText(getString(R.string.userregister));
		btn_bar_left.setImageResource(R.drawable.icon_back);
		
		getInvitation();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bar_left:
			finish();
			break;
		case R.id.btn_getverifycode:
			getVerifyCode();
			break;
		case R.id.btn_regist:
			doRegist();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Pressing Done on either the code field or the referral field submits the form; returning
		// false still lets the keyboard apply its default handling of the action.
		switch (view.getId()) {
		case R.id.txt_verifycode:
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				doRegist();
			}
			break;
		case R.id.txt_recommended:
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				doRegist();
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * 获取验证码
	 */
	private void getVerifyCode(){
		if (!NetworkHelper.checkNetWorkStatus()) {
			MsgToastUtil.MsgBox(Regist_User.this, getString(R.string.nonetworkconnection));
			return;
		}
		
		if (txt_phone.getText().toString().equals("")) {
			MsgToastUtil.MsgBox(Regist_User.this, getString(R.string.enterphonenum));
			return;
		}
		
		// Validation stops at the first failing check and shows one toast, so an offline device
		// never reaches the phone checks.
		if (!CommonUtil.isHandset(txt_phone.getText().toString())) {
			MsgToastUtil.MsgBox(Regist_User.this, getString(R.string.illegal));
			return;
		}
		
		if (proDialog == null) {
			proDialog = MessageHelper.showProgress(this, null, getString(R.string.loading), false, true, R.drawable.loading);
		}
		RequestParams params = new RequestParams();
		// Only this request trims the phone number; doRegist sends the raw text as "login".
		params.put("cellphone", txt_phone.getText().toString().trim());
		
		MyHttpRestClient.getWithNoHeader("api/sms/code/register", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if(proDialog != null){
					proDialog.dismiss();
					proDialog = null;
				}
				
				if(MyApplication.success(statusCode, response)){
					// Trace: the first run fires after one second and moves 60 to 59, showing
					// "59". The 60th run reaches 0, restores the label and re-enables the button,
					// so the wait is about 60 seconds.
					secIndex = 60;//60秒后才可以重新获取验证码
					btn_getverifycode.setEnabled(false);
					MsgToastUtil.MsgBox(Regist_User.this, getString(R.string.codehavsended) + CommonUtil.HidePhone(txt_phone.getText().toString()));
					// Removing any queued tick first keeps a single countdown chain; otherwise two
					// chains would each decrement secIndex and halve the wait.
					handler.removeCallbacks(runnable);// 只留一个读秒
					handler.postDelayed(runnable, 1000);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String errorResponse, Throwable throwable) {
				if(proDialog != null){
					proDialog.dismiss();
					proDialog = null;
				}
				
				// Both onFailure overloads pass the status and a fallback message to
				// MyApplication.showMsgInfo, covering error bodies that arrive as plain text or as
				// JSON; the JSON overload also passes the error body.
				MyApplication.showMsgInfo(statusCode, getString(R.string.codetransmissionfailure));
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				if(proDialog != null){
					proDialog.dismiss();
					proDialog = null;
				}
				
				MyApplication.showMsgInfo(statusCode, errorResponse, getString(R.string.codetransmissionfailure));
			}
		});
	}
	
	/**
	 * 执行注册
	 */
	private void doRegist(){
		if (!NetworkHelper.checkNetWorkStatus()) {
			MsgToastUtil.MsgBox(Regist_User.this, getString(R.string.nonetworkconnection));
			return;
		}
		
		if (txt_phone.getText().toString().equals("")) {
			MsgToastUtil.MsgBox(Regist_User.this, getString(R.string.enterphonenum));
			return;
		}
		
		if (!CommonUtil.isHandset(txt_phone.getText().toString())) {
			MsgToastUtil.MsgBox(Regist_User.this, getString(R.string.illegal));
			return;
		}
		
		if (txt_pwd.getText().toString().equals("")) {
			MsgToastUtil.MsgBox(Regist_User.this, getString(R.string.inputpwd));
			return;
		}
		
		// The passwords are compared exactly, so a trailing space in one field makes them differ.
		if (!txt_pwd.getText().toString().equals(txt_repwd.getText().toString())) {
			MsgToastUtil.MsgBox(Regist_User.this, getString(R.string.twopwdnoconsistent));
			return;
		}
		
		if (txt_verifycode.getText().toString().equals("")) {
			MsgToastUtil.MsgBox(Regist_User.this, getString(R.string.inputverificode));
			return;
		}
		
		if (proDialog == null) {
			proDialog = MessageHelper.showProgress(this, null, getString(R.string.loading), false, true, R.drawable.loading);
		}
		JSONObject jsonObject = new JSONObject();
		StringEntity entity = null;
		try {
			jsonObject.put("login", txt_phone.getText().toString());
			jsonObject.put("password", txt_pwd.getText().toString());
			// langKey is fixed, and regInvitationCode is sent even when the referral field is
			// empty.
			jsonObject.put("langKey", "zh-cn");
			jsonObject.put("validationCode", txt_verifycode.getText().toString());
			jsonObject.put("regInvitationCode", txt_recommended.getText().toString());
			entity = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		MyHttpRestClient.postWithEntity(this, "api/register", entity, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if(proDialog != null){
					proDialog.dismiss();
					proDialog = null;
				}
				
				// Only HTTP 201 counts as a successful sign-up; any other success status, such as
				// 200, shows the failure toast and keeps the screen open.
				if (statusCode == 201) {
					MsgToastUtil.MsgBox(Regist_User.this, getString(R.string.userregisteraccess));
					// The countdown is stopped before finishing so that no tick is posted against
					// the closing screen.
					handler.removeCallbacks(runnable);
					finish();
				}else{
					MsgToastUtil.MsgBox(Regist_User.this, getString(R.string.userregisterfailure));
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String errorResponse, Throwable throwable) {
				if(proDialog != null){
					proDialog.dismiss();
					proDialog = null;
				}
				
				MsgToastUtil.MsgBox(Regist_User.this, getString(R.string.userregisterfailure));
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				if(proDialog != null){
					proDialog.dismiss();
					proDialog = null;
				}
				
				MsgToastUtil.MsgBox(Regist_User.this, getString(R.string.userregisterfailure));
			}
		});
	}
	
	/**
	 * 按本机IP获取邀请码并填入推荐人输入框
	 */
	private void getInvitation(){
		
		String ip = DeviceUtil.getIp();
		// Without an IP no request is made and the referral field stays as typed; this call never
		// shows the progress dialog.
		if (ip.isEmpty()) {
			return;
		}
		
		RequestParams params = new RequestParams();
		params.put("ip", ip);
		MyHttpRestClient.getWithNoHeader("api/user/invitation_down", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if(MyApplication.success(statusCode, response)){
					// A missing "content" object leaves the field untouched, while a present one
					// overwrites whatever the user had typed.
					JSONObject jsonObj = JSONUtil.getJSONObject(response, "content");
					if(jsonObj != null){
						txt_recommended.setText(JSONUtil.getString(jsonObj, "invitationCode"));
					}
				}
			}
			
			// Failures are ignored; the referral field is simply left unfilled.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String errorResponse, Throwable throwable) {
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				
			}
		});
	}
	
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			secIndex--;
			// Using <= rather than == also stops the chain if secIndex was already 0 or below when
			// the tick ran.
			if(secIndex <= 0){
				btn_getverifycode.setText(getString(R.string.getverificode));
				btn_getverifycode.setEnabled(true);
				return;
			}
			btn_getverifycode.setText("" + secIndex);
			handler.postDelayed(this, 1000);
		}  
    };  
    
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Back just finishes the Activity and consumes the key; other keys take the default path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * 友盟统计activity
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Each MobclickAgent.onResume is paired with the onPause call below, so the analytics
		// library sees the period during which the screen is visible.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 停止读秒
		handler.removeCallbacks(runnable);
	}
}
