package com.jalberia.lvxiaomi_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.activity.Dialog_DatePicker;
import com.jalberia.lvxiaomi_user.activity.Dialog_OkCancel;
import com.jalberia.lvxiaomi_user.activity.EWM;
import com.jalberia.lvxiaomi_user.activity.Login;
import com.jalberia.lvxiaomi_user.activity.MainActivity;
import com.jalberia.lvxiaomi_user.activity.PopWindow_NaviType;
import com.jalberia.lvxiaomi_user.activity.PopWindow_SelNavi;
import com.jalberia.lvxiaomi_user.activity.TheWebView;
import com.jalberia.lvxiaomi_user.activity.Welcome;
import com.jalberia.lvxiaomi_user.fragment.Fragment_MyRecommend;
import com.jalberia.lvxiaomi_user.fragment.Fragment_RouteList_Collection;
import com.jalberia.lvxiaomi_user.fragment.Fragment_RouteList_Mine;
import com.jalberia.lvxiaomi_user.fragment.Fragment_RouteList_OnSale;
import com.jalberia.lvxiaomi_user.fragment.Fragment_SystemSet;
import com.jalberia.lvxiaomi_user.model.AccessTokenModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 不需要后台的界面（启动页、对话框、网页、二维码、弹窗），以及清单中每个界面和抽屉的五个页面都能打开。 */
public class ScreensTest extends BackendTestBase {

	private static Intent welcome(long createdAt) {
		MyApplication app = MyApplication.getInstance();
		if (createdAt != 0) {// 保存的会话：expires_in为秒
			new AccessTokenModel("token", 3600, createdAt).writeInfoIntoLocal(app);
			app.getAccessToken().loadInfoFromLocal(app);
		}
		Activity a = Robolectric.buildActivity(Welcome.class, new Intent().putExtra("showNotice", 1)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void welcomeGoesToLoginOrToMainWithValidToken() {
		assertEquals(Login.class.getName(), welcome(0).getComponent().getClassName());
		Intent main = welcome(System.currentTimeMillis() - 1000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(1, main.getIntExtra("showNotice", 0));
		assertEquals(Login.class.getName(), welcome(System.currentTimeMillis() - 3601 * 1000L).getComponent().getClassName());
	}

	@Test
	public void okCancelDialogGivesResults() {
		int[][] cases = { { R.id.btn_pop_ok, Activity.RESULT_OK }, { R.id.btn_pop_cancel, Activity.RESULT_CANCELED } };
		for (int[] c : cases) {
			Activity d = Robolectric.buildActivity(Dialog_OkCancel.class, new Intent().putExtra("valueString", "退出？")).setup().get();
			assertEquals("退出？", ((TextView) d.findViewById(R.id.lbl_tips)).getText().toString());
			d.findViewById(c[0]).performClick();
			assertTrue(d.isFinishing());
			assertEquals(c[1], shadowOf(d).getResultCode());
		}
	}

	@Test
	public void datePickerAcceptsTodayRefusesYesterday() {
		Calendar midnight = Calendar.getInstance();
		midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		Activity d = Robolectric.buildActivity(Dialog_DatePicker.class).setup().get();
		d.findViewById(R.id.btn_pop_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertEquals(midnight.getTimeInMillis(), shadowOf(d).getResultIntent().getLongExtra("theDate", 0));

		midnight.add(Calendar.DAY_OF_MONTH, -1);
		d = Robolectric.buildActivity(Dialog_DatePicker.class).setup().get();
		((DatePicker) d.findViewById(R.id.datepicker)).updateDate(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DAY_OF_MONTH));
		d.findViewById(R.id.btn_pop_ok).performClick();
		assertEquals(d.getString(R.string.selectstartdate), ShadowToast.getTextOfLatestToast());
		assertFalse(d.isFinishing());
		assertNull(shadowOf(d).getResultIntent());
	}

	@Test
	public void webViewShowsTitleAndLoadsUrl() {
		Activity w = Robolectric.buildActivity(TheWebView.class,
				new Intent().putExtra("title", "景点介绍").putExtra("webUrl", "http://127.0.0.1/a.html")).setup().get();
		assertEquals("景点介绍", ((TextView) w.findViewById(R.id.title)).getText().toString());
		assertEquals("http://127.0.0.1/a.html", shadowOf((WebView) w.findViewById(R.id.web_content)).getLastLoadedUrl());
	}

	@Test
	public void ewmShowsAndSavesQrCode() {
		Activity e = Robolectric.buildActivity(EWM.class).setup().get();
		assertNotNull(((BitmapDrawable) ((ImageView) e.findViewById(R.id.img_ewm)).getDrawable()).getBitmap());
		e.findViewById(R.id.btn_bar_right).performClick();
		e.findViewById(R.id.btn_save).performClick();
		assertEquals(e.getString(R.string.savesuccess), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(MyApplication.getInstance().getTheLocalImagePath() + "myewm.png").length() > 0);
	}

	private final List<Message> got = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			got.add(Message.obtain(msg));
		}
	};

	/** 显示弹窗、点按钮，返回处理器收到的消息（没有时为null） */
	private Message tap(PopupWindow pop, Activity host, int button) {
		pop.showAtLocation(host.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		pop.getContentView().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pop.isShowing());
		return got.isEmpty() ? null : got.remove(0);
	}

	@Test
	public void popupsSendTheChoiceToTheirHandler() {
		Activity h = Robolectric.buildActivity(Activity.class).setup().get();
		int[][] navi = { { R.id.btn_baidu, 1 }, { R.id.btn_gaode, 2 } };
		for (int[] c : navi) {
			Message m = tap(new PopWindow_SelNavi(h, handler), h, c[0]);
			assertEquals(4371, m.what);
			assertEquals(c[1], m.getData().getInt("navi"));
		}
		assertNull(tap(new PopWindow_SelNavi(h, handler), h, R.id.btn_cancel));
		Object[][] types = { { R.id.btn_transit, "transit" }, { R.id.btn_driving, "driving" }, { R.id.btn_walking, "walking" } };
		for (Object[] c : types) {
			Message m = tap(new PopWindow_NaviType(h, handler), h, (Integer) c[0]);
			assertEquals(4372, m.what);
			assertEquals(c[1], m.getData().getString("naviType"));
		}
		assertNull(tap(new PopWindow_NaviType(h, handler), h, R.id.btn_cancel));
	}

	/** 加载的等待框已关闭（用户在此之前点不到别处） */
	private static boolean loaded() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing();
	}

	/** 界面类里声明的每个View字段都已找到 */
	private static void noNullView(Object screen) throws Exception {
		for (Field f : screen.getClass().getDeclaredFields()) {
			f.setAccessible(true);
			if (View.class.isAssignableFrom(f.getType()) && !Modifier.isStatic(f.getModifiers())) {
				assertNotNull(screen.getClass().getSimpleName() + "." + f.getName(), f.get(screen));
			}
		}
	}

	@Test
	public void everyActivityAndDrawerFragmentOpens() throws Exception {
		MainActivity main = login(PHONE, PASSWORD);
		waitFor(ScreensTest::loaded);
		ListView menu = (ListView) main.findViewById(R.id.layout_left).findViewById(R.id.list);// 抽屉里的菜单
		Class<?>[] fragments = { Fragment_RouteList_OnSale.class, Fragment_RouteList_Mine.class,
				Fragment_RouteList_Collection.class, Fragment_MyRecommend.class, Fragment_SystemSet.class };
		for (int i = 0; i < fragments.length; i++) {
			shadowOf(menu).performItemClick(i);
			waitFor(ScreensTest::loaded);
			Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			assertEquals(fragments[i], f.getClass());
			assertTrue(f.isVisible() && f.getView().isShown());
			noNullView(f);
		}
		Intent extras = new Intent().putExtra("id", 1).putExtra("type", 0).putExtra("showType", 0)
				.putExtra("title", "t").putExtra("webUrl", "http://127.0.0.1/");
		for (ActivityInfo info : main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			Activity a = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
					new Intent(extras).setClassName(main, info.name)).setup().get();
			waitFor(ScreensTest::loaded);
			assertTrue(info.name, a.getWindow().getDecorView().isShown());
			noNullView(a);
		}
	}
}
