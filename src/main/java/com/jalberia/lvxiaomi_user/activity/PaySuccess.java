/*
 * Offers to start the itinerary whose id arrives in the extras, or to go back. The my-itinerary
 * button opens a date picker, after a confirmation dialog when a route is already active. The
 * picked date activates the route through MyApplication.doActivateRoute. On success,
 * MainActivity's handler gets message 4373, the notice list opens and this screen returns
 * RESULT_OK; the back key and both other buttons return RESULT_CANCELED.
 */
package com.jalberia.lvxiaomi_user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.umeng.analytics.MobclickAgent;

import me.dawson.kisstools.utils.JSONUtil;

import org.json.JSONObject;

public class PaySuccess extends Activity implements View.OnClickListener {
	private ImageButton btn_bar_left;
	private TextView title;
	private Button btn_myitinerary, btn_gotoroutel;
	/**
	 * Stays 0 when no extras arrive or the id key is absent.
	 */
	private int id;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_pay_access);
		initView();
		loadData();
	}

	private void initView() {
		btn_bar_left = (ImageButton) findViewById(R.id.btn_bar_left);
		title = (TextView) findViewById(R.id.title);
		btn_myitinerary = (Button) findViewById(R.id.btn_myitinerary);
		btn_gotoroutel = (Button) findViewById(R.id.btn_gotoroutel);
		
		btn_bar_left.setOnClickListener(this);
		btn_myitinerary.setOnClickListener(this);
		btn_gotoroutel.setOnClickListener(this);
	}
	
	private void loadData() {
		btn_bar_left.setImageResource(R.drawable.icon_back);
		title.setText(getString(R.string.tradeinfo));
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			id = extras.getInt("id");// 行程ID
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bar_left:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_myitinerary:
			// Disabled while the dialog chain runs so a second tap cannot start another; any
			// non-OK result and the end of request 1 enable it again.
			btn_myitinerary.setEnabled(false);
			JSONObject jsonobj = MyApplication
					.readJSONFileReturnJSONObject("myActivateRoute.json");
			// With a route already active, the user first confirms in Dialog_OkCancel (request 2);
			// otherwise the date picker opens at once (request 1).
			if (jsonobj != null && JSONUtil.getBoolean(jsonobj, "activated")) {
				Bundle bundle = new Bundle();
				bundle.putString("valueString",
						getString(R.string.stopandstart));
				bundle.putInt("valueType", 0);
				Intent intent = new Intent(this, Dialog_OkCancel.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 2);
			} else {
				Intent intent = new Intent(this, Dialog_DatePicker.class);
				Bundle ext = new Bundle();
				ext.putString("valueString", getString(R.string.selectdate));
				intent.putExtras(ext);
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.btn_gotoroutel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are split by code first: any non-OK result only re-enables the button, whichever
		// dialog sent it.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case 1:
				Bundle extras = data.getExtras();
				if (extras != null) {
					// The date comes back as a long under theDate; if activation returns false the
					// screen stays open and only the button is re-enabled.
					Long theDatetime = extras.getLong("theDate");
					if (MyApplication.getInstance().doActivateRoute(id,
							theDatetime)) {
						Message msg = new Message();
						msg.what = 4373;
						MainActivity.instance.handler.sendMessage(msg);
						Intent intent = new Intent(this, MyNoticelist.class);
						startActivity(intent);
						setResult(RESULT_OK);
						finish();
					}
				}
				btn_myitinerary.setEnabled(true);
				break;
			// Confirmation given, so the date picker opens next and the button stays disabled
			// until it returns.
			case 2:
				Intent intent = new Intent(this, Dialog_DatePicker.class);
				Bundle ext = new Bundle();
				ext.putString("valueString", getString(R.string.selectdate));
				intent.putExtras(ext);
				startActivityForResult(intent, 1);
				break;

			default:
				break;
			}
			break;
		default:
			btn_myitinerary.setEnabled(true);
			break;
		}
	}

	/**
	 * Back returns RESULT_CANCELED like the left and go-to-route buttons, so only a successful
	 * activation reports RESULT_OK.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_CANCELED);
			finish();
			return true;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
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
