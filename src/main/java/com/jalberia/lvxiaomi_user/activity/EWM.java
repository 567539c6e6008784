/*
 * Screen that renders a QR code for the static url string and lets the user save it as a PNG.
 * loadData builds the bitmap once for display, and the right title-bar button toggles a
 * save/cancel panel (layout_select). Choosing save hides the panel, then regenerates the bitmap
 * and writes it to the application's local image folder. The back key closes an open panel first
 * and only finishes the screen when the panel is already hidden, while the left bar button
 * finishes at once.
 */
package com.jalberia.lvxiaomi_user.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.umeng.analytics.MobclickAgent;

import me.dawson.kisstools.utils.BitmapUtil;
import me.dawson.kisstools.utils.FileUtil;
import me.dawson.kisstools.utils.MsgToastUtil;

/**
 * 我的二维码
 */
public class EWM extends Activity implements View.OnClickListener{
	private TextView title;
	private ImageButton btn_bar_left,btn_bar_right;
	private LinearLayout layout_select; 
	private Button btn_save,btn_cancel;
	private ImageView img_ewm;
	/**
	 * Static, so every instance encodes and saves the same text.
	 */
	private static String url="这是示例";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.view_ewm);  
	    initView();
	    loadData();
  	}
	
	private void initView(){
		title=(TextView)findViewById(R.id.title);
		btn_bar_left=(ImageButton)findViewById(R.id.btn_bar_left);
		btn_bar_right=(ImageButton)findViewById(R.id.btn_bar_right);
		img_ewm=(ImageView)findViewById(R.id.img_ewm);
		layout_select=(LinearLayout)findViewById(R.id.layout_select);
		btn_save=(Button)findViewById(R.id.btn_save);
		btn_cancel=(Button)findViewById(R.id.btn_cancel);
		btn_bar_left.setOnClickListener(this);
		btn_bar_right.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}
	
	private void loadData(){
		title.setText(getString(R.string.ewm));
		btn_bar_left.setImageResource(R.drawable.icon_back);
		btn_bar_right.setImageResource(R.drawable.icon_save);
		
		Bitmap bitmap = BitmapUtil.createQRImage(url);
		img_ewm.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_cancel:
				layout_select.setVisibility(View.GONE);
				break;
			case R.id.btn_bar_left:
				finish();
				break;
			case R.id.btn_bar_right:
				// Toggle: a second tap on the save icon hides the panel again.
				if(layout_select.getVisibility()==View.VISIBLE){
					layout_select.setVisibility(View.GONE);
				}else{
					layout_select.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.btn_save:
				layout_select.setVisibility(View.GONE);
				doSaveEWM();
				break;
		}
	}
	
	private void doSaveEWM(){
		//保存到本地
		String path=MyApplication.getInstance().getTheLocalImagePath()+"myewm.png";
		// The file name is fixed, so any earlier save is deleted first and each save replaces the
		// last QR image.
		if(FileUtil.exists(path))
			FileUtil.delete(path);
		
		Bitmap bitmap = BitmapUtil.createQRImage(url);
		// Quality 100 is passed to saveBitmap, and its boolean result picks the success or failure
		// toast.
		if(BitmapUtil.saveBitmap(bitmap, path, 100))
			MsgToastUtil.MsgBox(this, getString(R.string.savesuccess));
		else
			MsgToastUtil.MsgBox(this, getString(R.string.savefailure));
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	if(layout_select.getVisibility()==View.VISIBLE){
	    		layout_select.setVisibility(View.GONE);
	    	}else{
	    		this.finish();
	    	}
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
	}
	public void onResume() {
   	 	super.onResume();
   	 	MobclickAgent.onResume(this);
   	}

   public void onPause() {
 	 	super.onPause();
 	 	MobclickAgent.onPause(this);
   }
}
