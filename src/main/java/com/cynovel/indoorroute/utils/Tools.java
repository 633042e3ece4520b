package com.cynovel.indoorroute.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.app.ui.ColorFilterDrawable;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Preconditions;
import com.cynovel.utilslib.StreamsHandler;
import com.cynovel.utilslib.Utils;
import com.indoorroute.redsquare.R;
import com.zenrera.indoorroute.Config;

import org.jsonIR.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

/**
 * App-wide helpers over the application context that Utils.initialize keeps: resources, the
 * default preferences (the ones the settings screen edits), the main thread, toasts, intents.
 */
public class Tools
{
	/** Position of the search list, kept across its re-creation. */
	public static int position;
	/** Set when the catalog search stops, read when it is shown again. */
	public static boolean onStop;

	private static final String PREF_FIRST_OPEN_MAP = "PREF_FIRST_OPEN_MAP";
	private static final int REQUEST_PICKUP_IMAGE = 1150;
	private static final double EPSILON = 1e-6;
	private static Handler s_mainHandler;

	//------------------------------------------------------------------ strings and resources
	public static boolean isEmpty(CharSequence s) { return TextUtils.isEmpty(s); }
	public static boolean iss(String s) { return !isEmpty(s); }
	public static boolean equals(String a, String b) { return TextUtils.equals(a, b); }

	public static Resources getResources() { return Utils.getApplicationContext().getResources(); }
	public static String getString(int resId) { return getResources().getString(resId); }
	public static boolean getBoolean(int resId) { return getResources().getBoolean(resId); }
	public static int getColor(int resId) { return getResources().getColor(resId); }
	public static int getDimensionPixelSize(int resId) { return getResources().getDimensionPixelSize(resId); }

	/**
	 * Reads a text file from the app's assets, e.g. an html template.
	 */
	public static String loadDataWithAssets(String assetPath)
	{
		InputStream in = null;
		try {
			in = Utils.getApplicationContext().getAssets().open(assetPath);
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} catch (IOException e) {
			Logger.log(e);
			return "";
		} finally {
			StreamsHandler.closeQuietly(in);
		}
	}

	//------------------------------------------------------------------ settings
	public static SharedPreferences getSharedPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(Utils.getApplicationContext());
	}

	/** The key is the text of keyRes, as in the preferences xml. */
	public static String getSettingString(int keyRes, String def)
	{
		return getSharedPreferences().getString(getString(keyRes), def);
	}

	/** defaultValueRes is a string resource holding the default number. */
	public static int getSettingStringAsInteger(int keyRes, int defaultValueRes)
	{
		return Integer.parseInt(getSettingString(keyRes, getString(defaultValueRes)).trim());
	}

	public static boolean getSettingBoolean(int keyRes, boolean def)
	{
		return getSharedPreferences().getBoolean(getString(keyRes), def);
	}

	public static void setSetting(int keyRes, String value)
	{
		getSharedPreferences().edit().putString(getString(keyRes), value).apply();
	}

	public static boolean isFirstOpenMap()
	{
		return getSharedPreferences().getBoolean(PREF_FIRST_OPEN_MAP, true);
	}

	public static void setFirstOpenMap(boolean first)
	{
		getSharedPreferences().edit().putBoolean(PREF_FIRST_OPEN_MAP, first).apply();
	}

	/** Navigation (my position, routes) is switched on by the object's config. */
	public static boolean isNavigationEnabled()
	{
		Config config = Config.getConfig();
		return config != null && config.navigationEnabled;
	}

	public static String myMac() { return MacHandler.myMac(); }

	//------------------------------------------------------------------ threads
	public static Handler getMainHandler()
	{
		if (s_mainHandler == null)
			s_mainHandler = new Handler(Looper.getMainLooper());
		return s_mainHandler;
	}

	public static boolean isUiThread() { return Looper.myLooper() == Looper.getMainLooper(); }

	public static void checkUiThread()
	{
		Preconditions.checkState(isUiThread(), "must run on the main thread, not " + Thread.currentThread());
	}

	public static void checkNonUiThread()
	{
		Preconditions.checkState(!isUiThread(), "must not run on the main thread");
	}

	/** Runs at once when already on the main thread, else posts. */
	public static void runOnUiThread(Runnable r)
	{
		if (isUiThread())
			r.run();
		else
			getMainHandler().post(r);
	}

	public static void post(Runnable r) { getMainHandler().post(r); }
	public static void post(Runnable r, int delayMs) { getMainHandler().postDelayed(r, delayMs); }

	public static void logth(String text) { Logger.logTh(text); }

	//------------------------------------------------------------------ views and ui
	public static void gonev(View v) { setVisibility(v, View.GONE); }
	public static void showv(View v) { setVisibility(v, View.VISIBLE); }
	public static void hidev(View v) { setVisibility(v, View.INVISIBLE); }

	public static void setVisibility(View v, int visibility)
	{
		if (v != null)
			v.setVisibility(visibility);
	}

	public static void toast(int resId) { toast(getString(resId)); }

	public static void toast(final String text)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				toastImmediately(text);
			}
		});
	}

	/** Shows the toast now; the caller may cancel it. Main thread only. */
	public static Toast toastImmediately(String text)
	{
		Toast toast = Toast.makeText(Utils.getApplicationContext(), text, Toast.LENGTH_LONG);
		toast.show();
		return toast;
	}

	public static Drawable filterBitmap(Resources res, Bitmap bmp, int rgb)
	{
		return new ColorFilterDrawable(res, bmp, rgb);
	}

	/** A menu item of a throw-away menu, for menus that lack an item the code configures. */
	public static MenuItem stubMenuItem()
	{
		Context ctx = Utils.getApplicationContext();
		return new PopupMenu(ctx, new View(ctx)).getMenu().add("");
	}

	/** type is a RingtoneManager type, e.g. 2 = TYPE_NOTIFICATION. */
	public static void playSound(int type)
	{
		Uri uri = RingtoneManager.getDefaultUri(type);
		Ringtone ringtone = uri == null ? null : RingtoneManager.getRingtone(Utils.getApplicationContext(), uri);
		if (ringtone != null)
			ringtone.play();
	}

	//------------------------------------------------------------------ numbers and time
	public static boolean compareDoubles(double a, double b) { return Math.abs(a - b) < EPSILON; }

	/** Floors are doubles in the config; two z values are one floor when they are this close. */
	public static boolean isEqual(double a, double b) { return compareDoubles(a, b); }

	/** secs: seconds since 1970; the result sorts as text and SQLite's DATETIME reads it. */
	public static String formatTimeStampInSecs(String secs)
	{
		return formatTimeStampInSecs(Long.parseLong(secs.trim()));
	}

	public static String formatTimeStampInSecs(long secs)
	{
		return formatTimeStamp(secs * 1000);
	}

	/** ms since 1970 */
	public static String formatTimeStamp(long ms)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
	}

	//------------------------------------------------------------------ json
	public static int getJsonIntSafe(JSONObject obj, String key, int def)
	{
		return obj.optInt(key, def);
	}

	public static String getJsonStringSafe(JSONObject obj, String key)
	{
		return obj.isNull(key) ? null : obj.optString(key, null);
	}

	//------------------------------------------------------------------ files
	public static boolean deleteDirectory(File dir)
	{
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null)
			for (File f : files)
				deleteDirectory(f);
		return dir != null && dir.delete();
	}

	//------------------------------------------------------------------ links and sharing
	/** The page that offers the app for download; it goes into invitations and shares. */
	public static String getCurrentApplicationLoadingUrl()
	{
		return getString(R.string.url_ir);
	}

	/** The web page of a catalog item on the object's server. */
	public static String shareUrlCatalogItem(String goodsId)
	{
		return "https://" + ClientConfig.getServerIP() + "/wk/" + getString(R.string.get_request_lang) + "/"
				+ ClientConfig.getCurrentObjectID() + "/Goods/" + Uri.encode(goodsId);
	}

	//------------------------------------------------------------------ analytics
	public static void gaTrackerPostEvent(String category, String action, String label)
	{
		Logger.log("ga event [" + category + "] [" + action + "] [" + label + "]");
	}

	public static void gaTrackerPostScreen(Class<?> screen)
	{
		Logger.log("ga screen [" + screen.getSimpleName() + "]");
	}

	public static void gaTrackerPostNews(String title, boolean opened)
	{
		gaTrackerPostEvent("news", opened ? "opened" : "shown", title);
	}

	//------------------------------------------------------------------ local broadcasts
	public static LocalBroadcastManager getLocalBroadcastManager()
	{
		return LocalBroadcastManager.getInstance(Utils.getApplicationContext());
	}

	public static void sendLocalBroadcast(Intent intent)
	{
		getLocalBroadcastManager().sendBroadcast(intent);
	}

	/** The receiver is held weakly; its wrapper unregisters once it is gone. */
	public static void registerLocalBroadcastReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		getLocalBroadcastManager().registerReceiver(new BroadcastReceiverWrapper(receiver), filter);
	}

	//------------------------------------------------------------------ other apps
	public static void startActivity(Context ctx, Intent intent)
	{
		if (!(ctx instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.log(e);
			toast(R.string.there_is_no_application_for_activity);
		}
	}

	private static void startActivity(Intent intent)
	{
		startActivity(Utils.getApplicationContext(), intent);
	}

	public static void intentBrowser(String url)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void makeCall(String phone)
	{
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
	}

	public static void sendSms(String phone, String text, String chooserTitle)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null));
		intent.putExtra("sms_body", text);
		startActivity(Intent.createChooser(intent, chooserTitle));
	}

	public static void sendEmail(String to, String subject, String text, String chooserTitle)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to == null ? "" : to, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, chooserTitle));
	}

	/** to may be null: the user picks the address in the mail app. */
	public static void intentEmail(String text, String subject, String to)
	{
		sendEmail(to, subject, text, null);
	}

	//------------------------------------------------------------------ pickers
	public static Intent pickUpPhoneNumbers()
	{
		return new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
	}

	public static Intent pickUpEmails()
	{
		return new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
	}

	/** Its result goes to onPickupImageResult under request code 1150. */
	public static Intent pickUpImage()
	{
		return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
	}

	public static String getPhoneNumberFromPickerIntent(Intent data)
	{
		return readPicked(data, ContactsContract.CommonDataKinds.Phone.NUMBER);
	}

	public static String getEmailFromPickerIndent(Intent data)
	{
		return readPicked(data, ContactsContract.CommonDataKinds.Email.ADDRESS);
	}

	private static String readPicked(Intent data, String column)
	{
		Uri uri = data == null ? null : data.getData();
		if (uri == null)
			return null;
		Cursor cursor = Utils.getApplicationContext().getContentResolver().query(uri, new String[]{column}, null, null, null);
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public interface OnPickupImageListener
	{
		/** path of a local copy of the picked image; null when nothing was picked */
		void onPickupImage(String path);
	}

	/**
	 * Handles the result of pickUpImage: the picked image is copied into the app's files, as a
	 * picked content uri stays readable only for a while. Other request codes are ignored.
	 */
	public static void onPickupImageResult(int requestCode, int resultCode, Intent data, OnPickupImageListener listener)
	{
		if (requestCode != REQUEST_PICKUP_IMAGE)
			return;
		Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
		String path = null;
		if (uri != null) {
			Context ctx = Utils.getApplicationContext();
			try {
				path = StreamsHandler.sinkStream(ctx.getContentResolver().openInputStream(uri),
						new File(ctx.getFilesDir(), "picked").getAbsolutePath(),
						"image_" + System.currentTimeMillis()).getAbsolutePath();
			} catch (IOException | RuntimeException e) {
				Logger.log(e);
			}
		}
		listener.onPickupImage(path);
	}
}
