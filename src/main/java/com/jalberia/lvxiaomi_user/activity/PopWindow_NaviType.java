/*
 * Shows a bottom popup menu offering three navigation modes and reports the chosen one to the
 * Handler passed in by the owning Activity. The constructor inflates popview_navitype and wires
 * every button to onClick. Each mode button posts a Message whose data Bundle carries the mode
 * string under "naviType", and every click, cancel included, then closes the popup. A touch
 * listener on the content view also closes it when a release lands above the layout_navi panel.
 */
package com.jalberia.lvxiaomi_user.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.jalberia.lvxiaomi_user.R;

public class PopWindow_NaviType extends PopupWindow implements OnClickListener {
	private Button btn_transit;
	private Button btn_driving;
	private Button btn_walking;
	private Button btn_cancel;
	private View mMenuView;
	/**
	 * Receives the mode messages; onClick calls it without a null check, so the constructor must
	 * be given a non-null Handler.
	 */
	private Handler mHandler;
	
	public PopWindow_NaviType(Activity context, Handler handler) {
		super(context);
		mHandler = handler;
		initValues(context);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
	private void initValues(Activity context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popview_navitype, null);
		
		btn_transit = (Button) mMenuView.findViewById(R.id.btn_transit);
		btn_driving = (Button) mMenuView.findViewById(R.id.btn_driving);
		btn_walking = (Button) mMenuView.findViewById(R.id.btn_walking);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		
		btn_transit.setOnClickListener(this);
		btn_driving.setOnClickListener(this);
		btn_walking.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		
		this.setContentView(mMenuView);
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.mystyle);
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		this.setBackgroundDrawable(dw);

		// Dismiss when the touch is released above the menu area
		mMenuView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Both getTop() and event.getY() are measured from mMenuView's top edge. With the
				// panel starting at 300 px, a release at y = 120 dismisses while one at y = 350
				// does not. Returning true consumes every touch on the content view.
				int height = mMenuView.findViewById(R.id.layout_navi).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// All three mode buttons use the same what value 4372, so the receiver tells them apart
		// only by the "naviType" string; btn_cancel reaches default and sends nothing.
		switch (v.getId()) {
		case R.id.btn_transit:
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("naviType", "transit");
			msg.setData(data);
			msg.what = 4372;
			mHandler.sendMessage(msg);
			break;
		case R.id.btn_driving:
			msg = new Message();
			data = new Bundle();
			data.putString("naviType", "driving");
			msg.setData(data);
			msg.what = 4372;
			mHandler.sendMessage(msg);
			break;
		case R.id.btn_walking:
			msg = new Message();
			data = new Bundle();
			data.putString("naviType", "walking");
			msg.setData(data);
			msg.what = 4372;
			mHandler.sendMessage(msg);
			break;
		default:
			break;
		}
		dismiss();
	}
}
