/*
 * Feeds a ListView with a mixed list of notice items (sight, hotel, restaurant, text, voice,
 * article and weather models), each mapped to its own view type and row layout. getView inflates a
 * layout only when it gets no recycled row; a ViewHolder then finds that layout's views and
 * attaches click listeners once (loadViews), and binds the current item on every call (fillView),
 * writing the row position into lbl_time's tag for the listeners to read at tap time. One
 * MediaPlayer, made in the constructor and freed by release(), plays voice clips for all rows, and
 * for picture rows a Timer copies the play position into the progress bar that ProgressBars holds
 * for the clip's URL. Other buttons open TheWebView with the item's web URL, open the dialer with
 * its phone number, or send its coordinates and title to the owner's Handler.
 */
package com.jalberia.lvxiaomi_user.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.R;
import com.jalberia.lvxiaomi_user.activity.TheWebView;
import com.jalberia.lvxiaomi_user.model.ArticleModel;
import com.jalberia.lvxiaomi_user.model.HotelModel;
import com.jalberia.lvxiaomi_user.model.RestaurantModel;
import com.jalberia.lvxiaomi_user.model.SightModel;
import com.jalberia.lvxiaomi_user.model.TextModel;
import com.jalberia.lvxiaomi_user.model.VoiceModel;
import com.jalberia.lvxiaomi_user.model.WeatherModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.dawson.kisstools.utils.DateTimeUtil;
import me.dawson.kisstools.utils.MsgToastUtil;

public class NoticeAdapter extends BaseAdapter {
	/**
	 * The caller's list is kept by reference, not copied, so a caller that changes it must call
	 * notifyDataSetChanged for the ListView to see the new count and items.
	 */
	private ArrayList<Object> mModels;
	/**
	 * Width in pixels of the picture box that picture rows use; it is also sent in the image
	 * request URL built in fillView.
	 */
	private int imgWidth;
	/**
	 * Derived from imgWidth in the constructor so the box keeps a 16:9 shape.
	 */
	private int imgHeight;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * One player for every row, so only one clip plays at a time; its completion and prepared
	 * listeners are replaced on each play tap, while the error listener is set once here.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Null until the first clip is prepared; each prepared clip replaces it with a new Timer, and
	 * the stop, completion, error and release paths cancel whichever one it holds at that moment.
	 */
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Supplied by the screen that owns the adapter; the map buttons post their coordinates to it
	 * instead of acting inside the adapter.
	 */
	private Handler mHandler;
	/**
	 * Maps a voice URL to the progress bar of the row that last played it. Entries are added or
	 * replaced, never removed, in this class.
	 */
	private Map<String, ProgressBar> ProgressBars = new HashMap<String, ProgressBar>();

	/**
	 * Builds the shared player and its error listener and fixes the picture box size from
	 * formWidth; the listener reads the constructor's context parameter, which is why it can be
	 * set before this.context is assigned.
	 */
	public NoticeAdapter(Context context, ArrayList<Object> dataModels,
			int formWidth, Handler mHandler) {
		mModels = dataModels;
		imgWidth = formWidth;
		// The width scaled by 9/16 and truncated toward zero, for example formWidth 720 gives 405
		// and formWidth 1080 gives 607 (607.5 cut down).
		imgHeight = (int) (9.0 * imgWidth / 16);

		mMediaPlayer = new MediaPlayer();
		// A clip that cannot be loaded or played ends here: the polling timer stops and the user is
		// told. Returning true keeps the player from calling the completion listener as well.
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The check is needed because an error can arrive before any clip has been
				// prepared, when mTimer is still null.
				if (mTimer != null)
					mTimer.cancel();
				MsgToastUtil.MsgBox(context, context.getResources()
						.getString(R.string.audiofiledoesnotexist));
				return true;
			}
		});
		this.context = context;
		this.mHandler = mHandler;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Stops the polling timer and frees the shared player. The screen that owns this adapter calls
	 * it when it is destroyed.
	 */
	public void release() {
		if (mTimer != null)
			mTimer.cancel();
		// After this the player is unusable, so the adapter must not be asked to play again; a
		// fresh adapter creates a fresh player.
		mMediaPlayer.release();
	}

	public int getCount() {
		// One row per model in the list, whatever its type.
		return mModels.size();
	}

	public Object getItem(int position) {
		return mModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the id, so ids shift when items are inserted or removed
		// ahead of a row.
		return position;
	}

	/**
	 * Picks the row layout from the item's class; the checks run in order and an object of none of
	 * these seven classes keeps the default 0, the sight type.
	 */
	public int getItemViewType(int position) {
		int nType = 0;
		if (getItem(position) instanceof SightModel)
			nType = 0;
		else if (getItem(position) instanceof HotelModel)
			nType = 1;
		else if (getItem(position) instanceof RestaurantModel)
			nType = 2;
		else if (getItem(position) instanceof TextModel)
			nType = 3;
		else if (getItem(position) instanceof VoiceModel)
			nType = 4;
		else if (getItem(position) instanceof ArticleModel)
			nType = 5;
		else if (getItem(position) instanceof WeatherModel)
			nType = 6;
		return nType;
	}

	public int getViewTypeCount() {
		// Must equal the number of type values 0 to 6 returned above, since the ListView keeps one
		// recycle pool per type and requires every type to be below this count.
		return 7;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Object data = getItem(position);
		if (convertView == null) {
			// The type is computed from the same item that loadViews receives below, so the
			// inflated layout and the views loadViews looks up belong together.
			int aType = getItemViewType(position);
			switch (aType) {
			case 0:
				// Inflating with a null parent means the layout's own root layout_ attributes are
				// not applied, which is what the suppressed lint warning is about; the ListView
				// supplies the row's layout parameters.
				convertView = inflater.inflate(R.layout.item_notice_sight, null);
				break;
			case 1:
				convertView = inflater.inflate(R.layout.item_notice_hotel, null);
				break;
			case 2:
				convertView = inflater.inflate(R.layout.item_notice_restaurant, null);
				break;
			case 3:
				convertView = inflater.inflate(R.layout.item_notice_text, null);
				break;
			case 4:
				convertView = inflater.inflate(R.layout.item_notice_voice, null);
				break;
			case 5:
				convertView = inflater.inflate(R.layout.item_notice_article, null);
				break;
			case 6:
				convertView = inflater.inflate(R.layout.item_notice_weather, null);
				break;
			default:
			
				break;
			}
			holder = new ViewHolder();
			// Looking up views and attaching listeners happens only here, once per inflated row,
			// not on every bind.
			holder.loadViews(data, convertView);
			// The holder rides on the row view so a recycled row skips the lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Runs for both new and recycled rows, so every bind rewrites the texts, the visibilities
		// and the position tag left by the item the row showed before.
		holder.fillView(data, position);
		return convertView;
	}

	// lbl_time's tag carries the row position (-1 until the row is filled)
	class ViewHolder {
		/**
		 * loadViews sets only the fields that the row's layout type uses; the rest stay null for
		 * the life of the holder.
		 */
		TextView lbl_time;
		TextView lbl_voicelen;
		TextView lbl_title;
		TextView lbl_address;
		TextView lbl_tel;
		TextView lbl_content;
		TextView lbl_temperature;
		RelativeLayout layout_pic;
		ImageView img_pic;
		ImageView img_play;
		ImageView img_tel;
		LinearLayout layout_btns;
		LinearLayout layout_btn1;
		LinearLayout layout_btn2;
		LinearLayout layout_addr;
		LinearLayout layout_tel;
		LinearLayout layout_play;
		View view_line_content;
		View line_addr;
		View line_tel;
		ProgressBar pg_progress;

		/**
		 * Finds the views for the model class of the first item the row shows and attaches its
		 * click listeners. The listeners never capture a position; they read lbl_time's tag when
		 * tapped, so a recycled row acts on the item it shows at that moment. The sight, hotel,
		 * restaurant and article branches repeat the same playback code, so a change to playback
		 * must be made in all four.
		 */
		public void loadViews(Object data, View convertView) {
			if (data instanceof SightModel) {
				lbl_time = (TextView) convertView.findViewById(R.id.lbl_time);
				lbl_title = (TextView) convertView.findViewById(R.id.lbl_title);
				lbl_content = (TextView) convertView
						.findViewById(R.id.lbl_content);
				img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
				img_play = (ImageView) convertView.findViewById(R.id.img_play);

				layout_pic = (RelativeLayout) convertView
						.findViewById(R.id.layout_pic);

				layout_btn1 = (LinearLayout) convertView
						.findViewById(R.id.layout_btn1);
				layout_btn2 = (LinearLayout) convertView
						.findViewById(R.id.layout_btn2);
				layout_btns = (LinearLayout) convertView
						.findViewById(R.id.layout_btns);

				view_line_content = convertView
						.findViewById(R.id.view_line_content);

				pg_progress = (ProgressBar) convertView
						.findViewById(R.id.pg_progress);

				// The picture and the progress bar share one imgWidth x imgHeight box, so the bar
				// overlays the picture. Every row gets the box, since a recycled row may show an
				// item with a picture.
				RelativeLayout.LayoutParams params_img = new RelativeLayout.LayoutParams(imgWidth,
						imgHeight);
				img_pic.setLayoutParams(params_img);
				pg_progress.setLayoutParams(params_img);

				// The play listener below checks position >= 0, so a tap that arrives before the
				// first fillView does nothing.
				lbl_time.setTag(-1);

				img_play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is the Integer set by fillView, so for a row bound to position
						// 12 toString gives "12" and parseInt gives 12.
						final int position = Integer.parseInt(lbl_time.getTag()
								.toString());
						// The type check also guards the cast below, in case the item now at that
						// position is of another class.
						if (position >= 0
								&& getItem(position) instanceof SightModel) {
							final SightModel data = (SightModel) getItem(position);
							final String fileName = data.getVoiceUrl();
							// Catches a missing or empty voice URL with a message before the
							// player is touched.
							if (fileName == null || fileName.equals("")) {
								MsgToastUtil.MsgBox(context,context.getResources()
										.getString(R.string.audiofiledoesnotexist));
								return;
							}
							// One MediaPlayer serves every row, so any tap while it plays stops
							// playback, whichever row started the clip. The progress bar looked up
							// here is the one registered under this row's voice URL, if that URL
							// has played.
							if (mMediaPlayer.isPlaying()) {
								if (mTimer != null)
									mTimer.cancel();
								// stop then reset brings the player back to its idle state, so
								// isPlaying turns false and the next tap can load a new clip.
								mMediaPlayer.stop();
								mMediaPlayer.reset();
								ProgressBar proBar = ProgressBars
										.get(fileName);
								if (proBar != null) {
									// Max and progress go back to 0 and the bar hides, so the next
									// clip on this bar starts from an empty bar.
									proBar.setMax(0);
									proBar.setProgress(0);
									proBar.setVisibility(View.GONE);
								}
								// Only this row's icon changes back; the icon on the row that
								// started the clip is not touched here.
								img_play.setImageDrawable(context
										.getResources().getDrawable(
												R.drawable.icon_play));
							} else {
								try {
									// setDataSource is accepted only in the idle state, and reset
									// puts the player there whatever it did before, even after a
									// completed clip.
									mMediaPlayer.reset();
									mMediaPlayer
											.setDataSource(fileName);
									// Completion stops the polling timer, clears the bar registered
									// under the URL that played (the row may show another item by
									// now) and restores the play icon.
									mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(
												MediaPlayer mp) {
											mTimer.cancel();
											mMediaPlayer.stop();
											mMediaPlayer.reset();

											ProgressBar proBar = ProgressBars
													.get(fileName);
											proBar.setMax(0);
											proBar.setProgress(0);
											proBar.setVisibility(View.GONE);
											img_play.setImageDrawable(context
													.getResources()
													.getDrawable(
															R.drawable.icon_play));
										}
									});

									// prepareAsync() loads the clip off the UI thread. Playback, the
									// bar and the timer start once it is prepared, when getDuration()
									// returns the clip length in milliseconds.
									mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
										@Override
										public void onPrepared(MediaPlayer mp) {
											// The clip starts before getDuration is read below,
											// which is valid once prepared.
											mMediaPlayer.start();

											// ProgressBars maps a voice URL to the bar of the row that
											// last played it, so this row's pg_progress is registered
											// here and the timer and completion find it by the URL.
											pg_progress
													.setVisibility(View.VISIBLE);
											// The bar's range is the clip length in milliseconds,
											// so for a 30-second clip max is 30000 and a timer
											// tick at 15000 draws the bar half full.
											pg_progress.setMax(mMediaPlayer.getDuration());
											pg_progress.setProgress(0);
											ProgressBars.put(fileName,
													pg_progress);

											// The stop icon is set only once the clip has started. If
											// setDataSource throws or the clip cannot be prepared (see the
											// error listener), the play icon stays and no timer is started.
											img_play.setImageDrawable(context
													.getResources().getDrawable(
															R.drawable.icon_stop));
											// A new Timer is needed per clip, since a cancelled
											// Timer cannot schedule again.
											mTimer = new Timer();
											mTimerTask = new TimerTask() {
												@Override
												public void run() {
													ProgressBar proBar = ProgressBars
															.get(fileName);
													proBar.setProgress(mMediaPlayer
															.getCurrentPosition());
												}
											};
											// This polls every 10 ms, with the first run immediately, on
											// the Timer's own thread rather than the UI thread. It drives
											// the bar of the URL that plays, whatever the row shows now.
											// cancel() in the stop, completion and error paths and in
											// release() ends it.
											mTimer.schedule(mTimerTask, 0, 10);
										}
									});
									// Returns at once; onPrepared or the error listener set in the
									// constructor follows later.
									mMediaPlayer.prepareAsync();
								} catch (IllegalArgumentException e) {
									// The three failures from reset or setDataSource are only
									// printed; the user gets no message.
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});

				// fillView hides this button when the web URL is empty, so a tap normally comes
				// from an item that has one.
				layout_btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = Integer.parseInt(lbl_time.getTag()
								.toString());
						SightModel data = (SightModel) getItem(position);
						Intent intent = new Intent(context, TheWebView.class);
						Bundle bundle = new Bundle();
						// TheWebView reads the page address and the heading under these two keys.
						bundle.putString("webUrl", data.getWebUrl());
						bundle.putString("title", data.getTitle());
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				});

				// The adapter shows nothing itself here; it sends latitude, longitude and title to
				// the owner's Handler, and fillView shows this button only when both coordinates
				// are nonzero.
				layout_btn2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = Integer.parseInt(lbl_time.getTag()
								.toString());
						SightModel model = (SightModel) getItem(position);
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putDouble("lat", model.getLatitude());
						data.putDouble("lng", model.getLongitude());
						data.putString("contentTitle", model.getTitle());
						msg.setData(data);
						// The receiving Handler tells these messages apart by this what value.
						msg.what = 0x1112;
						mHandler.sendMessage(msg);
					}
				});
			} else if (data instanceof HotelModel) {
				lbl_time = (TextView) convertView.findViewById(R.id.lbl_time);
				lbl_title = (TextView) convertView.findViewById(R.id.lbl_title);
				lbl_address = (TextView) convertView
						.findViewById(R.id.lbl_address);
				lbl_tel = (TextView) convertView.findViewById(R.id.lbl_tel);
				lbl_content = (TextView) convertView
						.findViewById(R.id.lbl_content);
				view_line_content = convertView
						.findViewById(R.id.view_line_content);
				layout_addr = (LinearLayout) convertView
						.findViewById(R.id.layout_addr);
				line_addr = convertView.findViewById(R.id.line_addr);
				layout_tel = (LinearLayout) convertView
						.findViewById(R.id.layout_tel);
				line_tel = convertView.findViewById(R.id.line_tel);
				img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
				img_play = (ImageView) convertView.findViewById(R.id.img_play);
				img_tel = (ImageView) convertView.findViewById(R.id.img_tel);

				layout_pic = (RelativeLayout) convertView
						.findViewById(R.id.layout_pic);

				layout_btn1 = (LinearLayout) convertView
						.findViewById(R.id.layout_btn1);
				layout_btn2 = (LinearLayout) convertView
						.findViewById(R.id.layout_btn2);

				pg_progress = (ProgressBar) convertView
						.findViewById(R.id.pg_progress);

				layout_btns = (LinearLayout) convertView
						.findViewById(R.id.layout_btns);

				RelativeLayout.LayoutParams params_img = new RelativeLayout.LayoutParams(imgWidth,
						imgHeight);
				img_pic.setLayoutParams(params_img);
				pg_progress.setLayoutParams(params_img);

				lbl_time.setTag(-1);

				img_play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final int position = Integer.parseInt(lbl_time.getTag()
								.toString());
						// As in the sight branch, a -1 tag or an item of another class at this
						// position ends the tap here.
						if (position >= 0
								&& getItem(position) instanceof HotelModel) {
							final HotelModel data = (HotelModel) getItem(position);
							final String fileName = data.getVoiceUrl();
							if (fileName == null || fileName.equals("")) {
								MsgToastUtil.MsgBox(context,context.getResources()
										.getString(R.string.audiofiledoesnotexist));
								return;
							}
							if (mMediaPlayer.isPlaying()) {
								if (mTimer != null)
									mTimer.cancel();
								mMediaPlayer.stop();
								mMediaPlayer.reset();
								ProgressBar proBar = ProgressBars
										.get(fileName);
								if (proBar != null) {
									proBar.setMax(0);
									proBar.setProgress(0);
									proBar.setVisibility(View.GONE);
								}
								img_play.setImageDrawable(context
										.getResources().getDrawable(
												R.drawable.icon_play));
							} else {
								try {
									mMediaPlayer.reset();
									mMediaPlayer
											.setDataSource(fileName);
									mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(
												MediaPlayer mp) {
											mTimer.cancel();
											mMediaPlayer.stop();
											mMediaPlayer.reset();

											ProgressBar proBar = ProgressBars
													.get(fileName);
											proBar.setMax(0);
											proBar.setProgress(0);
											proBar.setVisibility(View.GONE);
											img_play.setImageDrawable(context
													.getResources()
													.getDrawable(
															R.drawable.icon_play));
										}
									});

									mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
										@Override
										public void onPrepared(MediaPlayer mp) {
											mMediaPlayer.start();

											pg_progress
													.setVisibility(View.VISIBLE);
											pg_progress.setMax(mMediaPlayer.getDuration());
											pg_progress.setProgress(0);
											ProgressBars.put(fileName,
													pg_progress);

											img_play.setImageDrawable(context
													.getResources().getDrawable(
															R.drawable.icon_stop));

											mTimer = new Timer();
											mTimerTask = new TimerTask() {
												@Override
												public void run() {
													ProgressBar proBar = ProgressBars
															.get(fileName);
													proBar.setProgress(mMediaPlayer
															.getCurrentPosition());
												}
											};
											mTimer.schedule(mTimerTask, 0, 10);
										}
									});
									mMediaPlayer.prepareAsync();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});

				// Dials the hotel's number; an empty or null number returns without doing
				// anything.
				img_tel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = Integer.parseInt(lbl_time.getTag()
								.toString());
						HotelModel data = (HotelModel) getItem(position);
						if (data.getTel() == null || data.getTel().equals(""))
							return;
						// The number goes into a tel: URI unchanged, for example "tel:" plus the
						// stored string.
						Uri uri = Uri.parse("tel:" + data.getTel());
						// ACTION_DIAL opens the dialer with the number filled in and leaves
						// placing the call to the user.
						Intent intent = new Intent(Intent.ACTION_DIAL, uri);
						context.startActivity(intent);
					}
				});

				layout_btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = Integer.parseInt(lbl_time.getTag()
								.toString());
						HotelModel data = (HotelModel) getItem(position);
						Intent intent = new Intent(context, TheWebView.class);
						Bundle bundle = new Bundle();
						bundle.putString("webUrl", data.getWebUrl());
						bundle.putString("title", data.getTitle());
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				});

				// Same coordinate message as the sight branch, built from the hotel's fields.
				layout_btn2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = Integer.parseInt(lbl_time.getTag()
								.toString());
						HotelModel model = (HotelModel) getItem(position);
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putDouble("lat", model.getLatitude());
						data.putDouble("lng", model.getLongitude());
						data.putString("contentTitle", model.getTitle());
						msg.setData(data);
						msg.what = 0x1112;
						mHandler.sendMessage(msg);
					}
				});
			} else if (data instanceof RestaurantModel) {
				lbl_time = (TextView) convertView.findViewById(R.id.lbl_time);
				lbl_title = (TextView) convertView.findViewById(R.id.lbl_title);
				lbl_address = (TextView) convertView
						.findViewById(R.id.lbl_address);
				lbl_tel = (TextView) convertView.findViewById(R.id.lbl_tel);
				lbl_content = (TextView) convertView
						.findViewById(R.id.lbl_content);
				view_line_content = convertView
						.findViewById(R.id.view_line_content);
				layout_addr = (LinearLayout) convertView
						.findViewById(R.id.layout_addr);
				line_addr = convertView.findViewById(R.id.line_addr);
				layout_tel = (LinearLayout) convertView
						.findViewById(R.id.layout_tel);
				line_tel = convertView.findViewById(R.id.line_tel);
				img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
				img_play = (ImageView) convertView.findViewById(R.id.img_play);
				img_tel = (ImageView) convertView.findViewById(R.id.img_tel);

				layout_pic = (RelativeLayout) convertView
						.findViewById(R.id.layout_pic);

				layout_btn1 = (LinearLayout) convertView
						.findViewById(R.id.layout_btn1);
				layout_btn2 = (LinearLayout) convertView
						.findViewById(R.id.layout_btn2);

				pg_progress = (ProgressBar) convertView
						.findViewById(R.id.pg_progress);

				layout_btns = (LinearLayout) convertView
						.findViewById(R.id.layout_btns);

				RelativeLayout.LayoutParams params_img = new RelativeLayout.LayoutParams(imgWidth,
						imgHeight);
				img_pic.setLayoutParams(params_img);
				pg_progress.setLayoutParams(params_img);

				lbl_time.setTag(-1);

				img_play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final int position = Integer.parseInt(lbl_time.getTag()
								.toString());
						// The restaurant row stops or starts a clip exactly as the sight and hotel
						// rows do.
						if (position >= 0
								&& getItem(position) instanceof RestaurantModel) {
							final RestaurantModel data = (RestaurantModel) getItem(position);
							final String fileName = data.getVoiceUrl();
							if (fileName == null || fileName.equals("")) {
								MsgToastUtil.MsgBox(context,context.getResources()
										.getString(R.string.audiofiledoesnotexist));
								return;
							}
							if (mMediaPlayer.isPlaying()) {
								if (mTimer != null)
									mTimer.cancel();
								mMediaPlayer.stop();
								mMediaPlayer.reset();
								ProgressBar proBar = ProgressBars
										.get(fileName);
								if (proBar != null) {
									proBar.setMax(0);
									proBar.setProgress(0);
									proBar.setVisibility(View.GONE);
								}
								img_play.setImageDrawable(context
										.getResources().getDrawable(
												R.drawable.icon_play));
							} else {
								try {
									mMediaPlayer.reset();
									mMediaPlayer
											.setDataSource(fileName);
									mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(
												MediaPlayer mp) {
											mTimer.cancel();
											mMediaPlayer.stop();
											mMediaPlayer.reset();

											ProgressBar proBar = ProgressBars
													.get(fileName);
											proBar.setMax(0);
											proBar.setProgress(0);
											proBar.setVisibility(View.GONE);
											img_play.setImageDrawable(context
													.getResources()
													.getDrawable(
															R.drawable.icon_play));
										}
									});

									mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
										@Override
										public void onPrepared(MediaPlayer mp) {
											mMediaPlayer.start();

											pg_progress
													.setVisibility(View.VISIBLE);
											pg_progress.setMax(mMediaPlayer
													.getDuration());
											pg_progress.setProgress(0);
											ProgressBars.put(fileName,
													pg_progress);

											img_play.setImageDrawable(context
													.getResources().getDrawable(
															R.drawable.icon_stop));
											mTimer = new Timer();
											mTimerTask = new TimerTask() {
												@Override
												public void run() {
													ProgressBar proBar = ProgressBars
															.get(fileName);
													proBar.setProgress(mMediaPlayer
															.getCurrentPosition());
												}
											};
											mTimer.schedule(mTimerTask, 0, 10);
										}
									});
									mMediaPlayer.prepareAsync();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});

				// Same dial behavior as the hotel row, using the restaurant's phone number.
				img_tel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = Integer.parseInt(lbl_time.getTag()
								.toString());
						RestaurantModel data = (RestaurantModel) getItem(position);
						if (data.getTel() == null || data.getTel().equals(""))
							return;
						Uri uri = Uri.parse("tel:" + data.getTel());
						Intent intent = new Intent(Intent.ACTION_DIAL, uri);
						context.startActivity(intent);
					}
				});

				layout_btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = Integer.parseInt(lbl_time.getTag()
								.toString());
						RestaurantModel data = (RestaurantModel) getItem(position);
						Intent intent = new Intent(context, TheWebView.class);
						Bundle bundle = new Bundle();
						bundle.putString("webUrl", data.getWebUrl());
						bundle.putString("title", data.getTitle());
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				});

				layout_btn2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = Integer.parseInt(lbl_time.getTag()
								.toString());
						RestaurantModel model = (RestaurantModel) getItem(position);
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putDouble("lat", model.getLatitude());
						data.putDouble("lng", model.getLongitude());
						data.putString("contentTitle", model.getTitle());
						msg.setData(data);
						msg.what = 0x1112;
						mHandler.sendMessage(msg);
					}
				});

			} else if (data instanceof TextModel) {
				lbl_time = (TextView) convertView.findViewById(R.id.lbl_time);
				lbl_title = (TextView) convertView.findViewById(R.id.lbl_title);
				lbl_content = (TextView) convertView
						.findViewById(R.id.lbl_content);
				lbl_time.setTag(-1);
			}

			else if (data instanceof VoiceModel) {
				lbl_time = (TextView) convertView.findViewById(R.id.lbl_time);
				lbl_title = (TextView) convertView.findViewById(R.id.lbl_title);
				layout_play = (LinearLayout) convertView
						.findViewById(R.id.layout_play);
				lbl_voicelen = (TextView) convertView
						.findViewById(R.id.lbl_voicelen);
				layout_play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is read at tap time, as in the picture rows.
						int position = Integer.parseInt(lbl_time.getTag()
								.toString());
						if (position >= 0
								&& getItem(position) instanceof VoiceModel) {
							VoiceModel data = (VoiceModel) getItem(position);
							String fileName = data.getVoiceUrl();
							if (fileName == null || fileName.equals("")) {
								MsgToastUtil.MsgBox(context,context.getResources()
										.getString(R.string.audiofiledoesnotexist));
								return;
							}
							if (mMediaPlayer.isPlaying()) {
								// A clip of another row may be playing: its polling timer stops too.
								if (mTimer != null)
									mTimer.cancel();
								mMediaPlayer.stop();
								mMediaPlayer.reset();
							} else {
								try {
									mMediaPlayer.reset();
									mMediaPlayer
											.setDataSource(fileName);
									// The clip loads off the UI thread and starts once prepared.
									mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
										@Override
										public void onPrepared(MediaPlayer mp) {
											mMediaPlayer.start();
										}
									});
									// The completion listener is registered in the same click
									// handler, right after prepareAsync returns.
									mMediaPlayer.prepareAsync();
									// This replaces any completion listener a picture row set on
									// the shared player, so the end of a voice clip stops and
									// resets the player without touching a timer, a progress bar
									// or an icon.
									mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(
												MediaPlayer mp) {
											mMediaPlayer.stop();
											mMediaPlayer.reset();
										}
									});

								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
				// Set after the listener here, unlike the other branches; the order does not
				// matter since the listener reads the tag only when tapped.
				lbl_time.setTag(-1);
			} else if (data instanceof ArticleModel) {
				lbl_time = (TextView) convertView.findViewById(R.id.lbl_time);
				lbl_title = (TextView) convertView.findViewById(R.id.lbl_title);

				lbl_content = (TextView) convertView
						.findViewById(R.id.lbl_content);
				img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
				img_play = (ImageView) convertView.findViewById(R.id.img_play);

				layout_pic = (RelativeLayout) convertView
						.findViewById(R.id.layout_pic);

				layout_btn1 = (LinearLayout) convertView
						.findViewById(R.id.layout_btn1);

				view_line_content = convertView
						.findViewById(R.id.view_line_content);

				layout_btns = (LinearLayout) convertView
						.findViewById(R.id.layout_btns);

				pg_progress = (ProgressBar) convertView
						.findViewById(R.id.pg_progress);

				RelativeLayout.LayoutParams params_img = new RelativeLayout.LayoutParams(imgWidth,
						imgHeight);
				img_pic.setLayoutParams(params_img);
				pg_progress.setLayoutParams(params_img);

				lbl_time.setTag(-1);

				// The article row plays its voice URL with the same stop, completion and progress
				// steps as the sight row.
				img_play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final int position = Integer.parseInt(lbl_time.getTag()
								.toString());
						if (position >= 0
								&& getItem(position) instanceof ArticleModel) {
							final ArticleModel data = (ArticleModel) getItem(position);
							final String fileName = data.getVoiceUrl();
							if (fileName == null || fileName.equals("")) {
								MsgToastUtil.MsgBox(context,context.getResources()
										.getString(R.string.audiofiledoesnotexist));
								return;
							}
							if (mMediaPlayer.isPlaying()) {
								if (mTimer != null)
									mTimer.cancel();
								mMediaPlayer.stop();
								mMediaPlayer.reset();
								ProgressBar proBar = ProgressBars
										.get(fileName);
								if (proBar != null) {
									proBar.setMax(0);
									proBar.setProgress(0);
									proBar.setVisibility(View.GONE);
								}
								img_play.setImageDrawable(context
										.getResources().getDrawable(
												R.drawable.icon_play));
							} else {
								try {
									mMediaPlayer.reset();
									mMediaPlayer
											.setDataSource(fileName);
									mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(
												MediaPlayer mp) {
											mTimer.cancel();
											mMediaPlayer.stop();
											mMediaPlayer.reset();

											ProgressBar proBar = ProgressBars
													.get(fileName);
											proBar.setMax(0);
											proBar.setProgress(0);
											proBar.setVisibility(View.GONE);
											img_play.setImageDrawable(context
													.getResources()
													.getDrawable(
															R.drawable.icon_play));
										}
									});

									mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
										@Override
										public void onPrepared(MediaPlayer mp) {
											mMediaPlayer.start();

											pg_progress
													.setVisibility(View.VISIBLE);
											pg_progress.setMax(mMediaPlayer
													.getDuration());
											pg_progress.setProgress(0);
											ProgressBars.put(fileName,
													pg_progress);

											img_play.setImageDrawable(context
													.getResources().getDrawable(
															R.drawable.icon_stop));
											mTimer = new Timer();
											mTimerTask = new TimerTask() {
												@Override
												public void run() {
													ProgressBar proBar = ProgressBars
															.get(fileName);
													proBar.setProgress(mMediaPlayer
															.getCurrentPosition());
												}
											};
											mTimer.schedule(mTimerTask, 0, 10);
										}
									});
									mMediaPlayer.prepareAsync();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});

				// Opens TheWebView with the article's web URL and title, as the other web buttons
				// do.
				layout_btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = Integer.parseInt(lbl_time.getTag()
								.toString());
						ArticleModel data = (ArticleModel) getItem(position);
						Intent intent = new Intent(context, TheWebView.class);
						Bundle bundle = new Bundle();
						bundle.putString("webUrl", data.getWebUrl());
						bundle.putString("title", data.getTitle());
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				});
			} else if (data instanceof WeatherModel) {
				lbl_time = (TextView) convertView.findViewById(R.id.lbl_time);
				lbl_title = (TextView) convertView.findViewById(R.id.lbl_title);
				lbl_content = (TextView) convertView
						.findViewById(R.id.lbl_content);
				lbl_temperature = (TextView) convertView
						.findViewById(R.id.lbl_temperature);
				lbl_time.setTag(-1);
			}
		}

		/**
		 * Binds one item to the views loadViews found for its class and writes the position into
		 * lbl_time's tag. Every optional part is set to VISIBLE or GONE on each call, never left
		 * as it was, because a recycled row still shows the visibility chosen for its previous
		 * item.
		 */
		public void fillView(Object data, int position) {
			if (data instanceof SightModel) {
				SightModel model = (SightModel) data;
				// pushAt is read as milliseconds and shown as month-day and hour:minute, with no
				// year.
				lbl_time.setText(DateTimeUtil.format(DateTimeUtil
						.getDateFromMillis(model.getPushAt()), "MM-dd HH:mm"));
				// This is the value every click listener in the row parses, replacing -1 or the
				// position of the item the row showed before.
				lbl_time.setTag(position);

				// An empty picture URL hides the image, so only the progress bar can still use the
				// box.
				if (model.getMainPicture().equals(""))
					img_pic.setVisibility(View.GONE);
				else {
					img_pic.setVisibility(View.VISIBLE);
					// The request URL carries the box size; with imgWidth 720 the picture URL gets
					// "?imageView2/1/w/720/h/405" appended. The display options come from the
					// application object.
					ImageLoader.getInstance().displayImage(
							model.getMainPicture() + "?imageView2/1/w/"
									+ imgWidth + "/h/" + imgHeight, img_pic,
							MyApplication.getInstance().getOptionsPicNotice());
				}

				// The play icon shows only for items with a voice URL, which is why the play
				// listener rarely meets an empty one.
				if (model.getVoiceUrl().equals(""))
					img_play.setVisibility(View.GONE);
				else
					img_play.setVisibility(View.VISIBLE);

				if (model.getWebUrl().equals(""))
					layout_btn1.setVisibility(View.GONE);
				else
					layout_btn1.setVisibility(View.VISIBLE);

				// Both coordinates must be nonzero, so an item with latitude 30.5 and longitude
				// 0.0 gets no map button.
				if (model.getLatitude() != 0.0 && model.getLongitude() != 0.0)
					layout_btn2.setVisibility(View.VISIBLE);
				else
					layout_btn2.setVisibility(View.GONE);

				// Reads the two visibilities set just above, so it must stay after them; the
				// button bar hides when neither button shows.
				if (layout_btn1.getVisibility() == View.GONE
						&& layout_btn2.getVisibility() == View.GONE)
					layout_btns.setVisibility(View.GONE);
				else
					layout_btns.setVisibility(View.VISIBLE);

				lbl_title.setText(model.getTitle());

				// The intro and its divider line show or hide together.
				if (model.getIntro().equals("")) {
					lbl_content.setVisibility(View.GONE);
					view_line_content.setVisibility(View.GONE);
				} else {
					lbl_content.setVisibility(View.VISIBLE);
					view_line_content.setVisibility(View.VISIBLE);
					lbl_content.setText(model.getIntro());
				}
			}

			else if (data instanceof HotelModel) {
				HotelModel model = (HotelModel) data;
				lbl_time.setText(DateTimeUtil.format(DateTimeUtil
						.getDateFromMillis(model.getPushAt()), "MM-dd HH:mm"));
				lbl_time.setTag(position);

				if (model.getMainPicture().equals(""))
					img_pic.setVisibility(View.GONE);
				else {
					img_pic.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(
							model.getMainPicture() + "?imageView2/1/w/"
									+ imgWidth + "/h/" + imgHeight, img_pic,
							MyApplication.getInstance().getOptionsPicNotice());
				}

				if (model.getVoiceUrl().equals(""))
					img_play.setVisibility(View.GONE);
				else
					img_play.setVisibility(View.VISIBLE);

				if (model.getWebUrl().equals(""))
					layout_btn1.setVisibility(View.GONE);
				else
					layout_btn1.setVisibility(View.VISIBLE);

				if (model.getLatitude() != 0.0 && model.getLongitude() != 0.0)
					layout_btn2.setVisibility(View.VISIBLE);
				else
					layout_btn2.setVisibility(View.GONE);

				if (layout_btn1.getVisibility() == View.GONE
						&& layout_btn2.getVisibility() == View.GONE)
					layout_btns.setVisibility(View.GONE);
				else
					layout_btns.setVisibility(View.VISIBLE);

				lbl_title.setText(model.getTitle());

				// An empty address hides the address row and its divider; otherwise the text is
				// set.
				if (model.getAddress().equals("")) {
					layout_addr.setVisibility(View.GONE);
					line_addr.setVisibility(View.GONE);
				} else {
					layout_addr.setVisibility(View.VISIBLE);
					line_addr.setVisibility(View.VISIBLE);
					lbl_address.setText(model.getAddress());
				}

				// The phone row follows the same rule as the address row.
				if (model.getTel().equals("")) {
					layout_tel.setVisibility(View.GONE);
					line_tel.setVisibility(View.GONE);
				} else {
					layout_tel.setVisibility(View.VISIBLE);
					line_tel.setVisibility(View.VISIBLE);
					lbl_tel.setText(model.getTel());
				}

				if (model.getIntro().equals("")) {
					lbl_content.setVisibility(View.GONE);
					view_line_content.setVisibility(View.GONE);
				} else {
					lbl_content.setVisibility(View.VISIBLE);
					view_line_content.setVisibility(View.VISIBLE);
					lbl_content.setText(model.getIntro());
				}

			}

			else if (data instanceof RestaurantModel) {
				RestaurantModel model = (RestaurantModel) data;
				lbl_time.setText(DateTimeUtil.format(DateTimeUtil
						.getDateFromMillis(model.getPushAt()), "MM-dd HH:mm"));
				lbl_time.setTag(position);

				if (model.getMainPicture().equals(""))
					img_pic.setVisibility(View.GONE);
				else {
					img_pic.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(
							model.getMainPicture() + "?imageView2/1/w/"
									+ imgWidth + "/h/" + imgHeight, img_pic,
							MyApplication.getInstance().getOptionsPicNotice());
				}

				if (model.getVoiceUrl().equals(""))
					img_play.setVisibility(View.GONE);
				else
					img_play.setVisibility(View.VISIBLE);

				if (model.getWebUrl().equals(""))
					layout_btn1.setVisibility(View.GONE);
				else
					layout_btn1.setVisibility(View.VISIBLE);

				if (model.getLatitude() != 0.0 && model.getLongitude() != 0.0)
					layout_btn2.setVisibility(View.VISIBLE);
				else
					layout_btn2.setVisibility(View.GONE);

				if (layout_btn1.getVisibility() == View.GONE
						&& layout_btn2.getVisibility() == View.GONE)
					layout_btns.setVisibility(View.GONE);
				else
					layout_btns.setVisibility(View.VISIBLE);

				lbl_title.setText(model.getTitle());

				if (model.getAddress().equals("")) {
					layout_addr.setVisibility(View.GONE);
					line_addr.setVisibility(View.GONE);
				} else {
					layout_addr.setVisibility(View.VISIBLE);
					line_addr.setVisibility(View.VISIBLE);
					lbl_address.setText(model.getAddress());
				}

				if (model.getTel().equals("")) {
					layout_tel.setVisibility(View.GONE);
					line_tel.setVisibility(View.GONE);
				} else {
					layout_tel.setVisibility(View.VISIBLE);
					line_tel.setVisibility(View.VISIBLE);
					lbl_tel.setText(model.getTel());
				}

				if (model.getIntro().equals("")) {
					lbl_content.setVisibility(View.GONE);
					view_line_content.setVisibility(View.GONE);
				} else {
					lbl_content.setVisibility(View.VISIBLE);
					view_line_content.setVisibility(View.VISIBLE);
					lbl_content.setText(model.getIntro());
				}
			}

			else if (data instanceof TextModel) {
				TextModel model = (TextModel) data;
				lbl_time.setText(DateTimeUtil.format(DateTimeUtil
						.getDateFromMillis(model.getPushAt()), "MM-dd HH:mm"));
				lbl_time.setTag(position);

				lbl_title.setText(model.getTitle());
				lbl_content.setText(model.getIntro());
			}

			else if (data instanceof VoiceModel) {
				VoiceModel model = (VoiceModel) data;
				lbl_time.setText(DateTimeUtil.format(DateTimeUtil
						.getDateFromMillis(model.getPushAt()), "MM-dd HH:mm"));
				lbl_time.setTag(position);
				lbl_title.setText(model.getTitle());
				// The voice length is shown followed by a single suffix character.
				lbl_voicelen.setText(model.getVoiceLength() + "＂");
			} else if (data instanceof ArticleModel) {
				ArticleModel model = (ArticleModel) data;
				lbl_time.setText(DateTimeUtil.format(DateTimeUtil
						.getDateFromMillis(model.getPushAt()), "MM-dd HH:mm"));
				lbl_time.setTag(position);

				if (model.getMainPicture().equals(""))
					img_pic.setVisibility(View.GONE);
				else {
					img_pic.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(
							model.getMainPicture() + "?imageView2/1/w/"
									+ imgWidth + "/h/" + imgHeight, img_pic,
							MyApplication.getInstance().getOptionsPicNotice());
				}

				if (model.getVoiceUrl().equals(""))
					img_play.setVisibility(View.GONE);
				else
					img_play.setVisibility(View.VISIBLE);

				if (model.getWebUrl().equals(""))
					layout_btn1.setVisibility(View.GONE);
				else
					layout_btn1.setVisibility(View.VISIBLE);

				// With no map button, the button bar depends on the web button alone.
				if (layout_btn1.getVisibility() == View.GONE)
					layout_btns.setVisibility(View.GONE);
				else
					layout_btns.setVisibility(View.VISIBLE);

				lbl_title.setText(model.getTitle());

				if (model.getIntro().equals("")) {
					lbl_content.setVisibility(View.GONE);
					view_line_content.setVisibility(View.GONE);
				} else {
					lbl_content.setVisibility(View.VISIBLE);
					view_line_content.setVisibility(View.VISIBLE);
					lbl_content.setText(model.getIntro());
				}
			}

			else if (data instanceof WeatherModel) {
				WeatherModel model = (WeatherModel) data;
				lbl_time.setText(DateTimeUtil.format(DateTimeUtil
						.getDateFromMillis(model.getCreatedAt()), "MM-dd HH:mm"));
				lbl_time.setTag(position);

				lbl_title.setText(model.getCity());

				// weatherDay is read as milliseconds; the content line shows the weekday, the day
				// as dd/MM and the weather text, separated by two spaces.
				Date d = DateTimeUtil.getDateFromMillis(model.getWeatherDay());
				lbl_content.setText(" " + DateTimeUtil.getWeek(d) + "  "
						+ DateTimeUtil.format(d, "dd/MM") + "  "
						+ model.getWeather());
				// Low and high temperatures are joined by two spaces, low first, using the getters
				// as named.
				lbl_temperature.setText(model.getLowTemperature() + "  "
						+ model.getHightTemperature() + " ");
			}

		}
	}
}
