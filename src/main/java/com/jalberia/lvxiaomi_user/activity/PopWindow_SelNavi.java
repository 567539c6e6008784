/*
 * Shows a bottom popup that lets the user pick between two navigation choices and passes the pick
 * to the owning Activity's Handler. Setup mirrors PopWindow_NaviType: popview_navi is inflated,
 * its buttons call onClick, and a release above the layout_navi panel dismisses it. Each choice
 * posts a Message with what 4371 and an int under "navi", 1 or 2 depending on which choice button
 * was tapped. Every click then closes the popup.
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

public class PopWindow_SelNavi extends PopupWindow implements OnClickListener {
	private Button btn_baidu;
	private Button btn_gaode;
	private Button btn_cancel;
	private View mMenuView;
	/**
	 * Target of the choice messages; it is dereferenced in onClick without a null check.
	 */
	private Handler mHandler;
	
	public PopWindow_SelNavi(Activity context, Handler handler) {
		super(context);
		mHandler = handler;
		initValues(context);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
	private void initValues(Activity context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popview_navi, null);
		
		btn_baidu = (Button) mMenuView.findViewById(R.id.btn_baidu);
		btn_gaode = (Button) mMenuView.findViewById(R.id.btn_gaode);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		
		btn_baidu.setOnClickListener(this);
		btn_gaode.setOnClickListener(this);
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
				// Release y and the panel's top are both relative to mMenuView, so a release
				// exactly at the top edge (y equal to the top) keeps the popup open.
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
		// The index stays 0 only on the cancel path, where no message is sent, so the receiver
		// only ever sees 1 or 2.
		int index = 0;
		switch (v.getId()) {
		case R.id.btn_baidu:
			index = 1;
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("navi", index);
			msg.setData(data);
			msg.what = 4371;
			mHandler.sendMessage(msg);
			break;
		case R.id.btn_gaode:
			index = 2;
			msg = new Message();
			data = new Bundle();
			data.putInt("navi", index);
			msg.setData(data);
			msg.what = 4371;
			mHandler.sendMessage(msg);
			break;
		default:
			break;
		}
		dismiss();
	}
}
