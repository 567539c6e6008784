/*
 * Shows the signed-in user's account (login, real name, nickname, email and picture) and routes
 * edits to other screens. The name, nickname and email rows open Account_Edit with type 0, 1 or 2
 * under request code 3, and a RESULT_OK reply redraws the labels from the application's user.
 * Changing the picture runs as a chain: camera (code 1) or gallery (code 2), then a square crop
 * (code 4). The cropped bitmap is written to a local PNG, an upload token is fetched from
 * api/uploader/token, the bytes go to Qiniu, and the returned key is posted to api/account. The
 * fields filePath and proDialog carry state along that chain.
 */
package com.jalberia.lvxiaomi_user.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.model.UserModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.jalberia.lvxiaomi_user.util.MyHttpRestClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.Recorder;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.Zone;
import com.qiniu.android.storage.persistent.FileRecorder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

import me.dawson.kisstools.utils.BitmapUtil;
import me.dawson.kisstools.utils.FileUtil;
import me.dawson.kisstools.utils.JSONUtil;
import me.dawson.kisstools.utils.MessageHelper;
import me.dawson.kisstools.utils.MsgToastUtil;
import me.dawson.kisstools.utils.NetworkHelper;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class Account_Show extends Activity implements View.OnClickListener {
	
	private TextView title;
	private TextView lbl_login, lbl_realname, lbl_nickname, lbl_email;
	private ImageButton btn_bar_left;
	/**
	 * layout_select is the panel holding the camera, gallery and cancel buttons. The picture row
	 * toggles it, each of those buttons hides it, and the back key closes it before closing the
	 * screen.
	 */
	private LinearLayout layout_select, layout_setimg, layout_realname, layout_nickname, layout_email, layout_modifypwd, layout_ewm;
    private Button btn_camera, btn_sdcard, btn_cancel;
    private ImageView img_user;
    
    /**
     * File name under the application's local image path. The camera writes to it and request code
     * 1 reads from it. It is deleted before each capture and again once a cropped bitmap arrives.
     */
    private static String userHeadTemp = "userHeadTemp.jpg";
    /**
     * Path of the cropped PNG, handed from setPicToView to doUptoQiNiu. It is reset to empty on
     * load, and the file is removed after the account save succeeds.
     */
    private String filePath;
    
    /**
     * Shown at the token request and kept open through upload and save. The ending callbacks
     * dismiss it and set it to null.
     */
    private ProgressDialog proDialog; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_account_show);
		
		initView();
		loadData();
	}
	
	private void initView(){
		title = (TextView) findViewById(R.id.title);
		btn_bar_left = (ImageButton) findViewById(R.id.btn_bar_left);
		img_user = (ImageView) findViewById(R.id.img_user);
		
		lbl_login = (TextView) findViewById(R.id.lbl_login);
		lbl_realname = (TextView) findViewById(R.id.lbl_realname);
		lbl_nickname = (TextView) findViewById(R.id.lbl_nickname);
		lbl_email = (TextView) findViewById(R.id.lbl_email);
		
		btn_camera = (Button) findViewById(R.id.btn_camera);
        btn_sdcard = (Button) findViewById(R.id.btn_sdcard);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        layout_select = (LinearLayout) findViewById(R.id.layout_select);
        
		layout_setimg = (LinearLayout) findViewById(R.id.layout_setimg);
		layout_realname = (LinearLayout) findViewById(R.id.layout_realname);
		layout_nickname = (LinearLayout) findViewById(R.id.layout_nickname);
		layout_email = (LinearLayout) findViewById(R.id.layout_email);
		layout_ewm = (LinearLayout) findViewById(R.id.layout_ewm);
		layout_modifypwd = (LinearLayout) findViewById(R.id.layout_modifypwd);
		
		btn_bar_left.setOnClickListener(this);
		layout_setimg.setOnClickListener(this);
		layout_realname.setOnClickListener(this);
		layout_nickname.setOnClickListener(this);
		layout_email.setOnClickListener(this);
		layout_ewm.setOnClickListener(this);
		layout_modifypwd.setOnClickListener(this);
		btn_camera.setOnClickListener(this);
        btn_sdcard.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
	}
	
	private void loadData(){
		filePath = "";
		
		title.setText(getString(R.string.accountedit));
		btn_bar_left.setImageResource(R.drawable.icon_back);
        
		// The picture is loaded only when its URL is non-empty. Otherwise the view keeps whatever
		// the layout gives it.
		if (!MyApplication.getInstance().getCurrentUser().getUserPicture().equals("")) {
			ImageLoader.getInstance().displayImage(MyApplication.getInstance().getCurrentUser().getUserPicture() + "?imageView2/1/w/50/h/50", img_user, MyApplication.getInstance().getOptionsRecomHead());
		}
		
		lbl_login.setText(MyApplication.getInstance().getCurrentUser().getLogin());
		lbl_realname.setText(MyApplication.getInstance().getCurrentUser().getRealName());
		lbl_nickname.setText(MyApplication.getInstance().getCurrentUser().getNickName());
		lbl_email.setText(MyApplication.getInstance().getCurrentUser().getEmail());
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		Bundle bundle;
		
		switch (v.getId()) {
		case R.id.btn_cancel:
			layout_select.setVisibility(View.GONE);
			break;
		case R.id.btn_bar_left:
			this.finish();
			break;
		case R.id.layout_setimg:
			// A second tap on the picture row hides the panel the first tap opened.
			if (layout_select.getVisibility() == View.VISIBLE) {
				layout_select.setVisibility(View.GONE);
			} else {
				layout_select.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.layout_realname:
			// All three rows start Account_Edit under request code 3, with a type that matches
			// that editor's switch, so one branch in onActivityResult redraws every label.
			intent = new Intent(this, Account_Edit.class);
			bundle = new Bundle();
			bundle.putInt("type", 0);
			intent.putExtras(bundle);
			startActivityForResult(intent, 3);
			break;
		case R.id.layout_nickname:
			intent = new Intent(this, Account_Edit.class);
			bundle = new Bundle();
			bundle.putInt("type", 1);
			intent.putExtras(bundle);
			startActivityForResult(intent, 3);
			break;
		case R.id.layout_email:
			intent = new Intent(this, Account_Edit.class);
			bundle = new Bundle();
			bundle.putInt("type", 2);
			intent.putExtras(bundle);
			startActivityForResult(intent, 3);
			break;
		case R.id.layout_ewm:
			intent = new Intent(this, EWM.class);
			startActivity(intent);
			break;
		case R.id.layout_modifypwd:
			intent = new Intent(this, Modify_PWD.class);
			startActivity(intent);
			break;
		case R.id.btn_camera:
            layout_select.setVisibility(View.GONE);
            // Deleting any old temp file first means the file read under code 1 comes from this
            // capture. EXTRA_OUTPUT makes the camera write to that file rather than put the image
            // in the reply, so the result branch reads the path and not data.
            intent = new Intent("android.media.action.IMAGE_CAPTURE");
            String path = MyApplication.getInstance().getTheLocalImagePath() + userHeadTemp;
            if (FileUtil.exists(path)) FileUtil.delete(path);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(intent, 1);
            break;
        case R.id.btn_sdcard:
            layout_select.setVisibility(View.GONE);
            // Picks from the media store's images. The chosen URI comes back as data.getData()
            // under code 2.
            intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, 2); 
            break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result is ignored, so backing out of the camera, gallery, crop or editor
        // changes nothing here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1:
            	// Rebuilds the same path used when the capture started, because the camera's reply
            	// carries no image.
            	String path = MyApplication.getInstance().getTheLocalImagePath() + userHeadTemp;
                File temp = new File(path);
                startPhotoZoom(Uri.fromFile(temp));
                break;
            case 2:
                if (data != null) 
                    startPhotoZoom(data.getData());
                break;
            case 3:
            	// Account_Edit's success callback has already updated the application's user, so
            	// the labels just reread it.
            	lbl_realname.setText(MyApplication.getInstance().getCurrentUser().getRealName());
        		lbl_nickname.setText(MyApplication.getInstance().getCurrentUser().getNickName());
        		lbl_email.setText(MyApplication.getInstance().getCurrentUser().getEmail());
        		
        		//刷新“我的”页面
        		MainActivity.instance.showUserInfo();
        		break;
            case 4:
            	// The crop reply carries the bitmap in its extras. A null intent skips the save.
            	if (data != null) 
                    setPicToView(data); 
                break;
            	
            }
        }

    }

    //启动系统裁剪图片
	public void startPhotoZoom(Uri uri) {
        // Asks a crop activity for a 1:1 region scaled to 150 by 150 pixels. return-data puts the
        // bitmap in the reply's extras under "data", which setPicToView reads under code 4.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
        startActivityForResult(intent, 4);
    }

    //保存裁剪之后的图片数据
    private void setPicToView(Intent picdata) {
        // With no extras, nothing is saved and no upload starts.
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            String fileTemp = MyApplication.getInstance().getTheLocalImagePath() + userHeadTemp;
            // The camera's temp file is no longer needed once the crop has returned a bitmap.
            if (FileUtil.exists(fileTemp)) FileUtil.delete(fileTemp);
            filePath = MyApplication.getInstance().getTheLocalImagePath() + "userHead.png";
            if (FileUtil.exists(filePath)) FileUtil.delete(filePath);
            // Written at quality 100, replacing any earlier userHead.png. The chain goes on to the
            // token request only if the write reports success, so a failed write ends without a
            // message.
            if (BitmapUtil.saveBitmap(photo, filePath, 100)) {
	            // 获取Token
	        	getQiNiuToken();
            }
        }
    }
    
    private void getQiNiuToken() {
		// Offline, the chain stops here, and the PNG stays on disk until the next crop deletes it.
		if (!NetworkHelper.checkNetWorkStatus()) {
	        MsgToastUtil.MsgBox(Account_Show.this, getString(R.string.nonetworkconnection));
	        return;
	    }
		
        if (proDialog == null) {
	    	proDialog = MessageHelper.showProgress(Account_Show.this, null, getString(R.string.loading), false, true, R.drawable.loading);
	    }

		RequestParams params = new RequestParams();
		// The token is requested for mediaType image. On success, its uptoken field is passed to
		// the upload.
		params.put("mediaType", "image");
		MyHttpRestClient.get("api/uploader/token", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// 判断是否成功
				if (MyApplication.success(statusCode, response)) {
					if (response != null) {
						String toKen = JSONUtil.getString(response, "uptoken");
						// 向七牛传送图片，并且保存
						doUptoQiNiu(toKen);
					}
				} else {
					if (proDialog != null) {
		            	proDialog.dismiss();
		            	proDialog = null;
		            }
					MsgToastUtil.MsgBox(Account_Show.this, getString(R.string.saveaccountfailure));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (proDialog != null) {
	            	proDialog.dismiss();
	            	proDialog = null;
	            }
				MyApplication.showMsgInfo(statusCode, getString(R.string.saveaccountfailure));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (proDialog != null) {
	            	proDialog.dismiss();
	            	proDialog = null;
	            }
				MyApplication.showMsgInfo(statusCode, getString(R.string.saveaccountfailure));
			}
		});
	}
    
    // 向七牛传送图片，并且保存
 	private void doUptoQiNiu(String token) {
 		// Reads the PNG back from filePath as bytes. A null read stops the chain with the
 		// image-read message.
 		byte[] imgByte = FileUtil.getByteFromFile(filePath);
 		if (imgByte == null) {
 			if (proDialog != null) {
            	proDialog.dismiss();
            	proDialog = null;
            }
 			MsgToastUtil.MsgBox(Account_Show.this, getString(R.string.imagereaderror));
 			return;
 		}
 		
 		// The upload recorder keeps its records under the application's recorder path. If it
 		// cannot be created, the method returns early.
 		String dirPath = MyApplication.getInstance().getTheLocalRecorderPath();
 		Recorder recorder;
		try {
			recorder = new FileRecorder(dirPath);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	    KeyGenerator keyGen = new KeyGenerator() {
	        // Names each record from the key and the file's absolute path reversed, joined by
	        // "_._". For key "k" and file "/a/b" it returns "k_._b/a/".
	        public String gen(String key, java.io.File file) {
	            String path = key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
	            return path;
	        }
	    };
	    
    	Configuration config = new Configuration.Builder()
            .chunkSize(256 * 1024)  // 分片上传时，每片的大小
            .putThreshhold(512 * 1024)  // 启用分片上传阀值
            .connectTimeout(10) // 链接超时，单位秒
            .responseTimeout(60) // 服务器响应超时，单位秒
            .recorder(recorder, keyGen)  // recorder分片上传时，已上传片记录器
            .zone(Zone.zone0) // 设置区域，指定不同区域的上传域名、备用域名、备用IP。
            .build();
    	UploadManager uploadManager = new UploadManager(config);
 		
	    // The bytes go up with a null key, and the key actually used is read back from the
	    // response's "key" field. The trailing null passes no upload options.
	    uploadManager.put(imgByte, null, token, new UpCompletionHandler() {
	        @Override
	        public void complete(String key, ResponseInfo info, JSONObject response) {
	            // A good result goes on to doSaveAccount with that key. Any other result closes
	            // the dialog and shows the image-submit failure.
	            if (info.isOK()) {
	            	String qiniuPicKey = JSONUtil.getString(response, "key");
	            	doSaveAccount(qiniuPicKey);
	            } else {
	            	if (proDialog != null) {
                    	proDialog.dismiss();
                    	proDialog = null;
                    }
	            	MsgToastUtil.MsgBox(Account_Show.this, getString(R.string.imagesubmitfailure));
	            }
	        }
	    }, null);
 	}
 	
	private void doSaveAccount(final String qiniuPicKey) {
		// The dialog is normally still open from the token request, so one is created here only if
		// it was closed.
		if (proDialog == null) {
	    	proDialog = MessageHelper.showProgress(Account_Show.this, null, getString(R.string.loading), false, true, R.drawable.loading);
	    }
        
		UserModel user = new UserModel();
		user = MyApplication.getInstance().getCurrentUser();
		// Only the picture changes; the other fields go to the server as they currently are on the
		// application's user. The upload key is on the user only while the body is built; onSuccess
		// sets the server's picture.
		String before = user.getUserPicture();
		user.setUserPicture(qiniuPicKey);
		StringEntity bodyEntity = user.toEntity();
		user.setUserPicture(before);
		MyHttpRestClient.postWithEntityHeader(Account_Show.this, "api/account", bodyEntity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (proDialog != null) {
                	proDialog.dismiss();
                	proDialog = null;
                }
                
                // The local PNG is removed only after the server accepts. After a failed save it
                // stays until the next setPicToView deletes it.
                if (FileUtil.exists(filePath)) FileUtil.delete(filePath);
                // The application's user takes its picture from the reply's appUserPicture field,
                // not from the upload key. That same URL is then loaded into the avatar view.
                MyApplication.getInstance().getCurrentUser().setUserPicture(JSONUtil.getString(response, "appUserPicture"));
                
                //在本地保存用户信息
                MyApplication.getInstance().getCurrentUser().writeInfoIntoLocal(Account_Show.this);
                ImageLoader.getInstance().displayImage(MyApplication.getInstance().getCurrentUser().getUserPicture() + "?imageView2/1/w/50/h/50", img_user, MyApplication.getInstance().getOptionsRecomHead());
                
                MsgToastUtil.MsgBox(Account_Show.this, getString(R.string.saveaccountsuccess));
                
                //刷新“我的”页面
        		MainActivity.instance.showUserInfo();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (proDialog != null) {
                	proDialog.dismiss();
                	proDialog = null;
                }
                // On failure the application's user keeps its old picture, and the avatar view is
                // not reloaded.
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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press closes the picker panel if it is open; only a press with the
			// panel hidden finishes the screen.
			if (layout_select.getVisibility() == View.VISIBLE){
				layout_select.setVisibility(View.GONE);
			} else {
				this.finish();
			}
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
