/*
 * Lets the signed-in user change their password in two network steps. The right bar button runs
 * local checks, then confirms the old password by requesting a password-grant token for the
 * current user's login. Only if that succeeds does doModifyPWD post the new password. One progress
 * dialog, held in proDialog, stays open across both requests. Whichever callback ends the chain
 * closes it and sets it to null, so the next attempt creates a fresh one.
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
import com.loopj.android.http.RequestParams;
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

/**
 * 修改密码
 */
public class Modify_PWD extends Activity implements View.OnClickListener {
	private ImageButton btn_bar_left, btn_bar_right;
	private TextView title;
	private EditText txt_oldpwd, txt_newpwd, txt_repwd;
	/**
	 * Shared by both request chains; null means no dialog is showing, and every closing path sets
	 * it back to null.
	 */
	private ProgressDialog proDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_modify_pwd);
		initView();
		loadData();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		btn_bar_left = (ImageButton) findViewById(R.id.btn_bar_left);
		btn_bar_right = (ImageButton) findViewById(R.id.btn_bar_right);

		txt_oldpwd = (EditText) findViewById(R.id.txt_oldpwd);
		txt_newpwd = (EditText) findViewById(R.id.txt_newpwd);
		txt_repwd = (EditText) findViewById(R.id.txt_repwd);

		btn_bar_left.setOnClickListener(this);
		btn_bar_right.setOnClickListener(this);
	}

	private void loadData() {
		title.setText(getString(R.string.modifypwd));
		btn_bar_left.setImageResource(R.drawable.icon_back);
		btn_bar_right.setImageResource(R.drawable.icon_save);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bar_left:
			finish();
			break;
		// The right bar button, given the save icon in loadData, starts the change; the left one
		// leaves without saving.
		case R.id.btn_bar_right:
			doCheckPWD();
			break;

		default:
			break;
		}
	}

	/**
	 * Checks run in order and stop at the first failure, each with its own toast: network, old
	 * password present, new password present, new equal to repeated. Example: new "abc" with
	 * repeat "abd" fails only the last check, while an empty new password never reaches the
	 * comparison.
	 */
	private void doCheckPWD() {
		if (!NetworkHelper.checkNetWorkStatus()) {
			MsgToastUtil.MsgBox(this, getString(R.string.nonetworkconnection));
			return;
		}
		if (txt_oldpwd.getText().toString().equals("")) {
			MsgToastUtil.MsgBox(this, getString(R.string.inputoldpwd));
			return;
		}
		if (txt_newpwd.getText().toString().equals("")) {
			MsgToastUtil.MsgBox(this, getString(R.string.inputnewpwd));
			return;
		}
		if (!txt_newpwd.getText().toString()
				.equals(txt_repwd.getText().toString())) {
			MsgToastUtil
					.MsgBox(this, getString(R.string.twopwdnoconsistent));
			return;
		}
		// ///////////////////////////交验原密码////////////////////////////////////
		RequestParams rpt = new RequestParams();
		// The old password is checked by asking the token endpoint for a password-grant token for
		// the current login, and it is sent trimmed.
		rpt.put("username", MyApplication.getInstance().getCurrentUser().getLogin());
		rpt.put("password", txt_oldpwd.getText().toString().trim());
		rpt.put("grant_type", "password");
		rpt.put("scope", "read write");
		rpt.put("client_secret", "YOUR_CLIENT_SECRET");
		rpt.put("client_id", "YOUR_CLIENT_ID");
		// 显示等待提示条
		if (proDialog == null) {
			// Created only when none is showing, so a repeated tap while a request runs does not
			// open a second dialog.
			proDialog = MessageHelper.showProgress(this, null,
					getString(R.string.loading), false, true, R.drawable.loading);
		}
		MyHttpRestClient.postWithBasicHeader("oauth/token", rpt,
				new JsonHttpResponseHandler() {

					// The library calls this overload when the failure body is not JSON and the
					// next one when it is; both close the dialog and report a wrong old password.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// 如果progressDialog不为空就关闭
						if (proDialog != null) {
							proDialog.dismiss();
							proDialog = null;
						}
						MsgToastUtil.MsgBox(Modify_PWD.this,
								getString(R.string.oldpwdfailure));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable,
							org.json.JSONObject errorResponse) {
						// 如果progressDialog不为空就关闭
						if (proDialog != null) {
							proDialog.dismiss();
							proDialog = null;
						}
						MsgToastUtil.MsgBox(Modify_PWD.this,
								getString(R.string.oldpwdfailure));
					}

					// A 2xx reply must still pass MyApplication.success; only then does the chain
					// continue, leaving the dialog open for doModifyPWD's callbacks to close.
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							org.json.JSONObject response) {
						if (MyApplication.success(statusCode, response)) {
							doModifyPWD();
						} else {
							if (proDialog != null) {
								proDialog.dismiss();
								proDialog = null;
							}
							MsgToastUtil.MsgBox(Modify_PWD.this,
									getString(R.string.oldpwdfailure));
						}
					}

				});
	}

	/**
	 * Second step, reached only from the token check's success path: the new password is set on
	 * the user object from getCurrentUser, serialized with toEntity and posted to the
	 * change-password path.
	 */
	private void doModifyPWD() {
		UserModel theUser = new UserModel();
		theUser = MyApplication.getInstance().getCurrentUser();
		theUser.setPassword(txt_newpwd.getText().toString());
		StringEntity thePostEntity = theUser.toEntity();
		String urlString = "api/account/change_password";
		MyHttpRestClient.postWithEntityHeader(this, urlString, thePostEntity,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// 关闭对话框
						if (proDialog != null) {
							proDialog.dismiss();
							proDialog = null;
						}
						MsgToastUtil.MsgBox(Modify_PWD.this,
								getString(R.string.modifypwdsuccess));
						finish();
					}

					// Failures pass the status code, and in the JSON overload also the error body,
					// to MyApplication.showMsgInfo together with the generic failure text.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// 关闭对话框
						if (proDialog != null) {
							proDialog.dismiss();
							proDialog = null;
						}
						MyApplication.showMsgInfo(statusCode,
								getString(R.string.modifypwdfailure));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable,
							org.json.JSONObject errorResponse) {
						// 关闭对话框
						if (proDialog != null) {
							proDialog.dismiss();
							proDialog = null;
						}
						MyApplication.showMsgInfo(statusCode, errorResponse,
								getString(R.string.modifypwdfailure));
					}

				});
	}

	/**
	 * Back simply finishes, the same as the left bar button, and nothing is sent.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * MobclickAgent.onResume and onPause are called in pairs so analytics can time each visit to
	 * this screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
