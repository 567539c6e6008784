/*
 * Full-screen activity used as a confirm dialog: it shows the text passed in the "valueString"
 * extra and reports the user's choice only through the result code. OK finishes with RESULT_OK,
 * while Cancel and the back key finish with RESULT_CANCELED. No data intent is ever set, so a
 * caller started with startActivityForResult can branch on resultCode alone.
 */
package com.jalberia.lvxiaomi_user.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.R;
import com.umeng.analytics.MobclickAgent;

/**
 *  确定取消框
 */
public class Dialog_OkCancel extends Activity implements View.OnClickListener{
	
	private TextView lbl_tips;
	private Button btn_pop_cancel,btn_pop_ok;										//取消及确定按钮
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.view_dialog_okcancel);  
	    initView();
	    loadData();
  	}

	private void initView(){
		btn_pop_cancel=(Button) findViewById(R.id.btn_pop_cancel);
		btn_pop_ok=(Button) findViewById(R.id.btn_pop_ok);
		lbl_tips=(TextView)findViewById(R.id.lbl_tips);
		
    	btn_pop_cancel.setOnClickListener(this);
    	btn_pop_ok.setOnClickListener(this);
	}
	
	private void loadData(){
		Bundle bundle = getIntent().getExtras();
		// Without extras the label keeps whatever text the layout gives it.
		if(bundle!=null){
			lbl_tips.setText(bundle.getString("valueString"));
		}
	}
	
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_pop_cancel:
				setResult(RESULT_CANCELED);
				this.finish();
				break;
			case R.id.btn_pop_ok:
				//点击确定按钮后，销毁当前的Activity，实现Dialog的dismiss
				setResult(RESULT_OK);
				this.finish();
				break;
		}
	}
	//按返回键销毁当前的Activity，实现Dialog的dismiss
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
    
    
    /**
     * MobclickAgent.onResume and onPause are paired with the activity lifecycle so Umeng analytics
     * can time each visit to this screen.
     */
    public void onResume() {
   	 	super.onResume();                 	
   	 	MobclickAgent.onResume(this);
   	}

    public void onPause() {
  	 		super.onPause();
  	 		MobclickAgent.onPause(this);
  	}
	 
}
