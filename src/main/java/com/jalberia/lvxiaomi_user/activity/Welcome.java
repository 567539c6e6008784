/*
 * onCreate posts one delayed task on a Handler created with the activity. When the task fires,
 * goNext picks the next screen from the stored token, passes on this launch's extras, starts that
 * screen and finishes the splash.
 */
package com.jalberia.lvxiaomi_user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.model.AccessTokenModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * 启动页：短暂显示后，保存的token仍有效时进入主界面，否则进入登录界面。收到的extras（如showNotice）原样传递。
 */
public class Welcome extends Activity {

	// 启动页显示时长（毫秒）
	private static final int SPLASH_MILLIS = 1500;

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_welcome);
		loadData();
	}

	private void loadData() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				goNext();
			}
		}, SPLASH_MILLIS);
	}

	private void goNext() {
		// Example: createdAt 1,000,000 ms with expires_in 3600 expires at 4,600,000 ms. A later
		// clock reading, or an empty token, sends the user to login.
		AccessTokenModel token = MyApplication.getInstance().getAccessToken();
		// expires_in 为秒，createdAt 为毫秒
		boolean valid = !token.getToken().equals("")
				&& token.getCreatedAt() + token.getExpires_in() * 1000 > System.currentTimeMillis();
		Intent intent = new Intent(Welcome.this, valid ? MainActivity.class : Login.class);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
		// Finishing removes the splash from the back stack, so Back from the next screen does not
		// return here.
		Welcome.this.finish();
	}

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
