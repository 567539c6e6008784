/*
 * Password recovery screen in two steps: the user requests an SMS verification code for a phone
 * number, then submits the phone, a new password entered twice and the code. getVerifyCode and
 * doModify validate the form, show one shared progress dialog and call the REST client. Every
 * response callback dismisses that dialog and nulls the field so the next request can create a
 * fresh one. A successful code request starts a 60-second countdown, driven by the Handler and
 * runnable, that keeps the code button disabled. onDestroy and a successful reset remove the
 * pending callback.
 */
package com.jalberia.lvxiaomi_user.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.jalberia.lvxiaomi_user.util.MyHttpRestClient;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;

import me.dawson.kisstools.utils.CommonUtil;
import me.dawson.kisstools.utils.MessageHelper;
import me.dawson.kisstools.utils.MsgToastUtil;
import me.dawson.kisstools.utils.NetworkHelper;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密码找回界面
 */
public class Forget_PWD extends Activity implements View.OnClickListener,TextView.OnEditorActionListener{
	private TextView title;
	private ImageButton btn_bar_left;
	private EditText txt_phone,txt_pwd,txt_repwd,txt_verifycode;
	private Button btn_getverifycode,btn_ok;
	
	/**
	 * Null when no progress dialog is showing; it is created lazily and cleared in each response
	 * callback.
	 */
	private ProgressDialog proDialog;
	private Handler handler = new Handler();
	/**
	 * Seconds left before the code button is re-enabled. It is set to 60 on a successful code
	 * request and decremented by runnable.
	 */
	private int secIndex;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.view_forget_pwd);  
	    initView();
	    loadData();
  	}
	
	private void initView(){
		title=(TextView)findViewById(R.id.title);
		btn_bar_left=(ImageButton)findViewById(R.id.btn_bar_left);
		txt_phone=(EditText)findViewById(R.id.txt_phone);
		txt_pwd=(EditText)findViewById(R.id.txt_pwd);
		txt_repwd=(EditText)findViewById(R.id.txt_repwd);
		txt_verifycode=(EditText)findViewById(R.id.txt_verifycode);
		btn_getverifycode=(Button)findViewById(R.id.btn_getverifycode);
		btn_ok=(Button)findViewById(R.id.btn_ok);
		
		btn_getverifycode.setOnClickListener(this);
		btn_bar_left.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		
		// Only the last field reacts to the keyboard action, letting Done submit the form.
		txt_verifycode.setOnEditorActionListener(this);
	}
	
	private void loadData(){
		title.setText(getString(R.string.forgetpwd));
		btn_bar_left.setImageResource(R.drawable.icon_back);  
	}
	
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_bar_left:
				finish();
				break;
			case R.id.btn_getverifycode:
				getVerifyCode();
				break;
			case R.id.btn_ok:
				doModify();
				break;
		}
	}
	
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch(v.getId()){
			case R.id.txt_verifycode:
				// Returning false lets the editor's default handling still run.
				if(actionId==EditorInfo.IME_ACTION_DONE){
					doModify();
				}
				break;
		}
		return false;
	}
	
	/**
	 * Runs once a second on the UI thread: 60 becomes 59 on the first tick and is shown on the
	 * button. When the count reaches 0, about 60 seconds after the request, the button text is
	 * restored and the button is enabled without posting another tick.
	 */
	private Runnable runnable=new Runnable() {
		public void run() {
			secIndex-=1;
			if (secIndex<=0){
				btn_getverifycode.setText(getString(R.string.getverificode));
				btn_getverifycode.setEnabled(true);
			}else{
				btn_getverifycode.setText(secIndex+"");
				handler.postDelayed(this, 1000);  
			}
		}
	};
	
	//获取验证码
	private void getVerifyCode() {
		//发送短信
		if (!NetworkHelper.checkNetWorkStatus()) {
			MsgToastUtil.MsgBox(this, getString(R.string.nonetworkconnection));					
	  	} else if (txt_phone.getText().toString().equals("")) {
	  		MsgToastUtil.MsgBox(this,getString(R.string.enterphonenum));
	  	} else if (!CommonUtil.isHandset(txt_phone.getText().toString())) {
	  		MsgToastUtil.MsgBox(this, getString(R.string.illegal));
	  	} else {
		    if (proDialog == null) {
		    	proDialog = MessageHelper.showProgress(this, null, getString(R.string.loading), false, true,R.drawable.loading);
		    }
		    
		    RequestParams params = new RequestParams();
      		// The phone number is sent as a query parameter named cellphone.
      		params.put("cellphone", txt_phone.getText().toString().trim());
      		
	        MyHttpRestClient.getWithNoHeader("/api/sms/code/password", params,  new JsonHttpResponseHandler() {
	  	    	@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						if (proDialog != null) {
				    		proDialog.dismiss();
				    		proDialog = null;
				    	}
						
						// Only a response accepted by MyApplication.success starts the countdown.
						// Any other reply reaching onSuccess just closes the dialog and leaves the
						// button enabled.
						if(MyApplication.success(statusCode, response)){
							secIndex=60;
							btn_getverifycode.setEnabled(false);
							//显示：短信已经成功发出，请注意接收
							MsgToastUtil.MsgBox(Forget_PWD.this, getString(R.string.codehavsended)+CommonUtil.HidePhone(txt_phone.getText().toString()));
							handler.removeCallbacks(runnable);// 只留一个读秒
							handler.postDelayed(runnable, 1000);
				    	}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
				    	if (proDialog != null) {
				    		proDialog.dismiss();
				    		proDialog = null;
				    	}
				    	
				    	MyApplication.showMsgInfo(statusCode, getString(R.string.codetransmissionfailure));
				    }
	  	    	@Override 
		        public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
					if (proDialog != null) {
			    		proDialog.dismiss();
			    		proDialog = null;
			    	}
			    	
			    	MyApplication.showMsgInfo(statusCode, errorResponse, getString(R.string.codetransmissionfailure));
		        }
			});
	}
}

	//修改密码
	private void doModify(){
		//检测网络连接状态
	  	if (!NetworkHelper.checkNetWorkStatus()) {
	  		MsgToastUtil.MsgBox(this, getString(R.string.nonetworkconnection));					
	  	} else if (txt_phone.getText().toString().equals("")) {
	  		MsgToastUtil.MsgBox(this,getString(R.string.enterphonenum));
	  	} else if (!CommonUtil.isHandset(txt_phone.getText().toString())) {
	  		MsgToastUtil.MsgBox(this, getString(R.string.illegal));
	  	} else if (txt_pwd.getText().toString().equals("")) {
	  		MsgToastUtil.MsgBox(this, getString(R.string.inputpwd));
	  	} else if (!txt_pwd.getText().toString().equals(txt_repwd.getText().toString())) {
	  		MsgToastUtil.MsgBox(this, getString(R.string.twopwdnoconsistent));
	  	} else if (txt_verifycode.getText().toString().equals("")) {
	  		MsgToastUtil.MsgBox(this, getString(R.string.inputverificode));
	  	}else{  
	  		if (proDialog == null) {
		    	proDialog = MessageHelper.showProgress(this, null, getString(R.string.loading), false, true,R.drawable.loading);
		    }
	  		
	  		// Reached only after all six checks pass: network, phone present and well formed,
	  		// password present and equal to the repeat, and code present. The body is a JSON
	  		// object with login, password and validationCode, sent as a UTF-8 string entity.
	  		JSONObject userObject=new JSONObject();
	  		StringEntity stringEntity = null;
	  		
	  		try {
	  			userObject.put("login", txt_phone.getText().toString());
	  			userObject.put("password", txt_pwd.getText().toString());
	  			userObject.put("validationCode", txt_verifycode.getText().toString());
		        stringEntity = new StringEntity(userObject.toString(), "UTF-8");
		    } catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		   
		    MyHttpRestClient.postWithEntity(Forget_PWD.this,"api/account/find_password",  stringEntity, new JsonHttpResponseHandler() {
		    	@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (proDialog != null) {
			    		proDialog.dismiss();
			    		proDialog = null;
			    	}
			    	
					// On an accepted reply the countdown is stopped before finish, so no tick
					// touches the button of a closing screen. Any other reply is shown as a wrong
					// verification code, and the form stays open.
					if(MyApplication.success(statusCode, response)){
						MsgToastUtil.MsgBox(Forget_PWD.this, getString(R.string.retrievepwdaccess));
						handler.removeCallbacks(runnable); 
						finish();
					}else{//失败
						MsgToastUtil.MsgBox(Forget_PWD.this, getString(R.string.inputverificodeerror));
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
					// Either failure overload shows the same retrieval-failure toast; the server's
					// error body is not inspected.
					if (proDialog != null) {
			    		proDialog.dismiss();
			    		proDialog = null;
			    	}
			    	
					MsgToastUtil.MsgBox(Forget_PWD.this, getString(R.string.retrievepwdfailure));
			    }
		    	
		    	@Override 
		        public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
		    		if (proDialog != null) {
			    		proDialog.dismiss();
			    		proDialog = null;
			    	}
			    	
			    	MsgToastUtil.MsgBox(Forget_PWD.this, getString(R.string.retrievepwdfailure));
		        }
			});
	  	}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back simply closes the screen; the pending countdown is removed in onDestroy.
            finish();
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }
	
	/**
	 * Umeng analytics session call, paired with onPause below.
	 */
	public void onResume() {
   	 	super.onResume();
   	 	MobclickAgent.onResume(this);
   	}

   public void onPause() {
 	 	super.onPause();
 	 	MobclickAgent.onPause(this);
   }

   /**
    * Removing the callback here keeps the countdown from re-posting itself after the activity is
    * gone.
    */
   public void onDestroy() {
 	 	super.onDestroy();
 	 	// 停止读秒
 	 	handler.removeCallbacks(runnable);
   }
}
