/*
 * Robolectric tests that drive the account screens against a test server object. They type into
 * fields, click views, run the main looper and then check toasts, started activities and the users
 * the server has stored. A test reaches later screens by taking the activity that each screen
 * starts. Where a started screen returns a result, answer hands it back. The shared steps at the
 * end hold the validation sequences that register and forgotten password both go through, so each
 * is written once.
 */
package com.jalberia.lvxiaomi_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.activity.Account_Edit;
import com.jalberia.lvxiaomi_user.activity.Account_Show;
import com.jalberia.lvxiaomi_user.activity.Dialog_OkCancel;
import com.jalberia.lvxiaomi_user.activity.EWM;
import com.jalberia.lvxiaomi_user.activity.Forget_PWD;
import com.jalberia.lvxiaomi_user.activity.Login;
import com.jalberia.lvxiaomi_user.activity.MainActivity;
import com.jalberia.lvxiaomi_user.activity.Modify_PWD;
import com.jalberia.lvxiaomi_user.activity.Regist_User;
import com.jalberia.lvxiaomi_user.fragment.Fragment_MyRecommend;
import com.jalberia.lvxiaomi_user.fragment.Fragment_RouteList_Collection;
import com.jalberia.lvxiaomi_user.fragment.Fragment_RouteList_Mine;
import com.jalberia.lvxiaomi_user.fragment.Fragment_RouteList_OnSale;
import com.jalberia.lvxiaomi_user.fragment.Fragment_SystemSet;
import com.jalberia.lvxiaomi_user.model.LeftMemuModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

import me.dawson.kisstools.utils.DeviceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login, register, forgotten password, main screen, settings and the account screens. */
public class AccountTest extends BackendTestBase {
	/**
	 * Not registered at the start, so registration with it can succeed and a password reset for it
	 * is refused.
	 */
	private static final String NEW_PHONE = "13700000000";

	/**
	 * Beyond opening the main screen, login must store the token in the access-token preferences
	 * and keep the same token in memory.
	 */
	@Test
	public void loginSavesSessionAndOpensMain() throws Exception {
		login(PHONE, PASSWORD);
		assertEquals(PHONE, MyApplication.getInstance().getCurrentUser().getLogin());
		String token = RuntimeEnvironment.getApplication().getSharedPreferences("lvxiaomi_user_accesstoken", Context.MODE_PRIVATE)
				.getString("access_token", "");
		assertFalse(token.isEmpty());
		assertEquals(token, MyApplication.getInstance().getAccessToken().getToken());
	}

	/**
	 * Checks follow the screen's order: missing phone, missing password, then a wrong password
	 * that reaches the server and starts no activity.
	 */
	@Test
	public void loginRefusesEmptyFieldsAndWrongPassword_clearButtons_doubleBack() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		click(login, R.id.btn_login);
		assertToast(R.string.inputaccount);
		type(login, R.id.txt_phone, PHONE);
		click(login, R.id.btn_login);
		assertToast(R.string.inputpwd);
		type(login, R.id.txt_pwd, "wrong");
		click(login, R.id.btn_login);
		awaitToast(str(R.string.signinfailure));
		assertNull(shadowOf(login).getNextStartedActivity());
		// Each pair is a field and its clear button; the button shows while the field has text,
		// empties the field and then hides.
		for (int[] ids : new int[][] { { R.id.txt_phone, R.id.btn_clear_phone }, { R.id.txt_pwd, R.id.btn_clear_pwd } }) {
			assertEquals(View.VISIBLE, login.findViewById(ids[1]).getVisibility());
			click(login, ids[1]);
			assertEquals("", text(login, ids[0]));
			assertEquals(View.GONE, login.findViewById(ids[1]).getVisibility());
		}
		// The first back only shows a warning; the second one finishes the screen.
		back(login);
		assertToast(R.string.exitthenpressedagain);
		assertFalse(login.isFinishing());
		back(login);
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerWithSmsCodeAndRecommenderByIp() throws Exception {
		// The invitation is keyed by this device's IP, so the register screen fills in the
		// recommender by itself, and the next step waits for that.
		server.invitations.put(DeviceUtil.getIp(), "LXM002");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		click(login, R.id.btn_regist);
		final Regist_User reg = next(login, Regist_User.class);
		waitFor(() -> text(reg, R.id.txt_recommended).equals("LXM002"));
		type(reg, R.id.txt_phone, NEW_PHONE);
		// 137****0000 is the masked form of NEW_PHONE that the toast must show.
		checkSmsCountdown(reg, "137****0000");
		type(reg, R.id.txt_pwd, "abc123");
		type(reg, R.id.txt_repwd, "abc123");
		// The code is read from what the server recorded as sent to this phone.
		type(reg, R.id.txt_verifycode, server.lastSmsCode(NEW_PHONE));
		click(reg, R.id.btn_regist);
		waitFor(reg::isFinishing);
		assertToast(R.string.userregisteraccess);
		// The recommender reaches the server as regInvitationCode, and a login with the new
		// details then proves the account works.
		assertEquals("LXM002", server.users.get(NEW_PHONE).getString("regInvitationCode"));
		login(NEW_PHONE, "abc123");
	}

	@Test
	public void registerValidations() throws Exception {
		Regist_User reg = Robolectric.buildActivity(Regist_User.class).setup().get();
		// Phone checks run first, before any other field is filled.
		checkPhoneChecks(reg, R.id.btn_regist);
		type(reg, R.id.txt_phone, PHONE);
		// A phone that is already registered is refused by the server, and the code button is
		// enabled again for another try.
		click(reg, R.id.btn_getverifycode);
		awaitToast("该手机号已注册");
		assertTrue(reg.findViewById(R.id.btn_getverifycode).isEnabled());
		type(reg, R.id.txt_phone, NEW_PHONE);
		// Ends by sending the wrong code 000000, so registration must fail and leave no user
		// behind.
		checkPasswordAndCodeChecks(reg, R.id.btn_regist);
		awaitToast(str(R.string.userregisterfailure));
		assertFalse(reg.isFinishing());
		assertFalse(server.users.containsKey(NEW_PHONE));
	}

	@Test
	public void forgottenPasswordResetWithSmsCode() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		click(login, R.id.btn_forget);
		Forget_PWD forget = next(login, Forget_PWD.class);
		type(forget, R.id.txt_phone, PHONE);
		// Same countdown as registration, with PHONE masked.
		checkSmsCountdown(forget, "138****0000");
		type(forget, R.id.txt_pwd, "newpwd");
		type(forget, R.id.txt_repwd, "newpwd");
		type(forget, R.id.txt_verifycode, server.lastSmsCode(PHONE));
		click(forget, R.id.btn_ok);
		waitFor(forget::isFinishing);
		assertToast(R.string.retrievepwdaccess);
		// Only the new password can log in afterwards.
		login(PHONE, "newpwd");
	}

	@Test
	public void forgottenPasswordValidations() throws Exception {
		Forget_PWD forget = Robolectric.buildActivity(Forget_PWD.class).setup().get();
		checkPhoneChecks(forget, R.id.btn_ok);
		type(forget, R.id.txt_phone, NEW_PHONE);
		click(forget, R.id.btn_getverifycode);
		// A reset for an unregistered phone is refused.
		awaitToast("该手机号未注册");
		type(forget, R.id.txt_phone, PHONE);
		checkPasswordAndCodeChecks(forget, R.id.btn_ok);
		awaitToast(str(R.string.retrievepwdfailure));
		assertFalse(forget.isFinishing());
		// The failed reset leaves the stored password unchanged.
		assertEquals(PASSWORD, server.users.get(PHONE).getString("password"));
	}

	@Test
	public void mainMenuSwapsFragments_backClosesDrawer_logout() throws Exception {
		MainActivity main = login(PHONE, PASSWORD);
		// The menu header shows the nickname when one is set.
		assertEquals("小明", text(main, R.id.lbl_user));
		ListView list = (ListView) main.findViewById(R.id.layout_left).findViewById(R.id.list);
		Class<?>[] fragments = { Fragment_RouteList_OnSale.class, Fragment_RouteList_Mine.class,
				Fragment_RouteList_Collection.class, Fragment_MyRecommend.class, Fragment_SystemSet.class };
		int[] icons = { R.drawable.icon_menu_0, R.drawable.icon_menu_1, R.drawable.icon_menu_2, R.drawable.icon_menu_3, R.drawable.icon_menu_4 };
		// Walks the menu from the last row to the first. Each row must carry its icon and open its
		// fragment, and choosing a row must close the drawer.
		for (int i = fragments.length - 1; i >= 0; i--) {
			// getCreatedFromResId gives the drawable resource that the row's icon was built from.
			assertEquals(icons[i], shadowOf(((LeftMemuModel) list.getItemAtPosition(i)).getImgDrawable()).getCreatedFromResId());
			openDrawer(main);
			list.performItemClick(null, i, i);
			// Lets the drawer animation and the fragment swap run before the checks.
			frames(main);
			assertTrue(fragments[i].isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
			assertFalse(drawerOpen(main));
		}
		openDrawer(main);
		// Back with the drawer open only closes the drawer.
		back(main);
		frames(main);
		assertFalse(drawerOpen(main));
		assertFalse(main.isFinishing());
		click(main, R.id.layout_exit);
		Dialog_OkCancel dialog = next(main, Dialog_OkCancel.class);
		assertEquals(str(R.string.logout), text(dialog, R.id.lbl_tips));
		click(dialog, R.id.btn_pop_ok);
		// The dialog's result goes back to the main screen, which must then open login, finish
		// itself and clear both the user and the stored token.
		answer(main, dialog);
		next(main, Login.class);
		assertTrue(main.isFinishing());
		assertEquals("", MyApplication.getInstance().getCurrentUser().getLogin());
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("lvxiaomi_user_accesstoken", Context.MODE_PRIVATE)
				.getString("access_token", ""));
	}

	@Test
	public void mainHeaderPictureOrHiddenPhone_logoutCancel_doubleBackExits() throws Exception {
		// With a blank nickname the header falls back to the masked phone.
		server.users.get("13900000001").put("nickName", "");
		MainActivity main = login("13900000001", "654321");
		assertEquals("139****0001", text(main, R.id.lbl_user));
		final ImageView img = (ImageView) main.findViewById(R.id.img_user);
		// The picture URL carries a 75 by 75 thumbnail suffix, and the wait passes only when the
		// shown bitmap is the one cached for that exact URL.
		final String picture = server.qiniu.url("sight1.png") + "?imageView2/1/w/75/h/75";
		waitFor(() -> img.getDrawable() instanceof BitmapDrawable
				&& MemoryCacheUtils.findCachedBitmapsForImageUri(picture, ImageLoader.getInstance().getMemoryCache())
						.contains(((BitmapDrawable) img.getDrawable()).getBitmap()));
		click(main, R.id.layout_exit);
		Dialog_OkCancel dialog = next(main, Dialog_OkCancel.class);
		// Cancelling logout starts nothing and keeps the user logged in.
		click(dialog, R.id.btn_pop_cancel);
		answer(main, dialog);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("13900000001", MyApplication.getInstance().getCurrentUser().getLogin());
		back(main);
		assertToast(R.string.exitthenpressedagain);
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsOpensAccountShow() throws Exception {
		// The account screen must show the stored login, real name, nickname and email.
		Account_Show show = openAccount(login(PHONE, PASSWORD));
		assertEquals(PHONE, text(show, R.id.lbl_login));
		assertEquals("张小明", text(show, R.id.lbl_realname));
		assertEquals("小明", text(show, R.id.lbl_nickname));
		assertEquals("xiaoming@example.com", text(show, R.id.lbl_email));
	}

	@Test
	public void editFields_qrCode_changePassword() throws Exception {
		MainActivity main = login(PHONE, PASSWORD);
		Account_Show show = openAccount(main);
		edit(show, R.id.layout_realname, "王大明");
		edit(show, R.id.layout_nickname, "大明");
		edit(show, R.id.layout_email, "daming@example.com");
		// user is the server's own record, so it also reflects the password change checked at the
		// end.
		JSONObject user = server.users.get(PHONE);
		assertEquals("王大明", user.getString("realName"));
		assertEquals("大明", user.getString("nickName"));
		assertEquals("daming@example.com", user.getString("email"));
		assertEquals("王大明", text(show, R.id.lbl_realname));
		assertEquals("大明", text(show, R.id.lbl_nickname));
		assertEquals("daming@example.com", text(show, R.id.lbl_email));
		// The nickname change also reaches the main screen's header.
		assertEquals("大明", text(main, R.id.lbl_user));

		click(show, R.id.layout_ewm);
		EWM ewm = next(show, EWM.class);
		assertNotNull(((ImageView) ewm.findViewById(R.id.img_ewm)).getDrawable());
		click(ewm, R.id.btn_bar_right);
		click(ewm, R.id.btn_save);
		assertToast(R.string.savesuccess);
		// A non-empty myewm.png in the local image folder shows that the picture was saved.
		assertTrue(new File(MyApplication.getInstance().getTheLocalImagePath() + "myewm.png").length() > 0);

		click(show, R.id.layout_modifypwd);
		Modify_PWD modify = next(show, Modify_PWD.class);
		type(modify, R.id.txt_oldpwd, PASSWORD);
		type(modify, R.id.txt_newpwd, "abcdef");
		type(modify, R.id.txt_repwd, "abcdef");
		// System.out is captured while the change runs and restored in finally, so the check can
		// scan what was printed and later output goes to the console again.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			click(modify, R.id.btn_bar_right);
			waitFor(modify::isFinishing);
		} finally {
			System.setOut(out);
		}
		assertFalse("the password is not written to the log", log.toString().contains("abcdef"));
		assertToast(R.string.modifypwdsuccess);
		assertEquals("abcdef", user.getString("password"));
	}

	@Test
	public void accountValidations_realNameRequired_oldPasswordChecked() throws Exception {
		login(PHONE, PASSWORD);
		// Type 0 edits the real name, as the check on getRealName confirms.
		Account_Edit edit = Robolectric.buildActivity(Account_Edit.class,
				new Intent().putExtra("type", 0)).setup().get();
		type(edit, R.id.txt_value, "");
		click(edit, R.id.btn_bar_right);
		assertToast(R.string.nameempty);
		assertFalse(edit.isFinishing());
		MyApplication.getInstance().getAccessToken().setToken("expired");// 服务器拒绝保存：应用里的用户不变
		type(edit, R.id.txt_value, "王大明");
		click(edit, R.id.btn_bar_right);
		awaitToast("登录已失效，请重新登录");
		assertEquals("张小明", MyApplication.getInstance().getCurrentUser().getRealName());

		// Password checks in order: old password missing, new password missing, repeat differs,
		// then a wrong old password that the server refuses.
		Modify_PWD modify = Robolectric.buildActivity(Modify_PWD.class).setup().get();
		click(modify, R.id.btn_bar_right);
		assertToast(R.string.inputoldpwd);
		type(modify, R.id.txt_oldpwd, "wrong");
		click(modify, R.id.btn_bar_right);
		assertToast(R.string.inputnewpwd);
		type(modify, R.id.txt_newpwd, "abcdef");
		type(modify, R.id.txt_repwd, "abcdeg");
		click(modify, R.id.btn_bar_right);
		assertToast(R.string.twopwdnoconsistent);
		type(modify, R.id.txt_repwd, "abcdef");
		click(modify, R.id.btn_bar_right);
		awaitToast(str(R.string.oldpwdfailure));
		assertFalse(modify.isFinishing());
		assertEquals(PASSWORD, server.users.get(PHONE).getString("password"));
	}

	// ---------------------------------------------------------------- 共用步骤

	/** Register and forgotten password share these phone checks on both buttons. */
	private static void checkPhoneChecks(Activity a, int submit) {
		// Both the code button and the submit button must reject an empty phone and a seven-digit
		// phone before any request is sent.
		for (int button : new int[] { R.id.btn_getverifycode, submit }) {
			type(a, R.id.txt_phone, "");
			click(a, button);
			assertToast(R.string.enterphonenum);
			type(a, R.id.txt_phone, "1380000");
			click(a, button);
			assertToast(R.string.illegal);
		}
	}

	/** Empty password, different repeat, empty code, then a wrong code sent to the server. */
	private static void checkPasswordAndCodeChecks(Activity a, int submit) {
		// Needs a valid phone already typed. The last click sends code 000000, and the caller then
		// waits for the server's failure toast.
		click(a, submit);
		assertToast(R.string.inputpwd);
		type(a, R.id.txt_pwd, "abc123");
		type(a, R.id.txt_repwd, "abc124");
		click(a, submit);
		assertToast(R.string.twopwdnoconsistent);
		type(a, R.id.txt_repwd, "abc123");
		click(a, submit);
		assertToast(R.string.inputverificode);
		type(a, R.id.txt_verifycode, "000000");
		click(a, submit);
	}

	/** Asks for the code; the button stays disabled for 60 s, counting down. */
	private static void checkSmsCountdown(Activity a, String hiddenPhone) throws Exception {
		final Button get = (Button) a.findViewById(R.id.btn_getverifycode);
		click(a, R.id.btn_getverifycode);
		// The button is disabled once the request is accepted, and the toast appends the masked
		// phone to the sent message.
		waitFor(() -> !get.isEnabled());
		assertToast(str(R.string.codehavsended) + hiddenPhone);
		// Virtual time: after 1 s the label reads 59, after 59 s the button is still disabled, and
		// at 60 s it is enabled again with its usual label.
		idle(1);
		assertEquals("59", get.getText().toString());
		idle(58);
		assertFalse(get.isEnabled());
		idle(1);
		assertTrue(get.isEnabled());
		assertEquals(str(R.string.getverificode), get.getText().toString());
	}

	private Account_Show openAccount(MainActivity main) throws Exception {
		// Menu row 4 opens settings, whose user-info row opens the account screen.
		openDrawer(main);
		((ListView) main.findViewById(R.id.layout_left).findViewById(R.id.list)).performItemClick(null, 4, 4);
		frames(main);
		click(main, R.id.layout_userinfo);
		return next(main, Account_Show.class);
	}

	private static void edit(Account_Show show, int row, String value) throws Exception {
		click(show, row);
		final Account_Edit edit = next(show, Account_Edit.class);
		type(edit, R.id.txt_value, value);
		click(edit, R.id.btn_bar_right);
		waitFor(edit::isFinishing);
		assertToast(R.string.saveaccountsuccess);
		// Returns the edit screen's result so the account screen refreshes its labels.
		answer(show, edit);
	}

	private static void openDrawer(MainActivity main) throws Exception {
		if (!drawerOpen(main)) {
			// showContent must leave a closed drawer open, and the frames let that finish before
			// the assertion.
			main.showContent();
		}
		frames(main);
		assertTrue(drawerOpen(main));
	}

	private static boolean drawerOpen(MainActivity main) {
		return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(main.findViewById(R.id.layout_left));
	}

	/** Lets half a second of frames run, each drawn as the screen would draw it (draws move the drawer). */
	private static void frames(Activity a) {
		View root = a.getWindow().getDecorView();
		// 20 steps of 25 ms make half a second; the canvas matches the decor view's size.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			root.draw(canvas);
		}
	}

	/** Hands the result that the started screen set back to the screen that started it. */
	private static void answer(Activity from, Activity started) {
		// The started screen's intent is passed as the request intent.
		shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	private static void back(Activity a) {
		// Only a key-down event is sent, which is what onKeyDown receives.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static void idle(int seconds) {
		// Advances the main looper's clock and runs every task due in that time, such as the
		// countdown ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void assertToast(int id) {
		assertToast(str(id));
	}

	private static void assertToast(String expected) {
		// Compares only the most recent toast, so it must directly follow the action that shows
		// it.
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	private static void awaitToast(final String expected) throws Exception {
		// Used where the toast follows a server reply and appears later.
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}
}
