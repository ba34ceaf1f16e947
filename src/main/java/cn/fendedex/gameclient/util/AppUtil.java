/*
 * Static helpers that keep no state of their own beyond one decimal format and two slide
 * animations. Each of those is a single instance used by every caller. The folder getters create
 * their folder on each call if it is missing. Preferences and the uuid both live in the private
 * "FendeDexClient" file. The user-agent suffix combines the version name and channel read from the
 * package manager.
 */
package cn.fendedex.gameclient.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.fendedex.gameclient.FendeDexClientApplication;

import java.io.Closeable;
import java.io.File;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Helpers shared by the activities, services and pages: files and folders, preferences, device
 * and package facts, and small view effects.
 */
public class AppUtil {
	/** At most two decimals: 33.333 gives "33.33", 25.0 gives "25". */
	public static final DecimalFormat decimalFormat = new DecimalFormat("0.##");
	/**
	 * Moves from one full view height below its place up to its place in 250 ms. The same
	 * Animation object serves every view that starts it.
	 */
	public static final Animation slideInFromBottom = slide(1f, 0f);
	/**
	 * The reverse movement, from the view's place down by its own height.
	 */
	public static final Animation slideOutToBottom = slide(0f, 1f);

	/**
	 * The Y values are fractions of the view's own height. X stays at 0, so the movement is only
	 * vertical.
	 */
	private static Animation slide(float fromY, float toY) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, fromY,
				Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(250);
		return animation;
	}

	/**
	 * A null argument is ignored and any failure to close is swallowed, so this can sit in a
	 * finally block without a nested try.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
			}
		}
	}

	/** Doubles each single quote so the text can stand inside an SQL string literal. */
	public static String escapeSingleQuotes(String text) {
		// Null stays null. For example, O'Neil gives O''Neil.
		return text == null ? null : text.replace("'", "''");
	}

	/** A new builder each call: callers run on many threads. */
	public static StringBuilder obtainStringBuilder() {
		return new StringBuilder();
	}

	public static byte[] obtainByteBuffer() {
		// Returns a new 4096-byte array on each call; nothing is pooled or reused.
		return new byte[4096];
	}

	/** 512 gives "512B", 1536 gives "1.5KB", 3 * 1024 * 1024 gives "3MB". */
	public static String formatFileSize(long size) {
		// The limits are strict less-than, so exactly 1024 gives "1KB" and 1048576 gives "1MB".
		if (size < 1024)
			return size + "B";
		if (size < 1024 * 1024)
			return decimalFormat.format(size / 1024f) + "KB";
		// 1024 * 1024 * 1024 is 1073741824, which still fits in an int, so comparing it with the
		// long size is exact.
		if (size < 1024 * 1024 * 1024)
			return decimalFormat.format(size / (1024f * 1024f)) + "MB";
		return decimalFormat.format(size / (1024f * 1024f * 1024f)) + "GB";
	}

	/**
	 * Uses form encoding, so spaces become "+". A null text or an encoding error falls into the
	 * catch, and the input comes back unchanged.
	 */
	public static String urlEncode(String text) {
		try {
			return URLEncoder.encode(text, "utf-8");
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * Replaces every "+". Because the encoder already turned a literal plus into %2B, "a+b c"
	 * encoded as "a%2Bb+c" becomes "a%2Bb%20c".
	 */
	public static String replacePlusWithPercent20(String url) {
		return url.replace("+", "%20");
	}

	/** Adds this client's name, version and channel to a user agent. */
	public static void appendUserAgent(Context context, StringBuilder userAgent) {
		// With version 2.1 and channel abc, this appends "FendeDexClient/2.1 (abc)". A failed
		// package lookup leaves that part empty.
		userAgent.append("FendeDexClient/").append(getAppVersionName(context))
				.append(" (").append(getChannelId(context)).append(')');
	}

	public static String getAppVersionName(Context context) {
		try {
			// Flag 0 asks for no extra package data; only versionName is read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getUuid(Context context) {
		// This is the same preferences file that getPrefBoolean reads. How the id is made or kept
		// is left to getOrCreateUuid.
		return FendeDexClientApplication.getInstance().getOrCreateUuid(
				context.getSharedPreferences("FendeDexClient", Context.MODE_PRIVATE));
	}

	/** The distribution channel: the manifest's meta-data "channel". */
	public static String getChannelId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// String.valueOf turns an absent "channel" key into the text "null". Only a missing
			// meta-data bundle gives "".
			return info.metaData == null ? "" : String.valueOf(info.metaData.get("channel"));
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** Reads the preferences that SettingsActivity writes. */
	public static boolean getPrefBoolean(Context context, String key, boolean defaultValue) {
		// Returns defaultValue when the key has never been written.
		return context.getSharedPreferences("FendeDexClient", Context.MODE_PRIVATE)
				.getBoolean(key, defaultValue);
	}

	/**
	 * mkdirs also creates missing parents. Its result is not checked, so the returned File exists
	 * only if creation succeeded.
	 */
	private static File dir(File parent, String name) {
		File dir = new File(parent, name);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	public static File getImageDir(Context context) {
		// Lives under the app's cache folder, which Android may clear when space runs low.
		return dir(context.getCacheDir(), "images");
	}

	/** On external storage, so the package installer can read the apks. */
	public static File getApkDir(Context context) {
		return dir(Environment.getExternalStorageDirectory(), "fendedex/apk");
	}

	public static File getUpgradeDir(Context context) {
		return dir(Environment.getExternalStorageDirectory(), "fendedex/upgrade");
	}

	public static File getCrashDir(Context context) {
		// Lives in the app's internal files folder, as does the jnicrash folder below.
		return dir(context.getFilesDir(), "crash");
	}

	public static File getJniCrashDir(Context context) {
		return dir(context.getFilesDir(), "jnicrash");
	}

	public static boolean isExternalStorageMounted() {
		// Returns true only for MEDIA_MOUNTED, so read-only storage counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service. The loop compares full class names and
		// treats a null list as empty.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; services != null && i < services.size(); i++) {
			if (className.equals(services.get(i).service.getClassName()))
				return true;
		}
		return false;
	}

	public static boolean isProcessRunning(Context context, String processName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares exact process names, and a null list returns false.
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		for (int i = 0; processes != null && i < processes.size(); i++) {
			if (processName.equals(processes.get(i).processName))
				return true;
		}
		return false;
	}

	public static void setFullScreen(Activity activity, boolean fullScreen) {
		// The flag hides the status bar while this activity's window is in front.
		if (fullScreen)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void showView(View view) {
		view.setVisibility(View.VISIBLE);
	}

	public static void hideView(View view) {
		// GONE rather than INVISIBLE, so the view also gives up its layout space.
		view.setVisibility(View.GONE);
	}

	public static void configureWebView(WebView webView) {
		// Changes only this view's settings; other WebViews keep their own.
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
	}

	/** Deletes what the folder holds, and the folder itself when alsoTheDir is set. */
	public static void deleteDirectory(File dir, boolean alsoTheDir) {
		// listFiles returns null for a missing path or a plain file, and the loop then deletes
		// nothing.
		File[] children = dir.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			// Subfolders are always removed whole, whatever alsoTheDir says. The flag applies only
			// to the top folder.
			if (children[i].isDirectory())
				deleteDirectory(children[i], true);
			else
				children[i].delete();
		}
		if (alsoTheDir)
			dir.delete();
	}

	public static int getScreenWidthDp(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Pixels are divided by density and cut toward zero, so 1080 px at density 3.0 gives 360
		// dp.
		return (int) (metrics.widthPixels / metrics.density);
	}

	public static int getScreenHeightDp(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Uses the same cut, so 1920 px at density 2.75 gives 698 (from 698.18).
		return (int) (metrics.heightPixels / metrics.density);
	}
}
