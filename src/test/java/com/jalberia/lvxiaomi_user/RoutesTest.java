/*
 * Exercises the route screens through real views against the test backend: MainActivity's drawer
 * switches among the on-sale, bought, favourite and invitation lists, and tests go on into
 * Route_Search, TheRoutel_Detail and the buy flow. Helpers send real touch sequences for
 * pull-to-refresh, tap list rows, open the drawer menu, and cut the network or swap the access
 * token to force failed requests. Tests shape replies by editing the backend's routes, purchases,
 * favorites and users collections directly before pulling. Since replies arrive asynchronously,
 * each step idles the main looper or uses waitFor before asserting.
 */
package com.jalberia.lvxiaomi_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.activity.Dialog_OkCancel;
import com.jalberia.lvxiaomi_user.activity.MainActivity;
import com.jalberia.lvxiaomi_user.activity.MyNoticelist;
import com.jalberia.lvxiaomi_user.activity.PaySuccess;
import com.jalberia.lvxiaomi_user.activity.Route_Search;
import com.jalberia.lvxiaomi_user.activity.TheRoutel_Detail;
import com.jalberia.lvxiaomi_user.model.AccessTokenModel;
import com.jalberia.lvxiaomi_user.model.RouteModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;

import java.io.File;
import java.time.Duration;

import me.dawson.kisstools.utils.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 线路列表（在售、已购、收藏）、我的邀请、线路搜索、线路详情、收藏与购买，经真实界面对接后台替身。 */
public class RoutesTest extends BackendTestBase {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 真实拖动手势：按下、越过触摸阈值、再拖动 dy 像素、松开 */
	private static void drag(View v, int dy) {
		// The first MOVE goes 40 px in the drag direction, crossing the touch threshold, so the
		// later move to y + dy counts as a drag from that point.
		int x = v.getWidth() / 2, y = v.getHeight() / 2, slop = dy > 0 ? 40 : -40;
		long t = SystemClock.uptimeMillis();
		int[][] steps = { { MotionEvent.ACTION_DOWN, y }, { MotionEvent.ACTION_MOVE, y + slop },
				{ MotionEvent.ACTION_MOVE, y + dy }, { MotionEvent.ACTION_UP, y + dy } };
		for (int[] e : steps) {
			// Every event shares one timestamp; the last argument is metaState 0.
			MotionEvent m = MotionEvent.obtain(t, t, e[0], x, e[1], 0);
			v.dispatchTouchEvent(m);
			// Each obtained event is recycled back to the pool once dispatched.
			m.recycle();
		}
	}

	/** 滚到列表顶部下拉（up 为假）或滚到底部上拉 */
	private static void pull(Activity a, boolean up) {
		ListView list = (ListView) a.findViewById(R.id.list);
		// A pull up needs the last row on screen and a pull down the first; idling lets
		// setSelection take effect before the drag starts.
		list.setSelection(up ? list.getCount() - 1 : 0);
		idle();
		// -400 drags the finger upward (load next page), +400 downward (reload page 0).
		drag(a.findViewById(R.id.main_pull_refresh_view), up ? -400 : 400);
	}

	private static int count(Activity a) {
		// Counts adapter items, not child views, so rows scrolled off screen are included.
		return ((ListView) a.findViewById(R.id.list)).getAdapter().getCount();
	}

	private static RouteModel row(Activity a, int i) {
		return (RouteModel) ((ListView) a.findViewById(R.id.list)).getAdapter().getItem(i);
	}

	private static void tap(Activity a, int listId, int i) {
		ListView list = (ListView) a.findViewById(listId);
		// getChildAt indexes visible children only, hence the subtraction; for an off-screen row
		// it yields null and the click goes by position alone.
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
		idle();
	}

	/** 打开抽屉，点菜单第 item 项 */
	private static void menu(MainActivity main, int item) {
		// Unlike switchNow, this opens the drawer first and idles afterwards, so pending replies
		// are handled.
		main.findViewById(R.id.btn_bar_left).performClick();
		ListView menu = (ListView) main.findViewById(R.id.layout_left).findViewById(R.id.list);
		// getChildAt(item) relies on the whole menu being on screen, with the first visible row at
		// position 0.
		menu.performItemClick(menu.getChildAt(item), item, item);
		idle();
	}

	/** 点抽屉菜单第 item 项并立即换上该页，主线程不处理其间到达的回复 */
	private static void switchNow(MainActivity main, int item) {
		ListView menu = (ListView) main.findViewById(R.id.layout_left).findViewById(R.id.list);
		menu.performItemClick(menu.getChildAt(item), item, item);
		// The fragment swap is forced synchronously without idling the looper, so replies meant
		// for the previous page are still queued when the next switch happens.
		main.getSupportFragmentManager().executePendingTransactions();
	}

	/** 上拉下一页：断网一次、请求失败一次之后，再上拉取到的仍是下一页，共 n 行 */
	private static void pullUpAfterFailures(final Activity a, final int n) throws Exception {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// The active network is saved and cleared, so the first pull runs with no connection and
		// must not load a page.
		shadowOf(cm).setActiveNetworkInfo(null);
		pull(a, true);
		shadowOf(cm).setActiveNetworkInfo(net);
		AccessTokenModel token = MyApplication.getInstance().getAccessToken();
		String saved = token.getToken();
		// A token the backend refuses makes the second pull fail; the real one is restored after
		// the request finishes.
		token.setToken("expired");
		pull(a, true);
		// Waiting for the latest dialog to close keeps the failed reply from racing with the
		// restored token.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		token.setToken(saved);
		pull(a, true);
		// Example: 20 rows shown and 5 more on the server give n = 25; any other count means a
		// failed pull moved or lost the page.
		waitFor(() -> count(a) == n);
	}

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static int icon(Activity a, int id) {
		// getCreatedFromResId gives the drawable resource the image was set from, so icons are
		// compared with R.drawable ids.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** 登录，等在售列表的4条线路 */
	private MainActivity main(String phone, String password) throws Exception {
		final MainActivity main = login(phone, password);
		// The seed holds four on-sale routes, all on page 0.
		waitFor(() -> count(main) == 4);
		return main;
	}

	/** 在售列表第 i 行进详情，等详情、相册、评论都到 */
	private TheRoutel_Detail detail(MainActivity main, int i) throws Exception {
		tap(main, R.id.list, i);
		final TheRoutel_Detail d = next(main, TheRoutel_Detail.class);
		// Only title and price are awaited here; callers wait separately for banner dots, comments
		// or section text.
		waitFor(() -> text(d, R.id.lbl_title).length() > 0 && !text(d, R.id.lbl_price).isEmpty());
		return d;
	}

	/** 种子线路2复制 n 条，新 id 从 100 起 */
	private void addRoutes(int n) throws Exception {
		// Each copy is rebuilt from the JSON text of the route at index 1, so changing its id
		// leaves the original untouched; copies are appended after the seeded routes.
		for (int i = 0; i < n; i++)
			server.routes.add(new JSONObject(server.routes.get(1).toString()).put("id", 100 + i));
	}

	private void buy(int routeId) throws Exception {
		// Every purchase gets id 500, so repeated calls give rows sharing that buyId; where this
		// is called in a loop, only the row count matters.
		server.purchases.add(new JSONObject().put("id", 500).put("login", PHONE).put("routeId", routeId));
	}

	private static void confirm(Activity a) {
		// The buy confirmation is a Dialog_OkCancel started for result; answering RESULT_OK plays
		// the OK button.
		ShadowActivity.IntentForResult dialog = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Dialog_OkCancel.class.getName(), dialog.intent.getComponent().getClassName());
		shadowOf(a).receiveResult(dialog.intent, Activity.RESULT_OK, null);
	}

	// ------------------------------------------------------------ 在售线路

	@Test
	public void onSaleListPagesReloadsSearchesAndOpensDetail() throws Exception {
		// 4 seeded plus 21 copies make 25 routes: page 0 shows 20, and the next page brings the
		// remaining 5.
		addRoutes(21);
		final MainActivity main = login(PHONE, PASSWORD);
		waitFor(() -> count(main) == 20);
		View first = ((ListView) main.findViewById(R.id.list)).getChildAt(0);
		assertEquals("杭州西湖三日游", ((TextView) first.findViewById(R.id.lbl_title)).getText().toString());
		assertEquals("3天", ((TextView) first.findViewById(R.id.lbl_days)).getText().toString());
		assertEquals("3", ((TextView) first.findViewById(R.id.lbl_pl)).getText().toString());
		pullUpAfterFailures(main, 25);
		tap(main, R.id.list, 24);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(TheRoutel_Detail.class.getName(), open.getComponent().getClassName());
		// Row 24 is the last copy, id 100 + 20 = 120; on-sale rows open the detail with buyId 0.
		assertEquals(120, open.getIntExtra("id", 0));
		assertEquals(0, open.getIntExtra("buyId", -1));
		// Removing indices 1 to 24 leaves only the first seeded route, so the reload must shrink
		// the list to 1 row rather than keep or append.
		server.routes.subList(1, 25).clear();
		pull(main, false);// 重新加载第0页
		waitFor(() -> count(main) == 1);

		main.findViewById(R.id.btn_bar_right).performClick();
		// showType identifies the list the search was opened from: 0 here, 2 from bought, 1 from
		// favourites.
		assertEquals(0, next(main, Route_Search.class).getIntent().getIntExtra("showType", -1));
	}

	// ------------------------------------------------------------ 线路详情

	@Test
	public void routeDetailShowsRouteBannerSectionsAndComments() throws Exception {
		final MainActivity main = main(PHONE, PASSWORD);
		final TheRoutel_Detail d = detail(main, 0);
		final ViewGroup dots = (ViewGroup) d.findViewById(R.id.layout_pageindex);
		// Three dots and a comment tab labelled 评价(3) show that the album and comment replies have
		// both arrived.
		waitFor(() -> dots.getChildCount() == 3 && text(d, R.id.btn_tabbar_2).equals("评价(3)"));
		assertEquals("杭州西湖三日游", text(d, R.id.lbl_title));
		assertEquals("99.00", text(d, R.id.lbl_price));
		assertEquals("3", text(d, R.id.lbl_plnum));
		assertEquals(View.VISIBLE, visibility(d, R.id.layout_pageindex));
		assertEquals(R.drawable.bg_round_pageindex_sel, background(dots.getChildAt(0)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));// 轮播翻到第2张
		assertEquals(1, ((ViewPager) d.findViewById(R.id.picView)).getCurrentItem());
		assertEquals(R.drawable.bg_round_pageindex_unsel, background(dots.getChildAt(0)));
		assertEquals(R.drawable.bg_round_pageindex_sel, background(dots.getChildAt(1)));
		// The feature section is a web view pointed at the route's feature page, here for route 1.
		assertTrue(shadowOf((WebView) d.findViewById(R.id.web_ts)).getLastLoadedUrl().endsWith("/trip_route/1/feature"));
		assertEquals(View.VISIBLE, visibility(d, R.id.layout_p1));

		d.findViewById(R.id.btn_tabbar_1).performClick();
		assertEquals(View.GONE, visibility(d, R.id.layout_p1));
		assertEquals(View.VISIBLE, visibility(d, R.id.layout_p2));
		assertEquals("线路特色", text(d, R.id.lbl_detail_title_0));
		assertEquals("注意事项", text(d, R.id.lbl_detail_title_6));
		d.findViewById(R.id.layout_detail_head_0).performClick();
		assertEquals(View.VISIBLE, visibility(d, R.id.layout_detail_content_0));
		waitFor(() -> text(d, R.id.lbl_content_0).contains("西湖十景"));
		assertEquals(R.drawable.icon_down, icon(d, R.id.img_right_0));
		d.findViewById(R.id.layout_detail_head_0).performClick();
		assertEquals(View.GONE, visibility(d, R.id.layout_detail_content_0));
		assertEquals(R.drawable.icon_right, icon(d, R.id.img_right_0));

		d.findViewById(R.id.btn_tabbar_2).performClick();
		assertEquals(View.GONE, visibility(d, R.id.layout_p2));
		ListView comments = (ListView) d.findViewById(R.id.list2);
		assertEquals(View.VISIBLE, comments.getVisibility());
		assertEquals(3, comments.getAdapter().getCount());
		View root = d.getWindow().getDecorView();
		// The decor view is measured and laid out at 480x800 so the list's child count comes from
		// a real layout pass.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		assertEquals("every comment row is laid out inside the scroll view", 3, comments.getChildCount());
		// getView with a null convertView inflates a fresh row, independent of what is on screen.
		View c = comments.getAdapter().getView(0, null, comments);
		assertEquals("139****0001", ((TextView) c.findViewById(R.id.lbl_phone)).getText().toString());
		assertEquals("讲解很详细，跟着走不累。", ((TextView) c.findViewById(R.id.lbl_info)).getText().toString());
		d.findViewById(R.id.btn_tabbar_0).performClick();
		assertEquals(View.VISIBLE, visibility(d, R.id.layout_p1));
		assertEquals(View.GONE, comments.getVisibility());
	}

	@Test
	public void onSaleNoticeEntryAndRedPointFollowActiveRouteAndNewNotices() throws Exception {
		// Written before login so the on-sale page sees an active route on its first load.
		FileUtil.writeToRom("myActivateRoute.json", "{\"id\":1,\"routeName\":\"杭州西湖三日游\",\"activated\":true}");
		final MainActivity main = main(PHONE, PASSWORD);
		assertEquals(View.VISIBLE, visibility(main, R.id.layout_mynoticelist));
		assertEquals(View.GONE, visibility(main, R.id.view_redpoint));
		FileUtil.writeShared("lvxiaomi_user_system", 1, "lvxiaomi_user_newmsg");// 收到新提醒（JPushReceiver）
		// The flag is written first, then message 4372 is sent to the main handler; the red point
		// must appear only after that.
		main.handler.sendEmptyMessage(4372);
		idle();
		assertEquals(View.VISIBLE, visibility(main, R.id.view_redpoint));
		menu(main, 1);// 已购线路加载时按保存的标记显示红点
		assertEquals(View.VISIBLE, visibility(main, R.id.view_redpoint));
		main.findViewById(R.id.layout_mynoticelist).performClick();
		assertEquals(MyNoticelist.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		MyApplication.getInstance().stopNoteService();// 结束行程（MyNoticelist）
		// After the note service stops, message 4373 must hide the notice entry.
		main.handler.sendEmptyMessage(4373);
		idle();
		assertEquals(View.GONE, visibility(main, R.id.layout_mynoticelist));
	}

	@Test
	public void onSaleListKeepsRowsOnEmptyPageOrErrorAndShowsEmptyState() throws Exception {
		final MainActivity main = main(PHONE, PASSWORD);
		// All 4 seeded routes fit on page 0, so page 1 comes back empty and the rows already shown
		// must stay.
		pull(main, true);// 第1页为空
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(4, count(main));
		String token = MyApplication.getInstance().getAccessToken().getToken();
		MyApplication.getInstance().getAccessToken().setToken("expired");
		// A refused reload of page 0 keeps the old rows and does not show the empty view.
		pull(main, false);
		waitFor(() -> "登录已失效，请重新登录".equals(toast()));
		assertEquals(4, count(main));
		assertEquals(View.GONE, visibility(main, R.id.layout_noroute));
		MyApplication.getInstance().getAccessToken().setToken(token);
		// With no routes on the server a successful reload yields 0 rows, and only then does
		// layout_noroute appear.
		server.routes.clear();
		pull(main, false);
		waitFor(() -> count(main) == 0);
		assertEquals(View.VISIBLE, visibility(main, R.id.layout_noroute));
	}

	// ------------------------------------------------------------ 已购线路

	@Test
	public void boughtListShowsPurchaseAndOpensItsDetail() throws Exception {
		final MainActivity main = main(PHONE, PASSWORD);
		for (int item : new int[] { 1, 2, 3, 0 })// 回复到达前又换了页：已离开的页不再处理回复
			switchNow(main, item);
		// Every dialog shown during the quick switches must end up closed, so no request is left
		// hanging on a page that was left.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		menu(main, 1);
		waitFor(() -> visibility(main, R.id.layout_noroute) == View.VISIBLE);
		assertEquals("去看看线路", text(main, R.id.btn_go));
		buy(1);
		// The purchase is added after the empty list was shown, so only a pull-down reload brings
		// the row in.
		pull(main, false);
		waitFor(() -> count(main) == 1);
		assertEquals(View.GONE, visibility(main, R.id.layout_noroute));
		assertEquals("杭州西湖三日游", row(main, 0).getRouteName());
		tap(main, R.id.list, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(1, open.getIntExtra("id", 0));
		// Bought rows pass the purchase id 500 along with the route id 1.
		assertEquals(500, open.getIntExtra("buyId", 0));
		main.findViewById(R.id.btn_bar_right).performClick();
		assertEquals(2, next(main, Route_Search.class).getIntent().getIntExtra("showType", -1));
		// With the earlier purchase this makes 21: 20 on page 0 and one on the next page.
		for (int i = 0; i < 20; i++)
			buy(1);
		pull(main, false);
		waitFor(() -> count(main) == 20);
		pullUpAfterFailures(main, 21);
		// btn_go switches back to the on-sale list, which shows the 4 seeded routes again.
		main.findViewById(R.id.btn_go).performClick();// 去在售列表
		idle();
		waitFor(() -> count(main) == 4);
	}

	// ------------------------------------------------------------ 收藏

	@Test
	public void favouritesListReloadsWhenFavouriteChanges() throws Exception {
		final MainActivity main = main(PHONE, PASSWORD);
		menu(main, 2);
		// The seed's only favourite is route 2.
		waitFor(() -> count(main) == 1);
		assertEquals("成都美食两日游", row(main, 0).getRouteName());
		tap(main, R.id.list, 0);
		final TheRoutel_Detail d = next(main, TheRoutel_Detail.class);
		waitFor(() -> icon(d, R.id.btn_bar_right) == R.drawable.icon_collected);
		d.findViewById(R.id.btn_bar_right).performClick();
		// The favourites list behind the open detail reloads by itself when the favourite is
		// removed, without a pull.
		waitFor(() -> count(main) == 0);
		assertEquals(View.VISIBLE, visibility(main, R.id.layout_noroute));
		d.findViewById(R.id.btn_bar_right).performClick();
		waitFor(() -> count(main) == 1);
		main.findViewById(R.id.btn_bar_right).performClick();
		assertEquals(1, next(main, Route_Search.class).getIntent().getIntExtra("showType", -1));
		// With the seeded favourite this gives 21 rows, one past the first page.
		for (int i = 0; i < 20; i++)
			server.favorites.add(new JSONObject().put("id", 600 + i).put("login", PHONE).put("routeId", 1));
		pull(main, false);
		waitFor(() -> count(main) == 20);
		pullUpAfterFailures(main, 21);
	}

	// ------------------------------------------------------------ 我的邀请

	@Test
	public void invitationsListTheUsersWhoUsedMyCode() throws Exception {
		final MainActivity main = main(PHONE, PASSWORD);
		menu(main, 3);
		waitFor(() -> count(main) == 1);
		assertEquals("我的邀请", text(main, R.id.title));
		View row = ((ListView) main.findViewById(R.id.list)).getChildAt(0);
		assertEquals("139****0001", ((TextView) row.findViewById(R.id.lbl_phone)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.lbl_createdat)).getText().toString().startsWith("注册时间：2025-01-"));
		assertEquals(View.GONE, visibility(main, R.id.layout_noroute));
		// Twenty more users registered with code LXM001 (13700000010 to 13700000029) join the
		// seeded one for 21 invitations.
		for (int i = 0; i < 20; i++)
			server.users.put("137000000" + (10 + i), new JSONObject().put("login", "137000000" + (10 + i)).put("regInvitationCode", "LXM001"));
		pull(main, false);
		waitFor(() -> count(main) == 20);
		pullUpAfterFailures(main, 21);

		// A second login as another user, whose invitation list must stay empty.
		final MainActivity other = main("13900000001", "654321");// 没人用她的邀请码
		menu(other, 3);
		waitFor(() -> visibility(other, R.id.layout_noroute) == View.VISIBLE);
		assertEquals(0, count(other));
	}

	// ------------------------------------------------------------ 搜索

	private Route_Search search(MainActivity main) {
		main.findViewById(R.id.btn_bar_right).performClick();
		return next(main, Route_Search.class);
	}

	private static void type(Route_Search s, String key) {
		EditText box = (EditText) s.findViewById(R.id.txt_search);
		box.setText(key);
		// The search runs through the editor action, as if the keyboard's search key was pressed.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void searchHighlightsKeywordAndKeepsHistory() throws Exception {
		final MainActivity main = main(PHONE, PASSWORD);
		final Route_Search s = search(main);
		// No history yet, so the key list starts hidden.
		assertEquals(View.GONE, visibility(s, R.id.keylist));
		type(s, "西湖");
		waitFor(() -> count(s) == 1);
		assertEquals(View.VISIBLE, visibility(s, R.id.main_pull_refresh_view));
		ListView list = (ListView) s.findViewById(R.id.list);
		Spanned title = (Spanned) ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.lbl_title)).getText();
		assertEquals("杭州西湖三日游", title.toString());
		ForegroundColorSpan[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		// 西湖 sits at characters 2 to 4 of 杭州西湖三日游, so there is exactly one span over [2, 4).
		assertEquals(2, title.getSpanStart(spans[0]));
		assertEquals(4, title.getSpanEnd(spans[0]));
		s.finish();

		final Route_Search again = search(main);// 历史：西湖、清除
		ListView keys = (ListView) again.findViewById(R.id.keylist);
		assertEquals(View.VISIBLE, keys.getVisibility());
		assertEquals(2, keys.getAdapter().getCount());
		assertEquals("清除搜索记录", ((TextView) keys.getChildAt(1).findViewById(R.id.lbl_name)).getText().toString());
		tap(again, R.id.keylist, 0);
		waitFor(() -> count(again) == 1);
		assertEquals("西湖", text(again, R.id.txt_search));
		// Searching a stored key again adds no duplicate: still one key plus the clear row.
		assertEquals(2, keys.getAdapter().getCount());
		tap(again, R.id.list, 0);
		assertEquals(1, shadowOf(again).getNextStartedActivity().getIntExtra("id", 0));
		tap(again, R.id.keylist, 1);
		// The clear row empties the history list and deletes its file as well.
		assertEquals(0, keys.getAdapter().getCount());
		assertFalse(FileUtil.exists("mySearchKey.json"));
	}

	@Test
	public void searchFindsInEachListTypeAndSkipsRepeatedOrEmptyKeys() throws Exception {
		buy(1);
		final MainActivity main = main(PHONE, PASSWORD);
		menu(main, 2);// 收藏
		waitFor(() -> count(main) == 1);
		final Route_Search fav = search(main);
		type(fav, "美食");
		waitFor(() -> count(fav) == 1);
		// Route 2 is the seeded favourite, found by 美食.
		assertEquals(2, row(fav, 0).getId());
		type(fav, "西湖");// 收藏里没有：清掉上次的结果，显示历史
		waitFor(() -> visibility(fav, R.id.keylist) == View.VISIBLE);
		assertEquals(0, count(fav));
		menu(main, 1);// 已购
		waitFor(() -> count(main) == 1);
		final Route_Search mine = search(main);
		type(mine, "西湖");
		waitFor(() -> count(mine) == 1);
		assertEquals(1, row(mine, 0).getId());
		assertEquals(500, row(mine, 0).getBuyId());
		// History is shared across list types: the keys typed in the favourites search show up
		// here too.
		assertEquals(3, ((ListView) mine.findViewById(R.id.keylist)).getAdapter().getCount());// 美食、西湖、清除
		EditText box = (EditText) mine.findViewById(R.id.txt_search);
		box.setText("");
		// An empty key is not handled, so the editor action returns false.
		assertFalse(mine.onEditorAction(box, EditorInfo.IME_ACTION_SEARCH, null));
	}

	// ------------------------------------------------------------ 详情的分支

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)// 解码真实的图片：不是图片时得到 null
	public void detailShowsOnlyWhatTheRouteHas() throws Exception {
		// Buying route 2 makes its detail, opened later from row 1, show the bought layout.
		buy(2);
		// 线路3：没有主图、相册请求出错，详情里的图不是图片
		server.routes.get(2).put("mainPicture", "").put("album", new JSONArray().put((Object) null)).getJSONArray("detailItems").getJSONObject(0)
				.put("itemContent", "<img src=\"http://127.0.0.1:" + server.getPort() + "/api/user/invitation_down?ip=127.0.0.1\">");
		final MainActivity main = main(PHONE, PASSWORD);
		final TheRoutel_Detail none = detail(main, 2);
		// Route 3 must still fill its first section text while the failed album request shows its
		// error toast.
		waitFor(() -> String.valueOf(toast()).startsWith("请求内容有误") && text(none, R.id.lbl_content_0).length() > 0);
		final TheRoutel_Detail one = detail(main, 3);// 无相册：一张图，不显示圆点；只有4段详情
		waitFor(() -> visibility(one, R.id.layout_pageindex) == View.GONE && visibility(one, R.id.layout_detail_4) == View.VISIBLE);
		assertEquals("45.50", text(one, R.id.lbl_price));
		assertEquals(View.GONE, visibility(one, R.id.layout_detail_2));
		assertEquals(View.VISIBLE, visibility(one, R.id.layout_bottom_onsale));

		// Marks route 2 as the active trip, so its detail shows the itinerary button as already
		// started and disabled.
		FileUtil.writeToRom("myActivateRoute.json", "{\"id\":2,\"activated\":true}");
		final TheRoutel_Detail bought = detail(main, 1);// 已购且正在进行的行程
		assertEquals(View.VISIBLE, visibility(bought, R.id.layout_bottom_mine));
		assertEquals(View.INVISIBLE, visibility(bought, R.id.layout_bottom_onsale));
		assertEquals("行程已开始", text(bought, R.id.btn_myitinerary));
		assertFalse(bought.findViewById(R.id.btn_myitinerary).isEnabled());
	}

	// ------------------------------------------------------------ 收藏开关

	@Test
	public void favouriteOnAndOffFromDetail() throws Exception {
		final MainActivity main = main(PHONE, PASSWORD);
		final TheRoutel_Detail d = detail(main, 0);
		assertEquals(R.drawable.icon_uncollect, icon(d, R.id.btn_bar_right));
		d.findViewById(R.id.btn_bar_right).performClick();
		waitFor(() -> "收藏成功".equals(toast()));
		assertEquals(R.drawable.icon_collected, icon(d, R.id.btn_bar_right));
		// The seed holds one favourite, so the new one is the second entry, at index 1, for route
		// 1.
		assertEquals(2, server.favorites.size());
		assertEquals(1, server.favorites.get(1).getInt("routeId"));
		d.findViewById(R.id.btn_bar_right).performClick();
		waitFor(() -> "已取消收藏".equals(toast()));
		assertEquals(R.drawable.icon_uncollect, icon(d, R.id.btn_bar_right));
		assertEquals(1, server.favorites.size());
	}

	// ------------------------------------------------------------ 购买

	@Test
	public void buyIsRefusedUnpaidThenSavesRouteDataAndOpensPaySuccess() throws Exception {
		final MainActivity main = main(PHONE, PASSWORD);
		final TheRoutel_Detail d = detail(main, 0);
		d.findViewById(R.id.btn_buy).performClick();
		confirm(d);
		waitFor(() -> "订单未支付".equals(toast()));
		// An unpaid order leaves the detail open.
		assertFalse(d.isFinishing());

		buy(1);// 计费系统记下了付款
		d.findViewById(R.id.btn_buy).performClick();
		confirm(d);
		waitFor(() -> d.isFinishing());
		PaySuccess pay = next(d, PaySuccess.class);
		assertEquals(1, pay.getIntent().getIntExtra("id", 0));
		// The bought route's data is saved as f1.json under the app's files dir; it must carry
		// version 3 and at least one notification.
		JSONObject saved = new JSONObject(FileUtil.readFromRom(new File(d.getFilesDir(), "f1.json").getPath()));
		assertEquals(3, saved.getInt("version"));
		assertTrue(saved.getJSONArray("notifications").length() > 0);
	}
}
