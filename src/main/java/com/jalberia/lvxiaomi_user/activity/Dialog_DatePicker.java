/*
 * Full-screen activity used as a date dialog. onCreate binds the views, shows an optional tip
 * passed in the "valueString" extra and starts the picker on the current date. OK turns the picked
 * day into midnight of that day and refuses it when DateTimeUtil.dateDiff in days against now is
 * positive. Otherwise it returns the day to the caller as milliseconds in the "theDate" extra with
 * RESULT_OK. Cancel and the back key both finish with RESULT_CANCELED.
 */
package com.jalberia.lvxiaomi_user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.R;
import com.umeng.analytics.MobclickAgent;

import me.dawson.kisstools.utils.DateTimeUtil;
import me.dawson.kisstools.utils.MsgToastUtil;

// 选择日期时间
public class Dialog_DatePicker extends Activity implements View.OnClickListener,DatePicker.OnDateChangedListener{
	
	private Button btn_pop_cancel,btn_pop_ok;										//取消及确定按钮
	private DatePicker datepicker;
	private TextView lbl_tips;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.view_dialog_datepicker);  
	    initView();
	    loadData();
  	}
	
	private void initView(){
		btn_pop_cancel=(Button) findViewById(R.id.btn_pop_cancel);
		btn_pop_ok=(Button) findViewById(R.id.btn_pop_ok);
		datepicker=(DatePicker)findViewById(R.id.datepicker);
		lbl_tips=(TextView)findViewById(R.id.lbl_tips);
		
    	btn_pop_cancel.setOnClickListener(this);
    	btn_pop_ok.setOnClickListener(this);
	}
	private void loadData(){
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			lbl_tips.setText(bundle.getString("valueString"));
		}
		
		// DatePicker counts months from 0, so one is taken off the utility's month. The activity
		// itself is registered as the date-change listener.
		datepicker.init(DateTimeUtil.getYear(), DateTimeUtil.getMonth()-1, DateTimeUtil.getCurrentMonthDay(), this);
	}
	
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_pop_cancel:
				setResult(RESULT_CANCELED);
				this.finish();
				break;
			case R.id.btn_pop_ok:
				
				// getMonth() is 0-based, hence the +1: a picker month index of 4 is written as 5.
				// Month and day are not zero-padded, so DateTimeUtil.getDate receives the string
				// in that unpadded form.
				String theDate=datepicker.getYear()+"-"+(datepicker.getMonth()+1)+"-"+datepicker.getDayOfMonth();
				theDate+=" 00:00:00";
				// A positive difference keeps the dialog open with a toast and returns nothing to
				// the caller.
				if(DateTimeUtil.dateDiff("d", DateTimeUtil.getDate(theDate), DateTimeUtil.getNowDateTime())>0){
					MsgToastUtil.MsgBox(this, getString(R.string.selectstartdate));
					return;
				}
				
				Intent intent=new Intent();
				Bundle bundle = new Bundle();  
				bundle.putLong("theDate", DateTimeUtil.getMillis(theDate));
				intent.putExtras(bundle);
				
				setResult(RESULT_OK,intent);
				this.finish();
				break;
		}
	}
	
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		
	}
	
    //按返回键时销毁Activity 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	setResult(RESULT_CANCELED);
        	this.finish();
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
