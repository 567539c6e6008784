/*
 * Shows one trip route so the user can buy it or start it as an itinerary. onCreate looks up the
 * views, then loadData reads the route id and buyId from the Intent and starts requests for the
 * route detail (which then requests the photo album), the detail sections and the comments; each
 * callback fills only its own views. The detail sections are HTML built on a single background
 * thread and posted back to the UI thread. Buying, starting and restarting go through dialog
 * activities whose results arrive in onActivityResult, which calls doBuy or activates the route,
 * first downloading the route data through downRouteNoteFile when needed. Scrolling fades the
 * title bar in over the picture pager, and three tab buttons slide an indicator between the
 * panels.
 */
package com.jalberia.lvxiaomi_user.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.adapter.ReViewAdapter;
import com.jalberia.lvxiaomi_user.model.NoteFileModel;
import com.jalberia.lvxiaomi_user.model.ReViewModel;
import com.jalberia.lvxiaomi_user.model.RouteDetalItemModel;
import com.jalberia.lvxiaomi_user.thirdlayout.autoscrollviewpager.AutoScrollViewPager;
import com.jalberia.lvxiaomi_user.thirdlayout.autoscrollviewpager.adapter.ImagePagerAdapter;
import com.jalberia.lvxiaomi_user.thirdlayout.autoscrollviewpager.utils.ListUtils;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.jalberia.lvxiaomi_user.util.MyHttpRestClient;
import com.jalberia.myscrollview.MyScrollView;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.dawson.kisstools.utils.DeviceUtil;
import me.dawson.kisstools.utils.FileUtil;
import me.dawson.kisstools.utils.JSONUtil;
import me.dawson.kisstools.utils.MessageHelper;
import me.dawson.kisstools.utils.MsgToastUtil;
import me.dawson.kisstools.utils.NetworkHelper;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener of every button and section header, and as the scroll
 * listener of the MyScrollView.
 */
public class TheRoutel_Detail extends Activity implements View.OnClickListener,
		MyScrollView.OnScrollListener {
	private RelativeLayout titlebar;
	private ImageButton btn_bar_left, btn_bar_right;
	private TextView lbl_title, lbl_detail_title_0, lbl_detail_title_1,
			lbl_detail_title_2, lbl_detail_title_3, lbl_detail_title_4,
			lbl_detail_title_5, lbl_detail_title_6, lbl_plnum, lbl_devlevel,
			lbl_depname, lbl_price;
	private AutoScrollViewPager picView;
	private RatingBar depname_dealrating;
	private Button btn_tabbar_0, btn_tabbar_1, btn_tabbar_2, btn_myitinerary,
			btn_buy;
	private LinearLayout layout_bottom_mine, layout_bottom_onsale, layout_p1,
			layout_p2, layout_pageindex, layout_detail_0, layout_detail_1,
			layout_detail_2, layout_detail_3, layout_detail_4, layout_detail_5,
			layout_detail_6, layout_detail_head_0, layout_detail_head_1,
			layout_detail_head_2, layout_detail_head_3, layout_detail_head_4,
			layout_detail_head_5, layout_detail_head_6,
			layout_detail_content_0, layout_detail_content_1,
			layout_detail_content_2, layout_detail_content_3,
			layout_detail_content_4, layout_detail_content_5,
			layout_detail_content_6;
	private TextView lbl_content_0, lbl_content_1, lbl_content_2, lbl_content_3, lbl_content_4, lbl_content_5, lbl_content_6;
	private ImageView img_right_0, img_right_1, img_right_2, img_right_3, img_right_4, img_right_5, img_right_6;
	private View view_tab_now;
	private ListView list2;
	private MyScrollView scrollView;
	private WebView web_ts;
	/**
	 * one and two are the x offsets of the second and third tab for the indicator animation, a
	 * third and two thirds of the screen width; tabIndex is the tab now shown (0 to 2); picHeight
	 * is the pager height and also the scroll distance over which the title bar becomes opaque.
	 */
	private int one, two, tabIndex, winWidth, picHeight;
	private Animation animation;
	/**
	 * Route id from the Intent extras; it is part of every request path and of the local file name
	 * f<id>.json, and stays 0 when the Intent has no extras.
	 */
	private int id;
	/**
	 * isCollect and favoriteId change together: a favoriteId above 0 in the detail means
	 * collected, and doFavorite either deletes by favoriteId or stores the id returned by the add
	 * request.
	 */
	private boolean isCollect = false;
	private int favoriteId;
	/**
	 * One progress dialog shared by all requests; any callback that finds it non-null dismisses it
	 * and sets it to null, so it closes when the first response arrives and later callbacks skip
	 * it.
	 */
	private ProgressDialog proDialog = null;
	/**
	 * version is the route file version from the detail response, compared in onActivityResult
	 * with the local copy; theDatetime is the start date from the date picker, passed to
	 * doActivateRoute.
	 */
	private Long version, theDatetime;
	private ArrayList<ReViewModel> listModels2;
	private ReViewAdapter listAdapter2;
	/**
	 * 0 shows the on-sale bar and makes downRouteNoteFile open the payment success page; any other
	 * value shows the itinerary bar and makes it activate the route instead.
	 */
	private int buyId = 0;
	/**
	 * Start x of the tab indicator, the position of the first tab.
	 */
	private int zero = 0;
	private double price = 0;
	/**
	 * Index of the highlighted dot in layout_pageindex; -1 until getIndexView(0) creates the first
	 * dot.
	 */
	private int pageIndex = -1;
	/**
	 * URLs shown by the pager: the main picture first, then the album photos in response order,
	 * each with a dot added to layout_pageindex.
	 */
	private ArrayList<String> imagePagerList;
	private ImagePagerAdapter imagePagerAdapter;

	// 取网络图片
	// One thread builds the detail sections in order, so a repeated order still ends with the later item.
	private final ExecutorService htmlLoader = Executors.newSingleThreadExecutor();

	/**
	 * Called by Html.fromHtml once for each img tag; each image is downloaded in full before it
	 * returns, so one section waits for all of its images in turn.
	 */
	Html.ImageGetter imgGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {

			// Returns null when the URL is malformed, the stream cannot be read or holds no
			// image. Otherwise the bounds are set to the image's own size, because a Drawable
			// built from a stream starts with empty bounds and would draw nothing.
			Drawable drawable = null;
			try {
				URL url = new URL(source);
				InputStream stream = url.openStream();
				drawable = Drawable.createFromStream(stream, ""); // 获取网路图片
				stream.close();
			} catch (Exception e) {
				return drawable;
			}
			if (drawable != null) {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
			}
			return drawable;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before loadData, which uses the views it looks up.
		this.setContentView(R.layout.view_route_detail);
		initView();
		loadData();
	}

	/**
	 * Only looks up views, creates the comment list adapter and wires listeners; no data is shown
	 * yet.
	 */
	@SuppressLint("InflateParams")
	private void initView() {
		titlebar = (RelativeLayout) this.findViewById(R.id.titlebar);
		btn_bar_left = (ImageButton) this.findViewById(R.id.btn_bar_left);
		btn_bar_right = (ImageButton) this.findViewById(R.id.btn_bar_right);
		lbl_title = (TextView) this.findViewById(R.id.lbl_title);
		lbl_plnum = (TextView) this.findViewById(R.id.lbl_plnum);
		lbl_devlevel = (TextView) this.findViewById(R.id.lbl_devlevel);
		lbl_depname = (TextView) this.findViewById(R.id.lbl_depname);
		lbl_price = (TextView) this.findViewById(R.id.lbl_price);
		picView = (AutoScrollViewPager) this.findViewById(R.id.picView);
		depname_dealrating = (RatingBar) this
				.findViewById(R.id.depname_dealrating);
		btn_myitinerary = (Button) this.findViewById(R.id.btn_myitinerary);
		btn_buy = (Button) this.findViewById(R.id.btn_buy);
		btn_tabbar_0 = (Button) this.findViewById(R.id.btn_tabbar_0);
		btn_tabbar_1 = (Button) this.findViewById(R.id.btn_tabbar_1);
		btn_tabbar_2 = (Button) this.findViewById(R.id.btn_tabbar_2);
		view_tab_now = this.findViewById(R.id.view_tab_now);
		layout_bottom_mine = (LinearLayout) this
				.findViewById(R.id.layout_bottom_mine);
		layout_bottom_onsale = (LinearLayout) this
				.findViewById(R.id.layout_bottom_onsale);
		layout_p1 = (LinearLayout) this.findViewById(R.id.layout_p1);
		layout_p2 = (LinearLayout) this.findViewById(R.id.layout_p2);
		layout_pageindex = (LinearLayout) this
				.findViewById(R.id.layout_pageindex);
		scrollView = (MyScrollView) this.findViewById(R.id.scrollView);
		// Scroll positions go to onScroll, which fades the title bar.
		scrollView.setOnScrollListener(this);
		web_ts = (WebView) this.findViewById(R.id.web_ts);
		layout_detail_0 = (LinearLayout) this
				.findViewById(R.id.layout_detail_0);
		layout_detail_head_0 = (LinearLayout) this
				.findViewById(R.id.layout_detail_head_0);
		layout_detail_content_0 = (LinearLayout) this
				.findViewById(R.id.layout_detail_content_0);
		lbl_detail_title_0 = (TextView) this
				.findViewById(R.id.lbl_detail_title_0);
		lbl_content_0 = (TextView) this.findViewById(R.id.lbl_content_0);
		img_right_0 = (ImageView) this.findViewById(R.id.img_right_0);
		layout_detail_1 = (LinearLayout) this
				.findViewById(R.id.layout_detail_1);
		layout_detail_head_1 = (LinearLayout) this
				.findViewById(R.id.layout_detail_head_1);
		layout_detail_content_1 = (LinearLayout) this
				.findViewById(R.id.layout_detail_content_1);
		lbl_detail_title_1 = (TextView) this
				.findViewById(R.id.lbl_detail_title_1);
		lbl_content_1 = (TextView) this.findViewById(R.id.lbl_content_1);
		img_right_1 = (ImageView) this.findViewById(R.id.img_right_1);
		layout_detail_2 = (LinearLayout) this
				.findViewById(R.id.layout_detail_2);
		layout_detail_head_2 = (LinearLayout) this
				.findViewById(R.id.layout_detail_head_2);
		layout_detail_content_2 = (LinearLayout) this
				.findViewById(R.id.layout_detail_content_2);
		lbl_detail_title_2 = (TextView) this
				.findViewById(R.id.lbl_detail_title_2);
		lbl_content_2 = (TextView) this.findViewById(R.id.lbl_content_2);
		img_right_2 = (ImageView) this.findViewById(R.id.img_right_2);
		layout_detail_3 = (LinearLayout) this
				.findViewById(R.id.layout_detail_3);
		layout_detail_head_3 = (LinearLayout) this
				.findViewById(R.id.layout_detail_head_3);
		layout_detail_content_3 = (LinearLayout) this
				.findViewById(R.id.layout_detail_content_3);
		lbl_detail_title_3 = (TextView) this
				.findViewById(R.id.lbl_detail_title_3);
		lbl_content_3 = (TextView) this.findViewById(R.id.lbl_content_3);
		img_right_3 = (ImageView) this.findViewById(R.id.img_right_3);
		layout_detail_4 = (LinearLayout) this
				.findViewById(R.id.layout_detail_4);
		layout_detail_head_4 = (LinearLayout) this
				.findViewById(R.id.layout_detail_head_4);
		layout_detail_content_4 = (LinearLayout) this
				.findViewById(R.id.layout_detail_content_4);
		lbl_detail_title_4 = (TextView) this
				.findViewById(R.id.lbl_detail_title_4);
		lbl_content_4 = (TextView) this.findViewById(R.id.lbl_content_4);
		img_right_4 = (ImageView) this.findViewById(R.id.img_right_4);
		layout_detail_5 = (LinearLayout) this
				.findViewById(R.id.layout_detail_5);
		layout_detail_head_5 = (LinearLayout) this
				.findViewById(R.id.layout_detail_head_5);
		layout_detail_content_5 = (LinearLayout) this
				.findViewById(R.id.layout_detail_content_5);
		lbl_detail_title_5 = (TextView) this
				.findViewById(R.id.lbl_detail_title_5);
		lbl_content_5 = (TextView) this.findViewById(R.id.lbl_content_5);
		img_right_5 = (ImageView) this.findViewById(R.id.img_right_5);
		layout_detail_6 = (LinearLayout) this
				.findViewById(R.id.layout_detail_6);
		layout_detail_head_6 = (LinearLayout) this
				.findViewById(R.id.layout_detail_head_6);
		layout_detail_content_6 = (LinearLayout) this
				.findViewById(R.id.layout_detail_content_6);
		lbl_detail_title_6 = (TextView) this
				.findViewById(R.id.lbl_detail_title_6);
		lbl_content_6 = (TextView) this.findViewById(R.id.lbl_content_6);
		img_right_6 = (ImageView) this.findViewById(R.id.img_right_6);
		// All seven section headers share onClick, which toggles the matching content layout and
		// arrow icon.
		layout_detail_head_0.setOnClickListener(this);
		layout_detail_head_1.setOnClickListener(this);
		layout_detail_head_2.setOnClickListener(this);
		layout_detail_head_3.setOnClickListener(this);
		layout_detail_head_4.setOnClickListener(this);
		layout_detail_head_5.setOnClickListener(this);
		layout_detail_head_6.setOnClickListener(this);
		list2 = (ListView) this.findViewById(R.id.list2);
		// The adapter keeps this list, so getPLList appends to it and calls notifyDataSetChanged
		// instead of building a new list.
		listModels2 = new ArrayList<ReViewModel>();
		listAdapter2 = new ReViewAdapter(this, listModels2);
		list2.setAdapter(listAdapter2);
		btn_bar_left.setOnClickListener(this);
		btn_bar_right.setOnClickListener(this);
		btn_myitinerary.setOnClickListener(this);
		btn_buy.setOnClickListener(this);
		btn_tabbar_0.setOnClickListener(this);
		btn_tabbar_1.setOnClickListener(this);
		btn_tabbar_2.setOnClickListener(this);
	}

	/**
	 * Sets up sizes and the pager, then reads id and buyId from the Intent and picks the bottom
	 * bar before starting the three requests.
	 */
	private void loadData() {
		btn_bar_left.setImageResource(R.drawable.icon_back2);
		btn_bar_right.setImageResource(R.drawable.icon_uncollect);
		int screenWidth = DeviceUtil.getWidth_px();
		// With a 1080 px screen, one is 360 and two is 720.
		one = screenWidth / 3;
		two = one * 2;
		tabIndex = 0;
		depname_dealrating.setRating(5);
		winWidth = DeviceUtil.getWidth_px();
		// 16:9 pager: a 1080 px width gives 9.0 * 1080 / 16 = 607.5, cast down to 607.
		picHeight = (int) (9.0 * winWidth / 16.0);
		RelativeLayout.LayoutParams params_img = new RelativeLayout.LayoutParams(winWidth, picHeight);
		picView.setLayoutParams(params_img);
		imagePagerList = new ArrayList<String>();
		imagePagerAdapter = new ImagePagerAdapter(this, imagePagerList, winWidth);
		picView.setAdapter(imagePagerAdapter);
		// Interval in milliseconds; scrolling itself starts after the album loads and on each
		// onResume.
		picView.setInterval(2000);
		picView.setOnPageChangeListener(new pageChangeListener());
		Bundle bd = this.getIntent().getExtras();
		// Without extras nothing is requested and id stays 0.
		if (bd != null) {
			id = bd.getInt("id");
			buyId = bd.getInt("buyId");
			if(buyId==0){
				layout_bottom_mine.setVisibility(View.INVISIBLE);
				layout_bottom_onsale.setVisibility(View.VISIBLE);
			}else{
				layout_bottom_mine.setVisibility(View.VISIBLE);
				layout_bottom_onsale.setVisibility(View.INVISIBLE);
				JSONObject activejson= MyApplication.readJSONFileReturnJSONObject("myActivateRoute.json");
				// The route counts as started only when the local activation file exists, is
				// marked activated and names this same id; otherwise the button offers to start
				// it.
				if(activejson!=null&&JSONUtil.getBoolean(activejson, "activated")&&JSONUtil.getInt(activejson, "id")==id){
					btn_myitinerary.setEnabled(false);
					btn_myitinerary.setText(this.getString(R.string.strokestarted));
					btn_myitinerary.setBackgroundResource(R.drawable.bg_corner_grey_buy);
				}else{
					btn_myitinerary.setEnabled(true);
					btn_myitinerary.setText(this.getString(R.string.startstroke));
					btn_myitinerary.setBackgroundResource(R.drawable.bg_corner_blue_buy);
				}
			}
			// The three requests run at the same time and may answer in any order.
			this.loadRouteDetail();
			this.getDetail_items();
			this.getPLList();
		}
	}

	/**
	 * Without network it only shows a message, so the album is never requested either. Otherwise
	 * it fills title, price, the feature web page, the main picture and the collected state from
	 * the route detail.
	 */
	private void loadRouteDetail() {
		if (!NetworkHelper.checkNetWorkStatus()) {
			MsgToastUtil.MsgBox(this, getString(R.string.nonetworkconnection));
		} else {
			// Reuses a dialog still open from an earlier request instead of stacking a second one.
			if (proDialog == null) {
				proDialog = MessageHelper
						.showProgress(this, null,
								getString(R.string.loading), false, true,
								R.drawable.loading);
			}
			MyHttpRestClient.get("api/user/trip_routes/" + this.id,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (proDialog != null) {
								proDialog.dismiss();
								proDialog = null;
							}
							// MyApplication.success judges the status code together with the body;
							// on false the response goes to showMsgInfo.
							if (MyApplication.success(statusCode, response)) {
								JSONObject jsonObject = JSONUtil.getJSONObject(
										response, "content");
								if (jsonObject != null) {
									// Developer level and name are fixed text, not read from the
									// response.
									lbl_devlevel.setText("5");
									lbl_depname
											.setText(getString(R.string.developer));
									version = JSONUtil.getLong(jsonObject,
											"version"); // 文件版本
									lbl_title.setText(JSONUtil.getString(
											jsonObject, "routeName"));
									price = JSONUtil.getDouble(jsonObject,
											"currentPrice");
									// %.2f gives two decimals in the default locale, e.g. 12.5
									// shows as 12.50; price is kept for the buy request.
									lbl_price
											.setText(String.format("%.2f", price));
									String ts_url = "http://mp.travelguide.example/view/trip_route/"
											+ JSONUtil.getInt(jsonObject, "id")
											+ "/feature";
									web_ts.loadUrl(ts_url);
									// The main picture goes first in the list and gets dot 0,
									// which getIndexView marks as selected.
									if (!JSONUtil.getString(jsonObject,
											"mainPicture").equals("")) {
										String imgStr = JSONUtil.getString(
												jsonObject, "mainPicture");
										imagePagerList.add(imgStr);
										layout_pageindex
												.addView(getIndexView(0));
									}
									favoriteId = JSONUtil.getInt(jsonObject,
											"favoriteId");
									if (favoriteId > 0) {
										isCollect = true;
										btn_bar_right
												.setImageResource(R.drawable.icon_collected);
									} else {
										isCollect = false;
										btn_bar_right
												.setImageResource(R.drawable.icon_uncollect);
									}
									// The album is requested only after the detail succeeds, so
									// its photos follow the main picture in imagePagerList; when
									// the detail fails the pager stays empty.
									loadPicList();
								}
							} else {
								MyApplication
										.showMsgInfo(statusCode, response,
												getString(R.string.lineloadfailure));
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							if (proDialog != null) {
								proDialog.dismiss();
								proDialog = null;
							}
							// JsonHttpResponseHandler reports a non-JSON body through this String
							// overload and a JSON error body through the next one, so both must
							// close the dialog.
							MyApplication.showMsgInfo(statusCode,
									getString(R.string.lineloadfailure));
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							if (proDialog != null) {
								proDialog.dismiss();
								proDialog = null;
							}
							MyApplication.showMsgInfo(statusCode,
									errorResponse,
									getString(R.string.lineloadfailure));
						}
					});
		}
	}

	/**
	 * Appends the album photos after the main picture, then starts the pager. All outcomes,
	 * success or failure, refresh the adapter, start auto-scroll and set the dots' visibility from
	 * the final image count.
	 */
	private void loadPicList() {
		MyHttpRestClient.get("api/user/trip_routes/" + this.id + "/album",
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (proDialog != null) {
							proDialog.dismiss();
							proDialog = null;
						}
						if (MyApplication.success(statusCode, response)) {
							JSONArray jsonArray = JSONUtil.getJSONArray(
									response, "content");
							// Dot index i + 1 follows the main picture's dot 0.
							if (jsonArray != null && jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = JSONUtil
											.getJSONObject(jsonArray, i);
									String picStr = JSONUtil.getString(
											jsonObject, "photoPath");
									imagePagerList.add(picStr);
									layout_pageindex.addView(getIndexView(i + 1));
								}
							}
							// Notify first so the pager knows the new count before setCurrentItem.
							imagePagerAdapter.notifyDataSetChanged();
							picView.setCurrentItem(0);
							picView.startAutoScroll();
							// A single image hides the dots; with none or several they stay
							// visible.
							if (imagePagerList.size() == 1) {
								layout_pageindex.setVisibility(View.GONE);
							}else{
								layout_pageindex.setVisibility(View.VISIBLE);
							}
						} else {
							MyApplication.showMsgInfo(statusCode, response,
									getString(R.string.lineloadfailure));
							imagePagerAdapter.notifyDataSetChanged();
							// Takes the largest multiple of the image count that is not above
							// 1073741823. With 2 images the remainder is 1, so the pager jumps to
							// 1073741822. This path is reached even when the album request failed,
							// so it uses whatever images are already in imagePagerList, which may
							// be none; the count is then taken as 1.
							picView.setCurrentItem(1073741823
									- 1073741823
									% Math.max(1, ListUtils.getSize(imagePagerList)));
							picView.startAutoScroll();
							if (imagePagerList.size() == 1) {
								layout_pageindex.setVisibility(View.GONE);
							}else{
								layout_pageindex.setVisibility(View.VISIBLE);
							}
						}
					}

					@Override
					public void onFailure(int statusCode,
							Header[] headers, String responseString,
							Throwable throwable) {
						// A failed album request still starts the pager, so a main picture already
						// added can show alone.
						if (proDialog != null) {
							proDialog.dismiss();
							proDialog = null;
						}
						MyApplication.showMsgInfo(statusCode,
								getString(R.string.lineloadfailure));
						imagePagerAdapter.notifyDataSetChanged();
						// Same position rule as in the failure branch of onSuccess; with 3 images
						// 1073741823 % 3 is 0, so the pager jumps to 1073741823 itself.
						picView.setCurrentItem(1073741823
								- 1073741823
								% Math.max(1, ListUtils.getSize(imagePagerList)));
						picView.startAutoScroll();
						if (imagePagerList.size() == 1) {
							layout_pageindex.setVisibility(View.GONE);
						}else{
							layout_pageindex.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFailure(int statusCode,
							Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						if (proDialog != null) {
							proDialog.dismiss();
							proDialog = null;
						}
						MyApplication.showMsgInfo(statusCode,
								errorResponse,
								getString(R.string.lineloadfailure));
						imagePagerAdapter.notifyDataSetChanged();
						// Reached for a JSON error body; the pager starts with whatever images the
						// detail already added.
						picView.setCurrentItem(1073741823
								- 1073741823
								% Math.max(1, ListUtils.getSize(imagePagerList)));
						picView.startAutoScroll();
						if (imagePagerList.size() == 1) {
							layout_pageindex.setVisibility(View.GONE);
						}else{
							layout_pageindex.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/**
	 * Fills up to seven fixed sections from the detail items: each item's title is set at once and
	 * its HTML content is queued for showHtml.
	 */
	private void getDetail_items() {
		MyHttpRestClient.get("api/user/trip_routes/" + this.id
				+ "/detail_items", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (proDialog != null) {
					proDialog.dismiss();
					proDialog = null;
				}
				if (MyApplication.success(statusCode, response)) {
					JSONArray jsonArray = JSONUtil.getJSONArray(response,
							"content");
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = JSONUtil.getJSONObject(
									jsonArray, i);
							RouteDetalItemModel model = new RouteDetalItemModel();
							model.initModelWithJSONObject(TheRoutel_Detail.this, jsonObject);
							// itemOrder 0 to 6 picks the section; any other value falls to default
							// and the item is dropped.
							switch (model.getItemOrder()) {
							case 0:
								lbl_detail_title_0.setText(model.getItemName());
								// Inline images are fetched through imgGetter while the HTML is
								// being built, off the UI thread (showHtml).
								showHtml(lbl_content_0, model.getItemContent());
								layout_detail_0.setVisibility(View.VISIBLE);
								break;
							case 1:
								lbl_detail_title_1.setText(model.getItemName());
								showHtml(lbl_content_1, model.getItemContent());
								layout_detail_1.setVisibility(View.VISIBLE);
								break;
							case 2:
								lbl_detail_title_2.setText(model.getItemName());
								showHtml(lbl_content_2, model.getItemContent());
								layout_detail_2.setVisibility(View.VISIBLE);
								break;
							case 3:
								lbl_detail_title_3.setText(model.getItemName());
								showHtml(lbl_content_3, model.getItemContent());
								layout_detail_3.setVisibility(View.VISIBLE);
								break;
							case 4:
								lbl_detail_title_4.setText(model.getItemName());
								showHtml(lbl_content_4, model.getItemContent());
								layout_detail_4.setVisibility(View.VISIBLE);
								break;
							case 5:
								lbl_detail_title_5.setText(model.getItemName());
								showHtml(lbl_content_5, model.getItemContent());
								layout_detail_5.setVisibility(View.VISIBLE);
								break;
							case 6:
								lbl_detail_title_6.setText(model.getItemName());
								showHtml(lbl_content_6, model.getItemContent());
								layout_detail_6.setVisibility(View.VISIBLE);								
								break;
							default:
								break;
							}
						}
					}
				}
			}
			
			// Failures here show no message and leave the sections as they are.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {

			}
		});
	}

	/*
	 * 详情的网络图片不能在主线程取：后台线程依次生成内容，再回到主线程显示
	 */
	private void showHtml(final TextView view, final String html) {
		// Runs the build on htmlLoader, so the UI thread never waits for the images.
		htmlLoader.execute(new Runnable() {
			@Override
			public void run() {
				// With a null tag handler, Html.fromHtml drops tags it does not know.
				final Spanned text = Html.fromHtml(html, imgGetter, null);
				// A TextView may only be changed on the UI thread, so the finished Spanned is
				// posted back.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.setText(text);
					}
				});
			}
		});
	}

	/**
	 * Loads the comments into the third tab's list and shows their count.
	 */
	private void getPLList() {
		// Shows 0 until comments arrive; it stays 0 when the list is empty or the request fails.
		lbl_plnum.setText("0");
		RequestParams params = new RequestParams();
		params.put("routeId", this.id);
		MyHttpRestClient.get("api/user/routes_comments", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (proDialog != null) {
							proDialog.dismiss();
							proDialog = null;
						}
						// The comments sit one level deeper: response.content.content holds the
						// array.
						if (MyApplication.success(statusCode, response)) {
							JSONObject jsonObject = JSONUtil.getJSONObject(
									response, "content");
							if (jsonObject != null) {
								JSONArray jsonArray = JSONUtil.getJSONArray(
										jsonObject, "content");
								if (jsonArray != null && jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonObject2 = JSONUtil
												.getJSONObject(jsonArray, i);
										ReViewModel model = new ReViewModel();
										model.initModelWithJSONObject(jsonObject2);
										// Appended, not replaced; getPLList runs once per
										// activity, from loadData.
										listModels2.add(model);
									}
									// Count label and tab title, e.g. 4 comments gives the
									// evaluation text followed by (4).
									lbl_plnum.setText(listModels2.size() + "");
									if (listModels2.size() == 0) {
										btn_tabbar_2.setText(getString(R.string.evaluation));
									} else {
										btn_tabbar_2
												.setText(getString(R.string.evaluation)
														+ "("
														+ listModels2.size()
														+ ")");
									}
									listAdapter2.notifyDataSetChanged();
								}
							}
						}
					}

					@Override
					public void onFailure(int statusCode,
							Header[] headers, String responseString,
							Throwable throwable) {

					}

					@Override
					public void onFailure(int statusCode,
							Header[] headers, Throwable throwable,
							JSONObject errorResponse) {

					}
				});
	}

	/**
	 * Toggles the collection by isCollect: removes it with a DELETE by favoriteId, or adds it with
	 * a POST of routeId as JSON. State and icon change only on a success response, so a failed
	 * call leaves both as they were; after a change MainActivity's handler is sent a message with
	 * what 4371.
	 */
	private void doFavorite() {
		if (isCollect) {
			MyHttpRestClient.delete("api/user/routes_favorite/" + favoriteId,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (MyApplication.success(statusCode, response)) {
								favoriteId = 0;
								isCollect = false;
								btn_bar_right
										.setImageResource(R.drawable.icon_uncollect);
								Message msg = new Message();
								msg.what = 4371;
								MainActivity.instance.handler.sendMessage(msg);
								MsgToastUtil.MsgBox(TheRoutel_Detail.this, getString(R.string.uncollectaccess));
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							MyApplication.showMsgInfo(statusCode,
									getString(R.string.uncollectfailure));
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							MyApplication.showMsgInfo(statusCode,
									errorResponse,
									getString(R.string.uncollectfailure));
						}
					});
		} else {
			// Request body is a JSON object holding only routeId, encoded as UTF-8.
			JSONObject jsonParams = new JSONObject();
			StringEntity entity = null;
			try {
				jsonParams.put("routeId", id);
				entity = new StringEntity(jsonParams.toString(), "UTF-8");
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			MyHttpRestClient.postWithEntityHeader(this,
					"api/user/routes_favorite", entity,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (MyApplication.success(statusCode, response)) {
								JSONObject jsonObject = JSONUtil.getJSONObject(
										response, "content");
								if (jsonObject != null) {
									favoriteId = JSONUtil.getInt(jsonObject,
											"id");
									isCollect = true;
									btn_bar_right
											.setImageResource(R.drawable.icon_collected);
									Message msg = new Message();
									msg.what = 4371;
									MainActivity.instance.handler.sendMessage(msg);
									MsgToastUtil.MsgBox(TheRoutel_Detail.this, getString(R.string.collectaccess));
								}
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							MyApplication.showMsgInfo(statusCode,
									getString(R.string.collectfailure));
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							MyApplication.showMsgInfo(statusCode,
									errorResponse,
									getString(R.string.collectfailure));
						}
					});
		}
	}

	/**
	 * Asks for confirmation first; request code 3 makes onActivityResult call doBuy when the user
	 * confirms.
	 */
	private void toBuyQuestry() {
		Bundle bd = new Bundle();
		bd.putString("valueString", getString(R.string.buyline));
		bd.putInt("valueType", 0);
		Intent intent = new Intent(this, Dialog_OkCancel.class);
		intent.putExtras(bd);
		startActivityForResult(intent, 3);
	}

	/**
	 * Posts routeId, payment and status 1, where payment is price from the detail response and
	 * still 0 if that has not loaded. On success downRouteNoteFile fetches and saves the route
	 * data, and buyId decides the next screen.
	 */
	private void doBuy() {
		if (!NetworkHelper.checkNetWorkStatus()) {
			MsgToastUtil.MsgBox(this, getString(R.string.nonetworkconnection));
		} else {
			if (proDialog == null) {
				proDialog = MessageHelper
						.showProgress(this, null,
								getString(R.string.loading), false, true,
								R.drawable.loading);
			}
			JSONObject jsonParams = new JSONObject();
			StringEntity entity = null;
			try {
				jsonParams.put("routeId", id);
				jsonParams.put("payment", price);
				jsonParams.put("status", 1);
				entity = new StringEntity(jsonParams.toString(), "UTF-8");
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			MyHttpRestClient.postWithEntityHeader(this, "api/user/routes_buy",
					entity, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (proDialog != null) {
								proDialog.dismiss();
								proDialog = null;
							}
							if (MyApplication.success(statusCode, response)) {
								downRouteNoteFile();
							} else {
								MyApplication.showMsgInfo(statusCode, getString(R.string.buylinefailure));
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							if (proDialog != null) {
								proDialog.dismiss();
								proDialog = null;
							}
							MyApplication.showMsgInfo(statusCode,
									getString(R.string.buylinefailure));
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							if (proDialog != null) {
								proDialog.dismiss();
								proDialog = null;
							}
							MyApplication.showMsgInfo(statusCode,
									errorResponse,
									getString(R.string.buylinefailure));
						}
					});
		}
	}

	/**
	 * Highlights tab 0, slides the indicator from the current tab's offset to zero and shows
	 * layout_p1. The animation is rebuilt only when the tab changes; tabIndex only ever holds 0, 1
	 * or 2, so one of the two branches always sets it.
	 */
	public void setTab1Select() {
		btn_tabbar_0.setTextColor(this.getResources().getColor(R.color.titlebar_bg));
		btn_tabbar_1.setTextColor(Color.BLACK);
		btn_tabbar_2.setTextColor(Color.BLACK);
		if (tabIndex != 0) {
			if (tabIndex == 1) {
				animation = new TranslateAnimation(one, zero, 0, 0);
			}
			if (tabIndex == 2) {
				animation = new TranslateAnimation(two, zero, 0, 0);
			}
			// fillAfter keeps the indicator drawn at the end position, because the view itself
			// never moves.
			animation.setFillAfter(true);
			animation.setDuration(150);
			view_tab_now.startAnimation(animation);
			tabIndex = 0;
		}
		layout_p1.setVisibility(View.VISIBLE);
		layout_p2.setVisibility(View.GONE);
		list2.setVisibility(View.GONE);
		// Each tab switch returns to the top of the scroll view.
		scrollView.smoothScrollTo(0, 0);
	}

	/**
	 * Same as setTab1Select for tab 1: the indicator moves to one and layout_p2 is shown.
	 */
	public void setTab2Select() {
		btn_tabbar_0.setTextColor(Color.BLACK);
		btn_tabbar_1.setTextColor(this.getResources().getColor(R.color.titlebar_bg));
		btn_tabbar_2.setTextColor(Color.BLACK);
		if (tabIndex != 1) {
			if (tabIndex == 0) {
				animation = new TranslateAnimation(zero, one, 0, 0);
			}
			if (tabIndex == 2) {
				animation = new TranslateAnimation(two, one, 0, 0);
			}
			animation.setFillAfter(true);
			animation.setDuration(150);
			view_tab_now.startAnimation(animation);
			tabIndex = 1;
		}
		layout_p1.setVisibility(View.GONE);
		layout_p2.setVisibility(View.VISIBLE);
		list2.setVisibility(View.GONE);
		scrollView.smoothScrollTo(0, 0);
	}

	/**
	 * Same as setTab1Select for tab 2: the indicator moves to two and the comment list is shown.
	 */
	public void setTab3Select() {
		btn_tabbar_0.setTextColor(Color.BLACK);
		btn_tabbar_1.setTextColor(Color.BLACK);
		btn_tabbar_2.setTextColor(this.getResources().getColor(R.color.titlebar_bg));
		if (tabIndex != 2) {
			if (tabIndex == 0) {
				animation = new TranslateAnimation(zero, two, 0, 0);
			}
			if (tabIndex == 1) {
				animation = new TranslateAnimation(one, two, 0, 0);
			}
			animation.setFillAfter(true);
			animation.setDuration(150);
			view_tab_now.startAnimation(animation);
			tabIndex = 2;
		}
		layout_p1.setVisibility(View.GONE);
		layout_p2.setVisibility(View.GONE);
		list2.setVisibility(View.VISIBLE);
		scrollView.smoothScrollTo(0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bar_left:
			finish();
			break;
		case R.id.btn_bar_right:
			doFavorite();
			break;
		case R.id.btn_myitinerary:
			// Stays disabled until onActivityResult re-enables it, so a second tap cannot open
			// another dialog in the meantime.
			btn_myitinerary.setEnabled(false);
			JSONObject activejson= MyApplication.readJSONFileReturnJSONObject("myActivateRoute.json");
			// True when there is no activation file or it is not marked activated; then a date is
			// picked straight away (request 1). Otherwise some route is already active and a
			// confirm dialog (request 2) leads on to the date picker.
			if (activejson == null || (activejson!=null&&JSONUtil.getBoolean(activejson,"activated"))==false) { //没有被激活
				Intent intent = new Intent(this, Dialog_DatePicker.class);
				Bundle bd = new Bundle();
				bd.putString("valueString", getString(R.string.selectdate));
				intent.putExtras(bd);
				startActivityForResult(intent, 1);
			} else { //已激活
				Bundle bd = new Bundle();
				bd.putString("valueString", getString(R.string.stopandstart));
				bd.putInt("valueType", 0);
				Intent intent = new Intent(this, Dialog_OkCancel.class);
				intent.putExtras(bd);
				startActivityForResult(intent, 2);
			}
			break;
		case R.id.btn_buy:
			toBuyQuestry();
			break;
		case R.id.btn_tabbar_0:
			setTab1Select();
			break;
		case R.id.btn_tabbar_1:
			setTab2Select();
			break;
		case R.id.btn_tabbar_2:
			setTab3Select();
			break;
		// Each header toggles its content between GONE and VISIBLE, with a down arrow when open
		// and a right arrow when closed; content in any state other than GONE is treated as open
		// and gets closed.
		case R.id.layout_detail_head_0:
			if (layout_detail_content_0.getVisibility() == View.GONE){
				layout_detail_content_0.setVisibility(View.VISIBLE);
				img_right_0.setImageResource(R.drawable.icon_down);
			}
			else{
				layout_detail_content_0.setVisibility(View.GONE);
				img_right_0.setImageResource(R.drawable.icon_right);
			}
			break;
		case R.id.layout_detail_head_1:
			if (layout_detail_content_1.getVisibility() == View.GONE){
				layout_detail_content_1.setVisibility(View.VISIBLE);
				img_right_1.setImageResource(R.drawable.icon_down);
			}
			else{
				layout_detail_content_1.setVisibility(View.GONE);
				img_right_1.setImageResource(R.drawable.icon_right);
			}
			break;
		case R.id.layout_detail_head_2:
			if (layout_detail_content_2.getVisibility() == View.GONE){
				layout_detail_content_2.setVisibility(View.VISIBLE);
				img_right_2.setImageResource(R.drawable.icon_down);
			}
			else{
				layout_detail_content_2.setVisibility(View.GONE);
				img_right_2.setImageResource(R.drawable.icon_right);
			}
			break;
		case R.id.layout_detail_head_3:
			if (layout_detail_content_3.getVisibility() == View.GONE){
				layout_detail_content_3.setVisibility(View.VISIBLE);
				img_right_3.setImageResource(R.drawable.icon_down);
			}
			else{
				layout_detail_content_3.setVisibility(View.GONE);
				img_right_3.setImageResource(R.drawable.icon_right);
			}
			break;
		case R.id.layout_detail_head_4:
			if (layout_detail_content_4.getVisibility() == View.GONE){
				layout_detail_content_4.setVisibility(View.VISIBLE);
				img_right_4.setImageResource(R.drawable.icon_down);
			}
			else{
				layout_detail_content_4.setVisibility(View.GONE);
				img_right_4.setImageResource(R.drawable.icon_right);
			}
			break;
		case R.id.layout_detail_head_5:
			if (layout_detail_content_5.getVisibility() == View.GONE){
				layout_detail_content_5.setVisibility(View.VISIBLE);
				img_right_5.setImageResource(R.drawable.icon_down);
			}
			else{
				layout_detail_content_5.setVisibility(View.GONE);
				img_right_5.setImageResource(R.drawable.icon_right);
			}
			break;
		case R.id.layout_detail_head_6:
			if (layout_detail_content_6.getVisibility() == View.GONE){
				layout_detail_content_6.setVisibility(View.VISIBLE);
				img_right_6.setImageResource(R.drawable.icon_down);
			}
			else{
				layout_detail_content_6.setVisibility(View.GONE);
				img_right_6.setImageResource(R.drawable.icon_right);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Downloads the route data and saves it through NoteFileModel, then opens PaySuccess when
	 * buyId is 0 or activates the route from theDatetime. Called from doBuy and from
	 * onActivityResult when the local file is missing or older; failures show nothing, and only a
	 * non-success response shows a message.
	 */
	private void downRouteNoteFile() {
		MyHttpRestClient.get("api/user/trip_routes/" + this.id + "/data",
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (MyApplication.success(statusCode, response)) {
							JSONObject jsonObject = JSONUtil.getJSONObject(
									response, "content");
							if (jsonObject != null) {
								NoteFileModel model = new NoteFileModel();
								model.initWithJSONObject(jsonObject);
								model.save();
								if (buyId == 0) { // 直接购买行程
									Intent intent = new Intent(TheRoutel_Detail.this, PaySuccess.class);
									Bundle bd = new Bundle();
									bd.putInt("id", id);
									intent.putExtras(bd);
									startActivity(intent);
									finish();
								} else { // 激活行程
									// theDatetime was set in onActivityResult case 1 before this
									// download began; when doActivateRoute returns false the page
									// stays as it is and nothing is shown.
									if (MyApplication.getInstance()
											.doActivateRoute(id, theDatetime)) {
										btn_myitinerary.setEnabled(false);
										btn_myitinerary.setText(getString(R.string.strokestarted));
										btn_myitinerary
												.setBackgroundResource(R.drawable.bg_corner_grey_buy);
										// Sends what 4373 to MainActivity's handler, then opens
										// the notice list and closes this page.
										Message msg = new Message();
										msg.what = 4373;
										MainActivity.instance.handler.sendMessage(msg);
										Intent intent = new Intent(TheRoutel_Detail.this, MyNoticelist.class);
										startActivity(intent);
										finish();
									}
								}
							}
						} else {
							MyApplication.showMsgInfo(statusCode, response,
									getString(R.string.downloadlineinfofailure));
						}
					}

					@Override
					public void onFailure(int statusCode,
							Header[] headers, String responseString,
							Throwable throwable) {
					}

					@Override
					public void onFailure(int statusCode,
							Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
					}
				});
	}

	/**
	 * Request codes: 1 is the date picker, 2 the restart confirmation, 3 the buy confirmation. A
	 * result other than RESULT_OK only re-enables the itinerary button.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				Bundle bd = data.getExtras();
				if (bd != null) {
					theDatetime = bd.getLong("theDate");
					// Local route file name, e.g. f25.json for id 25.
					String filenamejson = "f" + this.id + ".json";
					if (FileUtil.exists(filenamejson)){ //判断文件是否存本地
						JSONObject localjson = MyApplication
								.readJSONFileReturnJSONObject(filenamejson);
						// version comes from the route detail response and is compared with the
						// "version" stored in the local "f<id>.json" file. It is null when the detail
						// did not load; the local file is then used.
						if (this.version != null && this.version > JSONUtil
								.getLong(localjson, "version")) { // 重新下载
							downRouteNoteFile();
						} else { // 本地不用重新下载
							if (MyApplication.getInstance().doActivateRoute(id,
									theDatetime)) {
								btn_myitinerary.setEnabled(false);
								btn_myitinerary
										.setText(getString(R.string.strokestarted));
								btn_myitinerary
										.setBackgroundResource(R.drawable.bg_corner_grey_buy);
								Message msg = new Message();
								msg.what = 4373;
								MainActivity.instance.handler.sendMessage(msg);
								Intent intent = new Intent(TheRoutel_Detail.this, MyNoticelist.class);
								startActivity(intent);
								finish();
							}
						}
					} else { // 本地文件不存在，重新下载
						downRouteNoteFile();
					}
				}
				// Runs right after the branches, before any download started above has answered,
				// so the button is usable again while the data loads.
				btn_myitinerary.setEnabled(true);
				break;
			case 2:
				// A confirmed restart goes on to the date picker with request code 1, whose result
				// is handled above.
				Intent intent = new Intent(this, Dialog_DatePicker.class);
				Bundle bd2 = new Bundle();
				bd2.putString("valueString", getString(R.string.selectdate));
				intent.putExtras(bd2);
				startActivityForResult(intent, 1);
				break;
			case 3:
				this.doBuy();
				break;
			default:
				break;
			}
		}else{
			btn_myitinerary.setEnabled(true);
		}
	}

	/**
	 * Fades the title bar with the scroll: alpha rises from 0 at the top to 255 once the pager
	 * height is scrolled past. With picHeight 607 and y 300, alpha is (int) (255.0 * 300 / 607) =
	 * 126, hex 7e, giving #7e349792.
	 */
	@Override
	public void onScroll(int y) {
		int alpha = 255;
		if (y >= picHeight) {
			alpha = 255;
		} else if (y < 0) {
			alpha = 0;
		} else {
			alpha = (int) (255.0 * y / picHeight);
		}
		String alphaHex = Integer.toHexString(alpha);
		// toHexString gives one digit below 16, e.g. 10 becomes a; the leading 0 keeps the
		// #AARRGGBB form that Color.parseColor needs.
		if (alpha < 16) {
			alphaHex = "0" + alphaHex;
		}
		String rgbStr = "#" + alphaHex + "349792";
		titlebar.setBackgroundColor(Color.parseColor(rgbStr));
	}

	/**
	 * Builds a 10 dp round dot with 2 dp side margins; only index 0 gets the selected background
	 * and sets pageIndex to 0.
	 */
	private View getIndexView(int index) {
		View view = new View(this);
		LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
				DeviceUtil.dp2px(10), DeviceUtil.dp2px(10));
		viewParams.leftMargin = DeviceUtil.dp2px(2);
		viewParams.rightMargin = DeviceUtil.dp2px(2);
		view.setLayoutParams(viewParams);
		if (index == 0) {
			view.setBackgroundResource(R.drawable.bg_round_pageindex_sel);
			pageIndex = 0;
		} else {
			view.setBackgroundResource(R.drawable.bg_round_pageindex_unsel);
		}
		return view;
	}
	/**
	 * Back finishes the page and consumes the key; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session, paired with the call in onPause.
		MobclickAgent.onResume(this);
		// Auto-scroll is stopped in onPause and started again here.
		picView.startAutoScroll();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		picView.stopAutoScroll();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 详情内容的后台线程随页面结束
		htmlLoader.shutdownNow();
	}

	/**
	 * Keeps the dot row in step with the pager.
	 */
	class pageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Marks the dot at pageIndex unselected and the dot at position selected; getChildAt
		 * returns null for an index outside the children, so the null checks skip dots that do not
		 * exist.
		 */
		@Override
		public void onPageSelected(int position) {
			// pageIndex stays -1 when the route has no main picture
			View oldView = layout_pageindex.getChildAt(pageIndex);
			if (oldView != null) {
				oldView.setBackgroundResource(
						R.drawable.bg_round_pageindex_unsel);
			}
			View view = layout_pageindex.getChildAt(position);
			if (view != null) {
				view.setBackgroundResource(R.drawable.bg_round_pageindex_sel);
			}
			pageIndex = position;
		}
	}
}
