/*
 * Tests starting a bought route's itinerary and the notices it then delivers, all against the
 * seeded server that BackendTestBase starts. The helpers chain in a fixed order. buy records the
 * purchase on the server, detail opens the route screen and waits for its data, start taps the
 * button and answers the dialogs it opens, and started finishes that detail screen and opens the
 * notice list. detail stores its controller in detailCtl, so started must follow a detail call.
 * Timed notices are driven by idling the main looper, and clock0 turns looper uptime into a
 * wall-clock time so a test can run the clock to a given day.
 */
package com.jalberia.lvxiaomi_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.activity.Dialog_DatePicker;
import com.jalberia.lvxiaomi_user.activity.Dialog_OkCancel;
import com.jalberia.lvxiaomi_user.activity.MainActivity;
import com.jalberia.lvxiaomi_user.activity.MyNoticelist;
import com.jalberia.lvxiaomi_user.activity.PaySuccess;
import com.jalberia.lvxiaomi_user.activity.TheRoutel_Detail;
import com.jalberia.lvxiaomi_user.activity.TheWebView;
import com.jalberia.lvxiaomi_user.activity.Welcome;
import com.jalberia.lvxiaomi_user.adapter.NoticeAdapter;
import com.jalberia.lvxiaomi_user.model.NoteMsgModel;
import com.jalberia.lvxiaomi_user.service.LocationServer;
import com.jalberia.lvxiaomi_user.util.MyApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import me.dawson.kisstools.utils.FileUtil;
import me.dawson.kisstools.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ItineraryTest extends BackendTestBase {
	/**
	 * Wall time minus looper uptime at the start of the test. Adding the current uptime gives the
	 * wall time as moved on by looper idling.
	 */
	private long clock0;
	/**
	 * Controller of the detail screen opened last by detail(). started() reads it.
	 */
	private ActivityController<TheRoutel_Detail> detailCtl;

	@Before
	public void readClock() {
		clock0 = new Date().getTime() - SystemClock.uptimeMillis();
	}

	private Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Local midnight, days from today. For example, days = 1 gives tomorrow at 00:00:00.000, and
	 * days = 0 gives today's midnight. It is based on the real current date, not on the looper
	 * clock.
	 */
	private static long midnight(int days) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	private void buy(int routeId) throws Exception {
		// The purchase id is 500 + routeId (501 for route 1). This is the same buyId that
		// detail(routeId) passes, so the screen sees the route as bought.
		server.purchases.add(new JSONObject().put("id", 500 + routeId).put("login", PHONE).put("routeId", routeId));
	}

	private TheRoutel_Detail detail(int routeId) throws Exception {
		return detail(routeId, 500 + routeId);
	}

	private TheRoutel_Detail detail(int routeId, int buyId) throws Exception {
		Intent intent = new Intent(app(), TheRoutel_Detail.class).putExtra("id", routeId).putExtra("buyId", buyId);
		detailCtl = Robolectric.buildActivity(TheRoutel_Detail.class, intent).setup();
		TheRoutel_Detail detail = detailCtl.get();
		TextView title = detail.findViewById(R.id.lbl_title);
		// A non-empty title means the route details have come back from the server. Callers rely
		// on that before tapping buttons.
		waitFor(() -> title.getText().length() > 0);
		return detail;
	}

	/** Answers the dialog that the screen opened last with OK. */
	private static void answer(Activity screen, Class<?> dialog, Intent data) {
		// The last activity started for a result must be the expected dialog, or the test fails
		// here. receiveResult then delivers RESULT_OK and the data to the screen's
		// onActivityResult.
		ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(dialog.getName(), next.intent.getComponent().getClassName());
		shadowOf(screen).receiveResult(next.intent, Activity.RESULT_OK, data);
	}

	/** Taps the start button, confirms the restart if asked, and picks the date. */
	private static void start(Activity screen, long date, boolean confirm) {
		screen.findViewById(R.id.btn_myitinerary).performClick();
		// Pass confirm only when an itinerary is already running. The stop confirmation is opened
		// before the date picker, so it has to be answered first.
		if (confirm) {
			answer(screen, Dialog_OkCancel.class, null);
		}
		answer(screen, Dialog_DatePicker.class, new Intent().putExtra("theDate", date));
	}

	/** Runs the main looper until the wall clock (real at the start, moved on by the looper's clock) reaches the time. */
	private void idleUntil(long wallMillis) {
		long now = clock0 + SystemClock.uptimeMillis();
		// Idles for the gap between the target and the current derived time. For example, at 10:00
		// with a target of tomorrow's midnight, this idles 14 hours and runs every task scheduled
		// in between.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wallMillis - now));
	}

	/** Waits for the detail screen to finish after starting the route, closes it and opens the notice list it started. */
	private MyNoticelist started() throws Exception {
		waitFor(() -> detailCtl.get().isFinishing());
		// Takes the finishing detail screen through the rest of its lifecycle before reading the
		// activity it started.
		detailCtl.pause().stop().destroy();
		return next(detailCtl.get(), MyNoticelist.class);
	}

	/** A GPS fix 15 s after the last (LocationServer asks for one every 15 s). */
	private void moveTo(double lat, double lng) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// The fix is stamped with the looper-advanced elapsed time, so each fix is newer than the
		// one before.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		location.setLatitude(lat);
		location.setLongitude(lng);
		shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
		// Runs the location callbacks and anything they post to the main thread before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Route 1 started for tomorrow, its place entered and its clock run to day 3: every notice but the last has come. */
	private MyNoticelist receiveAllButLast() throws Exception {
		login(PHONE, PASSWORD);
		buy(1);
		start(detail(1), midnight(1), false);
		MyNoticelist notices = started();
		// Robolectric only records the service that starting the route asked for. Building it from
		// that recorded intent creates it, so it begins listening for locations.
		Robolectric.buildService(LocationServer.class, shadowOf(app()).getNextStartedService()).create();
		moveTo(30.2625, 120.153);
		idleUntil(midnight(3));
		return notices;
	}

	private static View row(MyNoticelist notices, int position) {
		ListView list = notices.findViewById(R.id.list);
		// A new row built without a recycled view, so it shows the adapter's data at the time of
		// the call.
		return list.getAdapter().getView(position, null, list);
	}

	private static JSONObject activated() {
		// The activated-route record that the app keeps on disk. The tests read its id, activated
		// flag and startTime.
		return MyApplication.readJSONFileReturnJSONObject("myActivateRoute.json");
	}

	@Test
	public void startItineraryFromBoughtRouteDetail() throws Exception {
		MainActivity main = login(PHONE, PASSWORD);
		buy(1);
		TheRoutel_Detail detail = detail(1);
		start(detail, midnight(1), false);
		started();
		// After the start, route 1 is active and its data file has been fetched at the server's
		// version 3. Six timed notices and one location notice are pending, and the location
		// service has been started.
		assertEquals(1, JSONUtil.getInt(activated(), "id"));
		assertTrue(JSONUtil.getBoolean(activated(), "activated"));
		assertEquals(3, JSONUtil.getInt(MyApplication.readJSONFileReturnJSONObject("f1.json"), "version"));
		assertEquals(6, MyApplication.getInstance().getTimeMsg().size());
		assertEquals(1, MyApplication.getInstance().getLocationMsg().size());
		assertEquals(LocationServer.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		// The entry to the notice list on the main screen appears only once the looper has run the
		// posted update.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_mynoticelist).getVisibility());
	}

	@Test
	public void startFromPaySuccess() throws Exception {
		login(PHONE, PASSWORD);
		buy(1);
		// buyId 0 makes the screen go through the purchase. After confirming it, the detail screen
		// finishes into PaySuccess.
		TheRoutel_Detail detail = detail(1, 0);
		detail.findViewById(R.id.btn_buy).performClick();
		answer(detail, Dialog_OkCancel.class, null);
		waitFor(() -> detail.isFinishing());
		PaySuccess pay = next(detail, PaySuccess.class);
		start(pay, midnight(1), false);
		// PaySuccess returns RESULT_OK once the itinerary has started, and then opens the notice
		// list.
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		next(pay, MyNoticelist.class);
		assertEquals(1, JSONUtil.getInt(activated(), "id"));
		// 行程进行中：先确认停止再选日期
		pay = Robolectric.buildActivity(PaySuccess.class, new Intent(app(), PaySuccess.class).putExtra("id", 1)).setup().get();
		// The same route is started again while it runs, so the stop confirmation comes first. The
		// new date then replaces the start time.
		start(pay, midnight(2), true);
		assertEquals(midnight(2), JSONUtil.getLong(activated(), "startTime").longValue());
		// 本地无线路数据：不激活，按钮恢复
		pay = Robolectric.buildActivity(PaySuccess.class, new Intent(app(), PaySuccess.class).putExtra("id", 2)).setup().get();
		start(pay, midnight(1), true);
		assertFalse(pay.isFinishing());
		assertTrue(pay.findViewById(R.id.btn_myitinerary).isEnabled());
		// The failed start for route 2 leaves the activated record at route 1.
		assertEquals(1, JSONUtil.getInt(activated(), "id"));
	}

	@Test
	public void datePickerRestartConfirmAndRouteDataVersion() throws Exception {
		login(PHONE, PASSWORD);
		buy(1);
		buy(4);
		Dialog_DatePicker picker = Robolectric.buildActivity(Dialog_DatePicker.class).setup().get();
		DatePicker datepicker = picker.findViewById(R.id.datepicker);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		// Yesterday is refused with the select-start-date toast, and the picker stays open.
		datepicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.findViewById(R.id.btn_pop_ok).performClick();
		assertEquals(app().getString(R.string.selectstartdate), ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());
		day.add(Calendar.DAY_OF_MONTH, 1);
		datepicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.findViewById(R.id.btn_pop_ok).performClick();
		// Today is accepted, and the picker returns it as today's midnight.
		assertEquals(midnight(0), shadowOf(picker).getResultIntent().getLongExtra("theDate", 0));

		// 线路4进行中；线路1本地数据版本2旧于服务器的3：确认停止后重新下载
		start(detail(4), midnight(1), false);
		// Route 4 is now running, so the restart of route 1 below needs the confirmation.
		started();
		FileUtil.writeToRom("f1.json", new JSONObject().put("id", 1).put("version", 2).put("notifications", new JSONArray()).toString());
		start(detail(1), midnight(1), true);
		started();
		assertEquals(1, JSONUtil.getInt(activated(), "id"));
		// Version 3 and six timed notices show that the server copy replaced the older local file
		// with its empty notice list.
		assertEquals(3, JSONUtil.getInt(MyApplication.readJSONFileReturnJSONObject("f1.json"), "version"));
		assertEquals(6, MyApplication.getInstance().getTimeMsg().size());
		Button button = detail(1).findViewById(R.id.btn_myitinerary);
		// Reopening the detail screen of the running route shows the button disabled with the
		// started text.
		assertFalse(button.isEnabled());
		assertEquals(app().getString(R.string.strokestarted), button.getText());
		// 本地数据与服务器同版本：直接使用本地的
		FileUtil.writeToRom("f4.json", new JSONObject().put("id", 4).put("version", 1).put("notifications", new JSONArray()).toString());
		start(detail(4), midnight(1), true);
		started();
		assertEquals(4, JSONUtil.getInt(activated(), "id"));
		// Both notice lists are empty because the local file with no notifications was used and
		// nothing was downloaded.
		assertTrue(MyApplication.getInstance().getTimeMsg().isEmpty());
		assertTrue(MyApplication.getInstance().getLocationMsg().isEmpty());
		// 详情没加载到，服务器版本不明：用本地的数据
		MyApplication.getInstance().getAccessToken().setToken("expired");
		// With the token set to "expired", loading the details fails, and the test waits for the
		// login-expired toast instead of a title.
		TheRoutel_Detail offline = Robolectric.buildActivity(TheRoutel_Detail.class, new Intent(app(), TheRoutel_Detail.class).putExtra("id", 1).putExtra("buyId", 501)).setup().get();
		waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		start(offline, midnight(1), true);
		// Even without details, the route starts from the local f1.json and the screen finishes.
		assertTrue(offline.isFinishing());
		assertEquals(1, JSONUtil.getInt(activated(), "id"));
	}

	@Test
	public void timedNoticesArriveAtTheirTimes() throws Exception {
		MainActivity main = login(PHONE, PASSWORD);
		buy(1);
		TheRoutel_Detail detail = detail(1);
		long day1 = midnight(1);
		start(detail, day1, false);
		MyNoticelist notices = started();
		ListView list = notices.findViewById(R.id.list);
		NotificationManager nm = app().getSystemService(NotificationManager.class);
		// 479 minutes after midnight is 07:59 and 481 minutes is 08:01. So no notice has fired
		// just before 08:00, and the first timed notice has fired just after.
		idleUntil(day1 + 479 * 60000L);
		assertEquals(0, shadowOf(nm).size());
		idleUntil(day1 + 481 * 60000L);
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("欢迎开始西湖之旅", shadowOf(n).getContentTitle());
		assertEquals(1, MyApplication.getInstance().getMyReceivedNotice().size());
		// One notice was received and five timed ones remain. The new-message counter and the red
		// point on the main screen show it.
		assertEquals(5, MyApplication.getInstance().getTimeMsg().size());
		assertEquals(1, FileUtil.readSharedInteger("lvxiaomi_user_system", "lvxiaomi_user_newmsg"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.view_redpoint).getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		// 通知列表已关闭时点通知打开列表，应用未运行时打开 Welcome (showNotice)
		notices.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// With the notice list closed, tapping the notification opens the notice list again.
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MyNoticelist.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// After the main screen has been backed out of twice, the same tap opens Welcome with
		// showNotice set to 1.
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent welcome = shadowOf(app()).getNextStartedActivity();
		assertEquals(Welcome.class.getName(), welcome.getComponent().getClassName());
		assertEquals(1, welcome.getIntExtra("showNotice", 0));
		idleUntil(midnight(4));
		// By day 4 all six timed notices have been posted and received, and none remain pending.
		assertEquals(6, shadowOf(nm).size());
		assertEquals(6, MyApplication.getInstance().getMyReceivedNotice().size());
		assertTrue(MyApplication.getInstance().getTimeMsg().isEmpty());
	}

	@Test
	public void locationNoticeOnEnteringThePlace() throws Exception {
		JSONArray notes = server.routes.get(0).getJSONObject("data").getJSONArray("notifications");
		// Adds a second location notice to route 1 on the server: a copy of notice 1 with id 108,
		// its own title and a latitude of 30.2800.
		notes.put(new JSONObject(notes.getJSONObject(1).toString()).put("id", 108).put("notificationTitle", "雷峰塔").put("triggerLat", 30.2800));
		MainActivity main = login(PHONE, PASSWORD);
		buy(1);
		start(detail(1), midnight(1), false);
		started();
		Robolectric.buildService(LocationServer.class, shadowOf(app()).getNextStartedService()).create();
		NotificationManager nm = app().getSystemService(NotificationManager.class);
		moveTo(30.2700, 120.153); // 约830米外
		assertEquals(0, shadowOf(nm).size());
		moveTo(30.2625, 120.154); // 围栏(300米)内
		// Only notice 102, whose place was entered, has fired.
		assertEquals(1, shadowOf(nm).size());
		assertEquals("断桥残雪", shadowOf(shadowOf(nm).getNotification(102)).getContentTitle());
		ArrayList<NoteMsgModel> received = MyApplication.getInstance().getMyReceivedNotice();
		assertEquals(102, (int) received.get(received.size() - 1).getId());
		moveTo(30.2800, 120.153); // 第二个地点：前一个围栏触发后，其余围栏按新位置重新登记
		assertEquals("雷峰塔", shadowOf(shadowOf(nm).getNotification(108)).getContentTitle());
		// Both location notices have been delivered, so none is left pending.
		assertTrue(MyApplication.getInstance().getLocationMsg().isEmpty());
		assertEquals(1, FileUtil.readSharedInteger("lvxiaomi_user_system", "lvxiaomi_user_newmsg"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.view_redpoint).getVisibility());
	}

	@Test
	public void noticeListRowsAndEndJourney() throws Exception {
		server.routes.get(0).getJSONObject("data").getJSONArray("notifications").getJSONObject(1).put("targetEntityId", 0);// 景点无介绍页，只有导航按钮
		MyNoticelist notices = receiveAllButLast();
		int[] types = { 0, 3, 2, 1, 4, 5 }; // 景点(位置)，文字，餐厅，酒店，语音，文章
		ListView list = notices.findViewById(R.id.list);
		assertEquals(types.length, list.getAdapter().getCount());
		for (int i = 0; i < types.length; i++) {
			// Rows follow the order in which notices were received, and each title matches its
			// received notice.
			assertEquals(types[i], ((NoticeAdapter) list.getAdapter()).getItemViewType(i));
			View row = row(notices, i);
			TextView title = row.findViewById(R.id.lbl_title);
			assertEquals(MyApplication.getInstance().getMyReceivedNotice().get(i).getNotificationTitle(), title.getText());
			View buttons = row.findViewById(R.id.layout_btns);
			if (buttons != null) {// 复用的行：上一行隐藏了按钮栏，本行有链接或坐标时重新显示
				buttons.setVisibility(View.GONE);
				assertEquals(View.VISIBLE, list.getAdapter().getView(i, row, list).findViewById(R.id.layout_btns).getVisibility());
			}
		}
		assertEquals(types.length - 1, list.getSelectedItemPosition());// 停在最新的一条
		// The right bar button ends the journey after the OK/Cancel dialog.
		notices.findViewById(R.id.btn_bar_right).performClick();
		answer(notices, Dialog_OkCancel.class, null);
		assertTrue(notices.isFinishing());
		assertFalse(JSONUtil.getBoolean(activated(), "activated"));
		assertTrue(MyApplication.getInstance().getMyReceivedNotice().isEmpty());
		assertEquals("[]", FileUtil.readFromRom("myReceivedNotice.json"));
		// Ending the journey deactivates the route and clears the received notices in memory and
		// in myReceivedNotice.json. It also stops the location service.
		assertEquals(LocationServer.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, MainActivity.instance.findViewById(R.id.layout_mynoticelist).getVisibility());
		NotificationManager nm = app().getSystemService(NotificationManager.class);
		int shown = shadowOf(nm).size();
		idleUntil(midnight(4));
		// Once the journey has ended, running the clock past the remaining notice time posts
		// nothing more.
		assertEquals(shown, shadowOf(nm).size());
	}

	@Test
	public void webPagePhoneNavigationAndVoice() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects every MediaPlayer the app creates, so the test can check the one the list plays
		// with.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// With a maximum range of 5, a reading of 0 counts as near.
		shadowOf(proximity).setMaximumRange(5);
		SensorManager sensors = app().getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(proximity);
		MyNoticelist notices = receiveAllButLast();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0 }).build());// 贴近听筒
		AudioManager audio = app().getSystemService(AudioManager.class);
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		notices.onPause();// 离开时恢复正常模式，回来后照常监听
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		notices.onResume();
		assertTrue(shadowOf(sensors).hasListener(notices, proximity));
		// The first button on the sight row opens its web page.
		row(notices, 0).findViewById(R.id.layout_btn1).performClick();
		assertEquals("http://mp.travelguide.example/view/sight/11", shadowOf(notices).getNextStartedActivity().getStringExtra("webUrl"));
		ListView list = notices.findViewById(R.id.list);
		// A tap on row 5, the article row, opens TheWebView with the article's address.
		list.performItemClick(row(notices, 5), 5, 5);
		Intent web = shadowOf(notices).getNextStartedActivity();
		assertEquals(TheWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("http://mp.travelguide.example/view/article/51", web.getStringExtra("webUrl"));

		View hotel = row(notices, 3);
		// The phone icon on the hotel row opens the dialer with the hotel's number.
		hotel.findViewById(R.id.img_tel).performClick();
		Intent dial = shadowOf(notices).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0571-00000002", dial.getDataString());
		int[] buttons = { R.id.btn_gaode, R.id.btn_baidu };
		int[] messages = { R.string.nogaodemap, R.string.nobaidumap };
		String[] maps = { "com.autonavi.minimap", "com.baidu.BaiduMap" };
		// The three arrays are matched by i % 2, so passes 0 and 2 use the first map app and
		// passes 1 and 3 the second. Passes 0 and 1 run with no map app installed and expect the
		// matching toast. Pass 2 first installs a launcher activity for both packages, so passes 2
		// and 3 expect navigation to start in that package.
		for (int i = 0; i < 4; i++) {// 未装地图时提示，装上后开始导航
			if (i == 2) {
				for (String map : maps) {
					ComponentName launcher = shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName(map, map + ".Main")).getComponentName();
					IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
					filter.addCategory(Intent.CATEGORY_LAUNCHER);
					shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
				}
			}
			hotel.findViewById(R.id.layout_btn2).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			PopupWindow navi = shadowOf(app()).getLatestPopupWindow();
			assertTrue(navi.isShowing());
			navi.getContentView().findViewById(buttons[i % 2]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			if (i < 2) {
				assertEquals(app().getString(messages[i]), ShadowToast.getTextOfLatestToast());
			} else {
				assertEquals(maps[i % 2], shadowOf(notices).getNextStartedActivity().getPackage());
			}
		}

		// The restaurant row shows its phone number as text.
		assertEquals("0571-00000003", ((TextView) row(notices, 2).findViewById(R.id.lbl_tel)).getText().toString());

		ArrayList<NoteMsgModel> received = MyApplication.getInstance().getMyReceivedNotice();
		// The voice clip of row 4 is given a 10000 ms length and a 500 ms preparation delay.
		// Idling 500 ms after a tap lets the asynchronous prepare finish.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(received.get(4).getNotificationVoice()), new ShadowMediaPlayer.MediaInfo(10000, 500));
		MediaPlayer player = players.get(players.size() - 1);
		View play = row(notices, 4).findViewById(R.id.layout_play);
		long tapped = SystemClock.uptimeMillis();
		play.performClick();
		assertEquals("the tap does not wait for the clip to load", tapped, SystemClock.uptimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.isPlaying());
		// The second tap pauses the clip, and the third tap plays it again.
		play.performClick();
		assertFalse(player.isPlaying());
		play.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View sight = row(notices, 0);
		sight.findViewById(R.id.img_play).performClick();// 景点的语音未在本列表放过：停下语音行的播放
		assertFalse(player.isPlaying());
		// Threads are recorded before the sight's play tap, so the timer thread that tap starts
		// can be found afterwards.
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		sight.findViewById(R.id.img_play).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.isPlaying());
		Thread timer = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && !threads.contains(t)).findFirst().get();
		NoteMsgModel other = new NoteMsgModel();// 滚动后播放中的行换成另一条没有语音的景点
		other.initWithJSONObject(received.get(0).toJSONObject());
		other.setNotificationVoice("");
		received.add(other);
		notices.handler.sendEmptyMessage(4369);
		shadowOf(Looper.getMainLooper()).idle();
		// Rebinds the playing sight row to the new voiceless entry, as the list does when it
		// recycles a view on scroll.
		list.getAdapter().getView(received.size() - 1, sight, list);
		Thread.sleep(200);
		assertTrue("the progress timer keeps running", timer.isAlive());
		play.performClick();// 语音行停下景点的播放和它的进度计时
		assertFalse(player.isPlaying());
		// Waits up to one second for the progress timer to end after the voice row stopped
		// playback.
		timer.join(1000);
		assertFalse(timer.isAlive());
	}

	@Test
	public void pushRegistrationIdKeptOnUser() throws Exception {
		// Runs the work posted at startup before reading the current user's registration id, which
		// must be neither null nor empty.
		shadowOf(Looper.getMainLooper()).idle();
		String id = MyApplication.getInstance().getCurrentUser().getRegistrationId();
		assertFalse(id == null || id.isEmpty());
	}
}
