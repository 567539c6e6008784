/*
 * Process-wide state created by Android before any screen. onCreate loads the user, the token and
 * three notice lists from local storage and sets up image loading and push, and getInstance hands
 * that single object to other code. Route activation reads a route file and splits its notices:
 * time notices become scheduled local push notifications and location notices go to
 * LocationServer, and every list is written back to its JSON file. stopNoteService undoes all of
 * this. The getters return the live lists that the save methods persist, so callers that change a
 * list must save it.
 */
package com.jalberia.lvxiaomi_user.util;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.model.AccessTokenModel;
import com.jalberia.lvxiaomi_user.model.NoteMsgModel;
import com.jalberia.lvxiaomi_user.model.UserModel;
import com.jalberia.lvxiaomi_user.service.LocationServer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

import me.dawson.kisstools.KissTools;
import me.dawson.kisstools.utils.FileUtil;
import me.dawson.kisstools.utils.JSONUtil;
import me.dawson.kisstools.utils.MsgToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用全局状态：用户、token、行程通知列表及图片显示参数
 */
public class MyApplication extends Application {

	private static final String RECEIVED_FILE = "myReceivedNotice.json";
	private static final String TIME_FILE = "myTimeNotice.json";
	private static final String LOCATION_FILE = "myLocationNotice.json";
	private static final String ACTIVATE_FILE = "myActivateRoute.json";
	private static final String SEARCHKEY_FILE = "mySearchKey.json";

	/**
	 * Set in onCreate and null until then, so the static helpers that use it work only after the
	 * application has started.
	 */
	private static MyApplication instance;

	private UserModel user;
	private AccessTokenModel accessToken;
	private boolean haveMainActivity = false;
	private boolean haveNoticeActivity = false;

	/**
	 * Each list is loaded once in onCreate and kept as the same object, which stopNoteService
	 * empties in place.
	 */
	private ArrayList<NoteMsgModel> myReceivedNotice;
	private ArrayList<NoteMsgModel> timeMsg;
	private ArrayList<NoteMsgModel> locationMsg;

	private double lat, lng;
	private String city = "";

	private DisplayImageOptions optionsHead, optionsRecomHead, optionsPic, optionsPicNotice;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored first so that anything called below can already reach getInstance.
		instance = this;
		// KissTools gets its context before FileUtil reads the notice files below.
		KissTools.setContext(this);

		user = new UserModel();
		user.loadInfoFromLocal(this);
		accessToken = new AccessTokenModel();
		accessToken.loadInfoFromLocal(this);

		// When parsing gives null, readNotices returns an empty list, so these lists are never
		// null.
		myReceivedNotice = readNotices(RECEIVED_FILE);
		timeMsg = readNotices(TIME_FILE);
		locationMsg = readNotices(LOCATION_FILE);

		// ImageLoader must be initialised before any displayImage call, such as the one in
		// ImagePagerAdapter.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		optionsHead = imageOptions(R.drawable.icon_man);
		optionsRecomHead = imageOptions(R.drawable.icon_man);
		optionsPic = imageOptions(R.drawable.pic_default);
		optionsPicNotice = imageOptions(R.drawable.pic_default);

		JPushInterface.init(this);
	}

	private DisplayImageOptions imageOptions(int resId) {
		// One drawable serves for loading, an empty URI and a failure, and images are cached in
		// memory and on disk.
		return new DisplayImageOptions.Builder().showImageOnLoading(resId)
				.showImageForEmptyUri(resId).showImageOnFail(resId)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	// ////////////////////////网络返回处理////////////////////////

	public static boolean success(int statusCode, JSONObject response) {
		// Any status from 200 to 299 counts as success, so 204 passes and 304 does not.
		return statusCode >= 200 && statusCode < 300;
	}

	public static void showMsgInfo(int statusCode, String msg) {
		MsgToastUtil.MsgBox(instance, msg);
	}

	/** 服务器返回了错误说明时显示服务器的说明 */
	public static void showMsgInfo(int statusCode, JSONObject errorResponse, String msg) {
		String serverMsg = JSONUtil.getString(errorResponse, "message");
		// Shows the server's message field, or the caller's fallback text when that field comes
		// back empty.
		MsgToastUtil.MsgBox(instance, serverMsg.equals("") ? msg : serverMsg);
	}

	// ////////////////////////本地文件////////////////////////

	public static JSONObject readJSONFileReturnJSONObject(String fileName) {
		return JSONUtil.parseObject(FileUtil.readFromRom(fileName));
	}

	/** 保存搜索关键字，已存在时返回false */
	public static boolean saveKey(String key) {
		// A missing or unparsable file starts a new empty array.
		JSONArray keys = JSONUtil.parseArray(FileUtil.readFromRom(SEARCHKEY_FILE));
		if (keys == null) {
			keys = new JSONArray();
		}
		// Linear scan on each entry's key field; a duplicate returns false before anything is
		// written.
		for (int i = 0; i < keys.length(); i++) {
			if (key.equals(JSONUtil.getString(keys.optJSONObject(i), "key"))) {
				return false;
			}
		}
		try {
			keys.put(new JSONObject().put("key", key));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		FileUtil.writeToRom(SEARCHKEY_FILE, keys.toString());
		return true;
	}

	public static void clearKey() {
		FileUtil.delete(SEARCHKEY_FILE);
	}

	private ArrayList<NoteMsgModel> readNotices(String fileName) {
		ArrayList<NoteMsgModel> list = new ArrayList<NoteMsgModel>();
		JSONArray array = JSONUtil.parseArray(FileUtil.readFromRom(fileName));
		// Each array element becomes one NoteMsgModel, and a null array leaves the list empty.
		for (int i = 0; array != null && i < array.length(); i++) {
			NoteMsgModel model = new NoteMsgModel();
			model.initWithJSONObject(array.optJSONObject(i));
			list.add(model);
		}
		return list;
	}

	private static void saveNotices(String fileName, ArrayList<NoteMsgModel> list) {
		// Rewrites the whole file from the current list, so an empty list writes an empty array.
		JSONArray array = new JSONArray();
		for (NoteMsgModel model : list) {
			array.put(model.toJSONObject());
		}
		FileUtil.writeToRom(fileName, array.toString());
	}

	public static void saveReceivedNotices(ArrayList<NoteMsgModel> list) {
		saveNotices(RECEIVED_FILE, list);
	}

	public static void saveNotificationTimeNotices(ArrayList<NoteMsgModel> list) {
		saveNotices(TIME_FILE, list);
	}

	public static void saveNotificationLocationNotices(ArrayList<NoteMsgModel> list) {
		saveNotices(LOCATION_FILE, list);
	}

	public String getTheLocalImagePath() {
		return localDir("image");
	}

	public String getTheLocalRecorderPath() {
		return localDir("recorder");
	}

	private String localDir(String name) {
		// Uses the app's external files directory, or internal storage when that is null, and
		// creates the subfolder. The path is returned with a trailing slash so callers can append
		// a file name, as in image/myewm.png.
		File root = getExternalFilesDir(null);
		File dir = new File(root != null ? root : getFilesDir(), name);
		dir.mkdirs();
		return dir.getPath() + "/";
	}

	// ////////////////////////行程////////////////////////

	/**
	 * 激活行程：读取本地行程数据f<id>.json，时间通知按时间设为本地通知，位置通知交给LocationServer
	 * @param startMillis 行程第一天的零点
	 * @return 本地没有行程数据时返回false
	 */
	public boolean doActivateRoute(int id, long startMillis) {
		// The route must already be stored locally as f<id>.json, so id 7 reads f7.json; without
		// that file nothing changes.
		JSONObject route = readJSONFileReturnJSONObject("f" + id + ".json");
		if (route == null) {
			return false;
		}
		// Clears the previous route first, so the lists, files and scheduled notifications that
		// follow hold only this route's notices.
		stopNoteService();
		JSONArray notices = JSONUtil.getJSONArray(route, "notifications");
		for (int i = 0; notices != null && i < notices.length(); i++) {
			NoteMsgModel noteMsg = new NoteMsgModel();
			noteMsg.initWithJSONObject(notices.optJSONObject(i));
			noteMsg.setActivateTime(startMillis);
			if (noteMsg.getRuleType() == 1) {// 时间通知：第triggerDay天的triggerTime分钟
				// The push time is the start midnight plus whole days and minutes. triggerDay 2
				// with triggerTime 90 gives startMillis + 1 day + 90 minutes, which is 01:30 on
				// the second day.
				noteMsg.setPushAt(startMillis + (noteMsg.getTriggerDay() - 1) * DateUtils.DAY_IN_MILLIS + noteMsg.getTriggerTime() * DateUtils.MINUTE_IN_MILLIS);
				timeMsg.add(noteMsg);
				addTimeNotification(noteMsg);
			} else {
				// Any rule type other than 1 is handled as a location notice.
				locationMsg.add(noteMsg);
			}
		}
		// Both lists are saved after the loop; then LocationServer is started to handle the
		// location notices.
		saveNotificationTimeNotices(timeMsg);
		saveNotificationLocationNotices(locationMsg);
		startService(new Intent(this, LocationServer.class));

		// Replaces the record that stopNoteService marked inactive with this route marked active,
		// along with its start time.
		JSONObject activate = new JSONObject();
		try {
			activate.put("id", id);
			activate.put("routeName", JSONUtil.getString(route, "routeName"));
			activate.put("startTime", startMillis);
			activate.put("activated", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		FileUtil.writeToRom(ACTIVATE_FILE, activate.toString());
		return true;
	}

	private void addTimeNotification(NoteMsgModel noteMsg) {
		// Schedules a local push at pushAt. The notice id serves as the notification id and as
		// localNoteId in the extras, tagged as time, so the notice can be matched back by id.
		JPushLocalNotification ln = new JPushLocalNotification();
		ln.setBuilderId(0);
		ln.setContent(noteMsg.getNotificationDesc());
		ln.setTitle(noteMsg.getNotificationTitle());
		ln.setNotificationId(noteMsg.getId());
		ln.setBroadcastTime(noteMsg.getPushAt());
		JSONObject extras = new JSONObject();
		try {
			extras.put("localNoteType", "time");
			extras.put("localNoteId", noteMsg.getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ln.setExtras(extras.toString());
		JPushInterface.addLocalNotification(this, ln);
	}

	/** 结束行程：停止位置监听，撤销未到的本地通知，清空已收到的通知，行程标为未激活 */
	public void stopNoteService() {
		// The service is stopped and pending local notifications are cleared before the lists are
		// emptied and saved.
		stopService(new Intent(this, LocationServer.class));
		JPushInterface.clearLocalNotifications(this);
		timeMsg.clear();
		locationMsg.clear();
		myReceivedNotice.clear();
		saveNotificationTimeNotices(timeMsg);
		saveNotificationLocationNotices(locationMsg);
		saveReceivedNotices(myReceivedNotice);
		// Only flips activated to false and keeps the id, name and start time; without a record
		// nothing is written.
		JSONObject activate = readJSONFileReturnJSONObject(ACTIVATE_FILE);
		if (activate != null) {
			try {
				activate.put("activated", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			FileUtil.writeToRom(ACTIVATE_FILE, activate.toString());
		}
	}

	// ////////////////////////属性////////////////////////

	public UserModel getCurrentUser() {
		return user;
	}

	public AccessTokenModel getAccessToken() {
		return accessToken;
	}

	public boolean isHaveMainActivity() {
		return haveMainActivity;
	}

	public void setHaveMainActivity(boolean haveMainActivity) {
		this.haveMainActivity = haveMainActivity;
	}

	public boolean isHaveNoticeActivity() {
		return haveNoticeActivity;
	}

	public void setHaveNoticeActivity(boolean haveNoticeActivity) {
		this.haveNoticeActivity = haveNoticeActivity;
	}

	public ArrayList<NoteMsgModel> getMyReceivedNotice() {
		return myReceivedNotice;
	}

	public ArrayList<NoteMsgModel> getTimeMsg() {
		return timeMsg;
	}

	public ArrayList<NoteMsgModel> getLocationMsg() {
		return locationMsg;
	}

	public DisplayImageOptions getOptionsHead() {
		return optionsHead;
	}

	public DisplayImageOptions getOptionsRecomHead() {
		return optionsRecomHead;
	}

	public DisplayImageOptions getOptionsPic() {
		return optionsPic;
	}

	public DisplayImageOptions getOptionsPicNotice() {
		return optionsPicNotice;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
