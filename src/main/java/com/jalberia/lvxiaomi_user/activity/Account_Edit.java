/*
 * Edits one field of the signed-in user: real name, nickname or email, picked by the int extra
 * "type". It saves the field through a POST to api/account. loadData fills the label and text box
 * from the application's current user. The save button runs doSaveAccount, which checks the
 * network, builds the request body with the new value, and on success writes that value into the
 * application's user, stores it locally and finishes with RESULT_OK. Leaving by the bar button or
 * the device back key finishes with RESULT_CANCELED, so a caller can tell a save from a cancel.
 */
package com.jalberia.lvxiaomi_user.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.model.UserModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.jalberia.lvxiaomi_user.util.MyHttpRestClient;
import com.umeng.analytics.MobclickAgent;

import me.dawson.kisstools.utils.MessageHelper;
import me.dawson.kisstools.utils.MsgToastUtil;
import me.dawson.kisstools.utils.NetworkHelper;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class Account_Edit extends Activity implements View.OnClickListener {
	
	private TextView title, lbl_title;
	private ImageButton btn_bar_left, btn_bar_right;
	private EditText txt_value;
	
	// 类型，0:姓名，1:昵称，2:邮箱
	private int type;
	/**
	 * Created on the first save and set back to null by each response callback, so a tap while it
	 * is open does not stack a second dialog.
	 */
	private ProgressDialog proDialog; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_account_edit);
		
		initView();
		loadData();
	}
	
	private void initView(){
		title = (TextView) findViewById(R.id.title);
		btn_bar_left = (ImageButton) findViewById(R.id.btn_bar_left);
		btn_bar_right = (ImageButton) findViewById(R.id.btn_bar_right);
		
		lbl_title = (TextView) findViewById(R.id.lbl_title);
		txt_value = (EditText) findViewById(R.id.txt_value);
		
		btn_bar_left.setOnClickListener(this);
		btn_bar_right.setOnClickListener(this);
	}
	
	private void loadData(){
		// Bundle.getInt returns 0 when the key is missing, so extras without "type" open the
		// real-name editor.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			type = bundle.getInt("type");
			// 类型，0:姓名，1:昵称，2:邮箱
			switch (type) {
			case 0:
				title.setText(getString(R.string.accountedit));
				lbl_title.setText(getString(R.string.realname) + "：");
				txt_value.setText(MyApplication.getInstance().getCurrentUser().getRealName());
				break;
			case 1:
				title.setText(getString(R.string.accountedit));
				lbl_title.setText(getString(R.string.nickname) + "：");
				txt_value.setText(MyApplication.getInstance().getCurrentUser().getNickName());
				break;
			case 2:
				title.setText(getString(R.string.accountedit));
				lbl_title.setText(getString(R.string.email) + "：");
				txt_value.setText(MyApplication.getInstance().getCurrentUser().getEmail());
				break;
			}
		}
        
		// The bar icons are set whether or not any extras arrived.
		btn_bar_left.setImageResource(R.drawable.icon_back);
        btn_bar_right.setImageResource(R.drawable.icon_save);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bar_left:
			// A cancel result, so the caller does not redraw its labels.
			this.setResult(RESULT_CANCELED);
			this.finish();
			break;
		case R.id.btn_bar_right://保存
			doSaveAccount();
			break;
		}
	}
	
	private void doSaveAccount() {
		// Offline, the method returns before any field is touched or any dialog is shown.
		if (!NetworkHelper.checkNetWorkStatus()) {
            MsgToastUtil.MsgBox(Account_Edit.this, getString(R.string.nonetworkconnection));
            return;
        }
		
		UserModel user = new UserModel();
		user = MyApplication.getInstance().getCurrentUser();
		// Indexed in the same order as type: 0 real name, 1 nickname, 2 email.
		String[] before = { user.getRealName(), user.getNickName(), user.getEmail() };
		switch (type) {
		// 类型，0:姓名，1:昵称，2:邮箱
		case 0:
			// Only the real name must be non-empty, and the check is exact. For example, " "
			// passes, and an empty nickname or email is sent as it is.
			if(txt_value.getText().toString().equals("")){
				MsgToastUtil.MsgBox(Account_Edit.this, getString(R.string.nameempty));
				return;
			}
			user.setRealName(txt_value.getText().toString());
			break;
		case 1:
			user.setNickName(txt_value.getText().toString());
			break;
		case 2:
			user.setEmail(txt_value.getText().toString());
			break;
		}
		
	    if (proDialog == null) {
	    	proDialog = MessageHelper.showProgress(Account_Edit.this, null, getString(R.string.loading), false, true, R.drawable.loading);
	    }
        
		// The changed field is set on the user from getCurrentUser only while this body is built, so the
		// request also carries every other field as it stands. The old values go back at once; the
		// application's user takes the new one in onSuccess, after the server accepts it.
		StringEntity bodyEntity = user.toEntity();
		user.setRealName(before[0]);
		user.setNickName(before[1]);
		user.setEmail(before[2]);
		MyHttpRestClient.postWithEntityHeader(Account_Edit.this, "api/account", bodyEntity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Each callback dismisses and clears the dialog, so proDialog is null again
                // between requests.
                if (proDialog != null) {
                	proDialog.dismiss();
                	proDialog = null;
                }
                
                // Sets the accepted value on the application's user, then persists it locally
                // before closing.
                switch (type) {
        		// 类型，0:姓名，1:昵称，2:邮箱
        		case 0:
        			// The value is read from the text box again here, when the response arrives.
        			MyApplication.getInstance().getCurrentUser().setRealName(txt_value.getText().toString());
        			break;
        		case 1:
        			MyApplication.getInstance().getCurrentUser().setNickName(txt_value.getText().toString());
        			break;
        		case 2:
        			MyApplication.getInstance().getCurrentUser().setEmail(txt_value.getText().toString());
        			break;
        		}
                
                //在本地保存用户信息
                MyApplication.getInstance().getCurrentUser().writeInfoIntoLocal(Account_Edit.this);
                MsgToastUtil.MsgBox(Account_Edit.this, getString(R.string.saveaccountsuccess));
                Account_Edit.this.setResult(RESULT_OK);
      		  	Account_Edit.this.finish();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (proDialog != null) {
                	proDialog.dismiss();
                	proDialog = null;
                }
                // The activity stays open with the typed text, and the application's user keeps
                // its old values, so the user can tap save again.
                MyApplication.showMsgInfo(statusCode, getString(R.string.saveaccountfailure));
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (proDialog != null) {
                	proDialog.dismiss();
                	proDialog = null;
                }
                MyApplication.showMsgInfo(statusCode, errorResponse, getString(R.string.saveaccountfailure));
            }
        });
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The device back key is consumed and ends with the same cancel result as the bar's back
		// button. Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(RESULT_CANCELED);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session call, paired with the one in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
