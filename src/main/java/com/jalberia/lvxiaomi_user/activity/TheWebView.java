/*
 * Shows a web page in a WebView under a title bar, both taken from the "webUrl" and "title" intent
 * extras; with no extras nothing is loaded. The back key and the left bar button both close the
 * screen instead of stepping back through page history.
 */
package com.jalberia.lvxiaomi_user.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Web视图
 */
public class TheWebView extends Activity implements View.OnClickListener {
	private ImageButton btn_bar_left;
	private TextView title;

	private WebView web_content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_web);
		initView();
		loadData();
	}
	/*
	 * 初始化界面数据
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		title = (TextView) findViewById(R.id.title);
		btn_bar_left = (ImageButton) findViewById(R.id.btn_bar_left);
		web_content = (WebView) this.findViewById(R.id.web_content);
		
		WebSettings web_Settings = web_content.getSettings();
		// Standard cache mode, UTF-8 as the fallback text encoding, and JavaScript enabled for the
		// loaded page.
		web_Settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		web_Settings.setDefaultTextEncodingName("utf-8");
		web_Settings.setJavaScriptEnabled(true);
		
		btn_bar_left.setOnClickListener(this);
	}
	/*
	 * 加载数据
	 */
	private void loadData() {
		// The left bar button shows the back icon and closes the screen on click.
		btn_bar_left.setImageResource(R.drawable.icon_back);
		
		Bundle localBundle = this.getIntent().getExtras();
		if (localBundle != null) {
			// getString yields null for a missing key; the title and URL are used exactly as
			// passed.
			String webUrl = localBundle.getString("webUrl");
			String titleString = localBundle.getString("title");
			title.setText(titleString);
			web_content.loadUrl(webUrl);
		}
	}
	/*
	 * 事件处理
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bar_left:
			finish();
			break;
		}
	}
	/*
	 * 点击返回
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity even when the WebView has page history, and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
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
