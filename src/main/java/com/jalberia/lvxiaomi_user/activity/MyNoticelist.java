/*
 * Shows the notices the app has received, opens their web pages or a map app for a notice's
 * location, and ends the active journey. getData rebuilds the rows from MyApplication's received
 * notices on each call. The public handler, given to the adapter and the navigation popup,
 * refreshes the list (4369), opens the popup with target coordinates (4370) and starts navigation
 * on the chosen app (4371). While the screen is in front, a proximity sensor switches the audio
 * mode. The notice-activity flag is set on creation and cleared by the back key, left button or
 * ending the journey.
 */
package com.jalberia.lvxiaomi_user.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.adapter.NoticeAdapter;
import com.jalberia.lvxiaomi_user.model.ArticleModel;
import com.jalberia.lvxiaomi_user.model.HotelModel;
import com.jalberia.lvxiaomi_user.model.NoteMsgModel;
import com.jalberia.lvxiaomi_user.model.RestaurantModel;
import com.jalberia.lvxiaomi_user.model.SightModel;
import com.jalberia.lvxiaomi_user.model.TextModel;
import com.jalberia.lvxiaomi_user.model.VoiceModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.net.URISyntaxException;
import java.util.ArrayList;

import me.dawson.kisstools.utils.DeviceUtil;
import me.dawson.kisstools.utils.FileUtil;
import me.dawson.kisstools.utils.JSONUtil;
import me.dawson.kisstools.utils.MsgToastUtil;

import org.json.JSONObject;

/**
 * 我的推送听消息列表及导航
 */
@SuppressLint("SdCardPath")
public class MyNoticelist extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, SensorEventListener {
    /**
     * Set in initView to the most recently created instance; this class never clears it.
     */
    public static MyNoticelist instance = null;
    private ImageButton btn_bar_left, btn_bar_right;
    private TextView title;
    private ListView list;

    /**
     * Holds models of different types, so the adapter and onItemClick tell them apart with
     * instanceof. The same list object is shared with the adapter, so it is cleared and refilled
     * rather than replaced.
     */
    private ArrayList<Object> listModels;
    private NoticeAdapter listAdapter;
    private LinearLayout layout_noroute;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private AudioManager audioManager;

    private PopWindow_SelNavi popNavi;
    /**
     * Destination and label from the last 4370 message, kept for the 4371 case, which reads only
     * navi from its own message.
     */
    private double naviLat, naviLng;
    private String contentTitle;
    private int navi;// 0-高德，1-百度

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_nolinelist);
        initView();
        loadData();
    }

    private void initView() {
        instance = this;
        layout_noroute = (LinearLayout) findViewById(R.id.layout_noroute);
        // ////////////////同意接受推送消息////////////////////////
        MyApplication.getInstance().setHaveNoticeActivity(true);
        btn_bar_left = (ImageButton) findViewById(R.id.btn_bar_left);
        btn_bar_right = (ImageButton) findViewById(R.id.btn_bar_right);
        btn_bar_left.setOnClickListener(this);
        btn_bar_right.setOnClickListener(this);
        title = (TextView) findViewById(R.id.title);

        // Item width handed to the adapter: screen width minus 20 dp, e.g. 1080 px at density 3
        // gives 1080 - 60 = 1020.
        int winWidth = DeviceUtil.getWidth_px() - DeviceUtil.dp2px(20);
        list = (ListView) findViewById(R.id.list);
        listModels = new ArrayList<Object>();
        listAdapter = new NoticeAdapter(this, listModels, winWidth, handler);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(this);
        // Kept for onSensorChanged and onPause, which switch the audio mode.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // 调用传感器
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // 获取Sensor
        this.mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    /**
     * Resets the shared value under lvxiaomi_user_newmsg to 0 and sends message 4372 to
     * MainActivity's handler; MainActivity.instance must already exist for the send to work.
     */
    private void loadData() {
        FileUtil.writeShared("lvxiaomi_user_system", 0,
                "lvxiaomi_user_newmsg");
        Message msg = new Message();
        msg.what = 4372;
        MainActivity.instance.handler.sendMessage(msg);
        // The title shows the active route's name only when myActivateRoute.json is readable and
        // its activated flag is true; otherwise it shows the generic notification-centre title.
        JSONObject jsonobj = MyApplication
                .readJSONFileReturnJSONObject("myActivateRoute.json");
        if (jsonobj != null && JSONUtil.getBoolean(jsonobj, "activated")) {
            title.setText(JSONUtil.getString(jsonobj, "routeName"));
        } else {
            title.setText(getString(R.string.notificationcenter));
        }

        btn_bar_left.setImageResource(R.drawable.icon_back);
        btn_bar_right.setImageResource(R.drawable.icon_stop2);
        getData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_left:
                MyApplication.getInstance().setHaveNoticeActivity(false);
                finish();
                break;
            case R.id.btn_bar_right:
                // Ending the journey first asks for confirmation in Dialog_OkCancel; the real work
                // runs in onActivityResult under request code 1.
                Bundle bundle = new Bundle();
                bundle.putString("valueString",
                        getString(R.string.endjourney));
                bundle.putInt("valueType", 0);
                Intent intent = new Intent(MyNoticelist.this,
                        Dialog_OkCancel.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only on RESULT_OK for request 1: the note service stops, message 4373 goes to
     * MainActivity, the rows are cleared and the screen closes. A cancel leaves everything
     * running.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 1:
                        // ///////////////////////////////停止服务////////////////////////////////
                        MyApplication.getInstance().stopNoteService();
                        // /////////////////停止应用通道通知监听/////////////
                        Message msg = new Message();
                        msg.what = 4373;
                        MainActivity.instance.handler.sendMessage(msg);
                        // ////////////////清空所有接受的信息///////////////////////
                        listModels.clear();
                        MyApplication.getInstance().setHaveNoticeActivity(false);
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled on
     * the UI thread where views may be changed.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle extras;
            switch (msg.what) {
                case 4369:// 刷新列表
                    getData();
                    break;
                case 4370:// 弹出导航选择
                    // Missing lat or lng read as 0.0 and a missing contentTitle as null, since
                    // Bundle returns those defaults.
                    extras = msg.getData();
                    naviLat = extras.getDouble("lat");
                    naviLng = extras.getDouble("lng");
                    contentTitle = extras.getString("contentTitle");
                    // A new popup is built for each 4370 message and is given this handler.
                    popNavi = new PopWindow_SelNavi(
                            MyNoticelist.this, handler);
                    popNavi.showAtLocation((View) findViewById(R.id.layout_nolinelist),
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                case 4371:// 开始导航
                    extras = msg.getData();
                    // Any value other than 1, including a missing key read as 0, takes the second
                    // branch.
                    navi = extras.getInt("navi");
                    if (navi == 1) {// 1-百度
                        doBaiduNavi();
                    } else {// 0-高德
                        doGaodeNavi();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // ///////////////////////百度地图导航（预编译）////////////////////////////
    private void doBaiduNavi() {
        // Builds an intent: URI with the marker location, a fixed title and the URI-encoded notice
        // title, which Intent.getIntent turns into an intent for the named map package. Example:
        // lat 30.5 and lng 114.3 give location=30.5,114.3.
        String intentUri = "intent://map/marker?location=" + naviLat + ","
                + naviLng + "&title=目的地&content=" + Uri.encode(contentTitle)
                + "&src=旅小秘#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
        Intent intent;
        try {
            intent = Intent.getIntent(intentUri);
            // Whether the app is installed is asked of the package manager. If it is missing,
            // the user gets a toast instead of an intent.
            if (getPackageManager().getLaunchIntentForPackage("com.baidu.BaiduMap") != null) {
                startActivity(intent); // 启动调用
            } else {
                MsgToastUtil.MsgBox(this, getString(R.string.nobaidumap));
            }
        } catch (URISyntaxException e) {
            // A malformed URI is only logged, so the user sees nothing.
            e.printStackTrace();
        }
    }

    // /////////////////////////////高德地图（预编译）////////////////////////////////
    private void doGaodeNavi() {
        // Same target as a view URI for the other map app, with the notice title encoded as
        // poiname.
        Uri mUri = Uri.parse("androidamap://viewMap?sourceApplication="
                + "旅小秘" + "&poiname=" + Uri.encode(contentTitle) + "&lat=" + naviLat
                + "&lon=" + naviLng + "&dev=0");
        Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
        // Setting the package sends the ACTION_VIEW intent to that one app rather than to any app
        // that handles the scheme.
        mIntent.setPackage("com.autonavi.minimap");
        if (getPackageManager().getLaunchIntentForPackage("com.autonavi.minimap") != null) {
            startActivity(mIntent);
        } else {
            MsgToastUtil.MsgBox(this, getString(R.string.nogaodemap));
        }
    }

    /**
     * Clears first, so repeated refreshes never duplicate rows. Each notice becomes the model
     * matching its notification type; any type outside the six handled strings is dropped.
     */
    public void getData() {
        listModels.clear();
        for (int i = 0; i < MyApplication.getInstance()
                .getMyReceivedNotice().size(); i++) {
            NoteMsgModel notemsg = MyApplication.getInstance()
                    .getMyReceivedNotice().get(i);
            // equals is called on the type itself, so every received notice must carry a non-null
            // notification type.
            if (notemsg.getNotificationType().equals("sight")) {
                SightModel sightModel = new SightModel();
                sightModel.initWithNoteMsgModel(notemsg);
                listModels.add(sightModel);
            } else if (notemsg.getNotificationType().equals("hotel")) {
                HotelModel hotelModel = new HotelModel();
                hotelModel.initWithNoteMsgModel(notemsg);
                listModels.add(hotelModel);
            } else if (notemsg.getNotificationType().equals("restaurant")) {
                RestaurantModel restaurantModel = new RestaurantModel();
                restaurantModel.initWithNoteMsgModel(notemsg);
                listModels.add(restaurantModel);
            } else if (notemsg.getNotificationType().equals("text")) {
                TextModel textModel = new TextModel();
                textModel.initWithNoteMsgModel(notemsg);
                listModels.add(textModel);
            } else if (notemsg.getNotificationType().equals("voice")) {
                VoiceModel voiceModel = new VoiceModel();
                voiceModel.initWithNoteMsgModel(notemsg);
                listModels.add(voiceModel);
            } else if (notemsg.getNotificationType().equals("article")) {
                ArticleModel articleModel = new ArticleModel();
                articleModel.initWithNoteMsgModel(notemsg);
                listModels.add(articleModel);
            }
        }
        // The adapter is notified only when there are rows; with none, the list is hidden and the
        // empty-state layout is shown.
        if (listModels.size() > 0) {
            layout_noroute.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            listAdapter.notifyDataSetChanged();
            // Selecting the last row moves the view to the end of the list, where the newest
            // additions are.
            list.setSelection(listModels.size() - 1);
        }else{
            layout_noroute.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    /**
     * Only sight, hotel, restaurant and article rows react, and only when their webUrl is
     * non-empty: they open TheWebView with that URL and the row's title. Text and voice rows do
     * nothing on click.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listModels.get(position) instanceof SightModel) {
            SightModel models = (SightModel) listModels.get(position);
            if (!models.getWebUrl().equals("")) {
                Intent intent = new Intent(this, TheWebView.class);
                Bundle extras = new Bundle();
                extras.putString("webUrl", models.getWebUrl());
                extras.putString("title", models.getTitle());
                intent.putExtras(extras);
                startActivity(intent);
            }
        } else if (listModels.get(position) instanceof HotelModel) {
            HotelModel models = (HotelModel) listModels.get(position);
            if (!models.getWebUrl().equals("")) {
                Intent intent = new Intent(this, TheWebView.class);
                Bundle extras = new Bundle();
                extras.putString("webUrl", models.getWebUrl());
                extras.putString("title", models.getTitle());
                intent.putExtras(extras);
                startActivity(intent);
            }
        } else if (listModels.get(position) instanceof RestaurantModel) {
            RestaurantModel models = (RestaurantModel) listModels.get(position);
            if (!models.getWebUrl().equals("")) {
                Intent intent = new Intent(this, TheWebView.class);
                Bundle extras = new Bundle();
                extras.putString("webUrl", models.getWebUrl());
                extras.putString("title", models.getTitle());
                intent.putExtras(extras);
                startActivity(intent);
            }
        }
        else if (listModels.get(position) instanceof ArticleModel) {
            ArticleModel models = (ArticleModel) listModels.get(position);
            if (!models.getWebUrl().equals("")) {
                Intent intent = new Intent(this, TheWebView.class);
                Bundle extras = new Bundle();
                extras.putString("webUrl", models.getWebUrl());
                extras.putString("title", models.getTitle());
                intent.putExtras(extras);
                startActivity(intent);
            }
        }
    }

    /**
     * Back clears the notice-activity flag before finishing, as the left bar button does, so both
     * exits leave the same state.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                MyApplication.getInstance().setHaveNoticeActivity(false);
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
        // The proximity listener is active only while the screen is visible. It is removed in
        // onPause, which also puts the audio back to normal mode; the next reading sets it again.
        mSensorManager.registerListener(this, mSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止播放并释放播放器
        listAdapter.release();
    }

    /**
     * Accuracy changes need no handling; only distance readings matter.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The first value of a proximity event is the distance. A reading equal to the sensor's
     * maximum range means nothing is near, so audio plays normally; any smaller value, such as 0
     * when the phone is held to the ear, switches to in-call mode.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        float value = values[0]; // 获取距离值
        if (value == mSensor.getMaximumRange()) {
            // 正常模式
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            // 听筒模式
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }
}
