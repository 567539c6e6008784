/*
 * Drives the account screen's profile-picture flow end to end against the test backend, answering
 * the camera, gallery and crop activities by hand through Robolectric shadows. openAccount
 * restarts the backend with a chosen upload-token lifetime, logs in, walks from the drawer to
 * Account_Show and opens the picture chooser, so each test starts from the same screen. The camera
 * test registers MediaProvider to learn which file the camera wrote. It then checks the uploaded
 * bytes, the saved URL and the two thumbnail sizes ImageLoader cached. The failure test repeats
 * the gallery route twice, first to reach the read error and then the refused upload, and checks
 * the user's picture stays empty.
 */
package com.jalberia.lvxiaomi_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import apistub.ApiServer;

import com.jalberia.lvxiaomi_user.activity.Account_Show;
import com.jalberia.lvxiaomi_user.activity.MainActivity;
import com.jalberia.lvxiaomi_user.util.MyApplication;
import com.jalberia.lvxiaomi_user.util.MyHttpRestClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The profile picture, with the stand-in's Qiniu part on the SDK's default port 8888 (stubs/hosts maps zone0 here). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePictureTest extends BackendTestBase {

	/** Restarts the stand-in (upload tokens living tokenSeconds), logs in and opens Account_Show from the settings. */
	private Account_Show openAccount(int tokenSeconds) throws Exception {
		// Stopping first lets the new instance take the fixed port 8888 again; the API side is
		// started on port 0, so its actual port is read back with getPort() for the client base
		// URL.
		server.stop();
		// Only qiniu.tokenSeconds is overwritten in the parsed seed, so every other seeded user
		// and record stays as in stubs/seed.json.
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
		seed.getJSONObject("qiniu").put("tokenSeconds", tokenSeconds);
		server = ApiServer.start(0, 8888, new ByteArrayInputStream(seed.toString().getBytes(StandardCharsets.UTF_8)));
		MyHttpRestClient.setBaseUrl("http://127.0.0.1:" + server.getPort() + "/");
		MainActivity main = login(PHONE, PASSWORD);
		waitFor(() -> ((ListView) main.findViewById(R.id.content_frame).findViewById(R.id.list)).getCount() > 0); // routes on sale loaded
		((ListView) main.findViewById(R.id.layout_left).findViewById(R.id.list)).performItemClick(null, 4, 4);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.layout_userinfo).performClick();
		Account_Show show = next(main, Account_Show.class);
		show.findViewById(R.id.layout_setimg).performClick();
		return show;
	}

	/** Plays the crop app: checks what it was asked to crop and answers with the cropped bitmap. */
	private static void crop(Account_Show show, Uri expected, Bitmap photo) {
		// Takes the next started intent, so this must run right after the step that launched the
		// crop; any earlier unconsumed intent would fail the action check.
		Intent crop = shadowOf(show).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(expected, crop.getData());
		// The cropped image comes back inline as the "data" extra, not as a file or URI.
		shadowOf(show).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
	}

	private static void waitForToast(Activity a, int msg) throws Exception {
		// Only the latest toast is compared, so the wait ends as soon as the newest toast carries
		// msg's text.
		waitFor(() -> a.getString(msg).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Pictures whose loading ImageLoader finished (memory cache keys are "uri_WxH"). */
	private static boolean loaded(String uri) {
		// The prefix uri + "_" skips the size suffix, so any cached size of exactly that URI
		// counts.
		return ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(uri + "_"));
	}

	/** The host's media provider: Android has it scan a camera's file:// EXTRA_OUTPUT (targetSdk < 30); keeps the path. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Path passed to call() when the app asks for the camera file to be scanned; null until
		 * that happens.
		 */
		String scanned;
		public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle out = new Bundle();
			// The returned content URI is fixed; the tests read only scanned.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	@Test
	public void cameraPictureIsCroppedUploadedSavedAndShown() throws Exception {
		Account_Show show = openAccount(3600);
		// Registered under the "media" authority so the scan request lands in this class and its
		// path can be read back.
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		show.findViewById(R.id.btn_camera).performClick();
		Intent camera = shadowOf(show).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries no data intent, so the app must fall back to the EXTRA_OUTPUT
		// file it passed.
		shadowOf(show).receiveResult(camera, Activity.RESULT_OK, null);
		// A 150x150 red bitmap: a decoded width of 150 and a red pixel at (75,75) show the
		// uploaded bytes are this crop unchanged.
		Bitmap photo = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		crop(show, Uri.fromFile(new File(media.scanned)), photo); // crops the file the camera wrote
		waitForToast(show, R.string.saveaccountsuccess);

		// userPicture holds the storage key; the same key indexes the uploaded bytes in
		// server.qiniu.files.
		String key = server.users.get(PHONE).getString("userPicture");
		Bitmap stored = BitmapFactory.decodeByteArray(server.qiniu.files.get(key), 0, server.qiniu.files.get(key).length);
		assertEquals(150, stored.getWidth());
		assertEquals(Color.RED, stored.getPixel(75, 75));
		String url = server.qiniu.url(key);
		// The logged-in user keeps the full URL built from the key, not the bare key.
		assertEquals(url, MyApplication.getInstance().getCurrentUser().getUserPicture());
		// Both 50x50 and 75x75 imageView2 variants of the URL must reach the memory cache before
		// the test ends.
		waitFor(() -> loaded(url + "?imageView2/1/w/50/h/50") && loaded(url + "?imageView2/1/w/75/h/75"));
	}

	@Test
	public void unreadableCropAndRefusedUploadShowTheirMessages() throws Exception {
		Account_Show show = openAccount(-60); // upload tokens are handed out already expired
		Uri picked = Uri.parse("content://media/external/images/media/7");
		Bitmap photo = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		// Order matters: round one deletes the cropped file to hit the read error, and round two
		// keeps it so the expired token makes the upload fail.
		for (int msg : new int[] { R.string.imagereaderror, R.string.imagesubmitfailure }) {
			show.findViewById(R.id.btn_sdcard).performClick();
			// The gallery answer is a content URI, which the crop request must then carry
			// unchanged.
			shadowOf(show).receiveResult(shadowOf(show).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
			crop(show, picked, photo);
			if (msg == R.string.imagereaderror) // the cropped PNG is gone before the token comes back
				assertTrue(new File(MyApplication.getInstance().getTheLocalImagePath(), "userHead.png").delete());
			waitForToast(show, msg);
		}
		// Neither failed round may write the user record, so the seeded empty picture remains.
		assertEquals("", server.users.get(PHONE).getString("userPicture"));
	}
}
