/*
 * Holds process-wide state for the client. onCreate sets the static instance, opens the download
 * database, detects the network type and queues a startup task, and other code then reaches the
 * shared objects through getInstance. Installed non-system packages are read from PackageManager
 * and matched against a packaged SQLite catalogue, which getPkgsDb unpacks from a gzip asset on
 * first use; the matches become category maps and time-sorted lists. Background maintenance
 * migrates the old download table, prunes stale images, checks for newer HTML template zips and
 * reports device data. Callers reach the DownloadService through a callback queue that waits for
 * the service binding. Because prefs is assigned in onCreate, the methods that read it only work
 * after onCreate has run.
 */
package cn.fendedex.gameclient;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.FileObserver;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import cn.fendedex.gameclient.activityauxiliary.UpgradeInfo;
import cn.fendedex.gameclient.database.DatabaseHelper;
import cn.fendedex.gameclient.database.DownloadDao;
import cn.fendedex.gameclient.database.PackageDao;
import cn.fendedex.gameclient.database.PkgsDbHelperProvider;
import cn.fendedex.gameclient.handler.CallbackHandler;
import cn.fendedex.gameclient.handler.Task;
import cn.fendedex.gameclient.model.ResourceInfo;
import cn.fendedex.gameclient.image.ImageLoader;
import cn.fendedex.gameclient.image.ResultCallback;
import cn.fendedex.gameclient.cache.CacheManager;
import cn.fendedex.gameclient.net.NetService;
import cn.fendedex.gameclient.net.NetType;
import cn.fendedex.gameclient.net.NetTypeDetector;
import cn.fendedex.gameclient.service.DownloadService;
import cn.fendedex.gameclient.util.AppUtil;
import cn.fendedex.gameclient.util.ExecutorUtil;
import cn.fendedex.gameclient.util.NativeUtil;
import cn.fendedex.gameclient.webview.ClearOnceWebView;
import cn.fendedex.gameclient.webview.WebViewManager;
import cn.fendedex.gameclient.err.NativeCrashLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class FendeDexClientApplication extends Application {
	/**
	 * Set in onCreate, so getInstance returns null until the framework has created the
	 * Application.
	 */
	static FendeDexClientApplication instance;
	/**
	 * Serialises the unpacking of pkgs.db in getPkgsDb so that two threads never write the file at
	 * the same time.
	 */
	private static final Object dbLock = new Object();
	/**
	 * Guards the rebuild of appsByCategory and sortedCategories in getInstalledApps, nested inside
	 * the instance monitor.
	 */
	private static final Object pkgLock = new Object();
	SharedPreferences prefs;
	DownloadService downloadService;
	DownloadDao dbHelper;
	private CacheManager cacheManager;
	private PackageDao pkgsDb;
	/**
	 * Maps a category string to a List of UpgradeInfo. It is replaced on each full scan and is
	 * null before the first one.
	 */
	private Map appsByCategory;
	/**
	 * The keys of appsByCategory, each listed once, in collator order after a scan.
	 */
	private List sortedCategories;
	/**
	 * Package name to UpgradeInfo, filled by getInstalledApps and read by getInstalledApp.
	 */
	private Map installedAppMap;
	private ClearOnceWebView listener;
	private ImageLoader imageLoader;
	private List<WebViewManager> webViewManagers = new ArrayList<WebViewManager>();
	private WebView webView;
	private String userAgent;
	private String apiHost;
	/**
	 * Built once by getInstalledPackageList; installedPackageMap indexes the same PackageInfo
	 * objects by package name.
	 */
	private List installedPackageList;
	private Map installedPackageMap = new HashMap();
	private List installedAppList;
	private NetType netType;
	/**
	 * 259,200 seconds, or three days. cleanOldFiles compares it with access times that are also in
	 * seconds.
	 */
	private final int fileMaxAgeSeconds = 24 * 60 * 60 * 3;
	private final int templateCheckIntervalMillis = 4 * 60 * 60 * 1000;
	/**
	 * 7,200,000 ms, the minimum gap scheduleNetworkAction keeps between runs of
	 * AppPostStartupTask.
	 */
	private final int networkActionIntervalMillis = 2 * 60 * 60 * 1000;
	private final int wifiCheckIntervalMillis = 2 * 60 * 60 * 1000; // 2小时
	private CallbackHandler uiHandler;
	/**
	 * Kept in a field because a FileObserver that is garbage collected stops delivering events.
	 */
	FileObserver downloadDirObserver;

	{
		installedAppMap = new HashMap();
		installedAppList = new ArrayList();
	}

	/**
	 * Callbacks waiting for the DownloadService. runWhenServiceReady adds to this list while
	 * holding its monitor, so code that drains it should lock the same list.
	 */
	final LinkedList pendingServiceCallbacks = new LinkedList();
	/**
	 * Becomes true once bindService reports success, which stops further bind attempts. It stays
	 * false after a failed bind, so the next request tries again.
	 */
	private Boolean serviceBound = false;
	/**
	 * Scans the zip for an entry named exactly "version", with no directory prefix, and parses its
	 * first line. Returns 0 when that entry is absent, unreadable or not a number. Both the zip
	 * and the passed stream are closed here, so callers hand over ownership of the stream.
	 */
	private int readTemplateVersionFromZip(InputStream assetFile) {
		int templateVersion = 0;
		ZipInputStream zipInputStream = null;
		try {
			zipInputStream = new ZipInputStream(assetFile);
			ZipEntry zipEntry;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				String fileName = zipEntry.getName();
				// Stops at the first match, so the stream is still positioned on that entry's data
				// when readVersionNumber reads it.
				if ("version".equals(fileName)) {
					templateVersion = readVersionNumber(zipInputStream);
					break;
				} else
					zipInputStream.closeEntry();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			AppUtil.closeQuietly(zipInputStream);
			AppUtil.closeQuietly(assetFile);
		}
		return templateVersion;
	}


	/**
	 * Makes a single read of at most 8 bytes and keeps the characters before the first CR or LF.
	 * For the content "12\r\n" the builder holds "12" and the method returns 12. Any parse failure
	 * yields 0.
	 */
	private int readVersionNumber(InputStream inputStream) {
		int version = 0;
		try {
			final int length = 8;
			// 分隔符可能是\n，EOF，或者\r\n
			byte fileContent[] = new byte[length];
			// On an empty stream read returns -1, the loop adds nothing, and parseInt("") throws,
			// so the result is 0.
			int readBytes = inputStream.read(fileContent);
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < readBytes; i++) {
				if (fileContent[i] == '\n' || fileContent[i] == '\r') {
					break;
				} else {
					builder.append((char) fileContent[i]);
				}
			}
			String versionStr = builder.toString();
			version = Integer.parseInt(versionStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Gathers the app version, channel, IMEI, IMSI, model and Wi-Fi MAC and sends them with the
	 * uuid through NetService.reportInit. postDeviceSpecsIfNeeded stores the boolean result.
	 */
	private boolean postDeviceSpecs(String uuid) {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String version = AppUtil.getAppVersionName(FendeDexClientApplication.this);
		String channel = AppUtil.getChannelId(FendeDexClientApplication.this);
		String imei = tm.getDeviceId();
		String imsi = tm.getSubscriberId();
		String model = android.os.Build.MODEL;
		// Null identifiers are sent as empty strings rather than as nulls.
		if (imei == null)
			imei = "";
		if (imsi == null)
			imsi = "";
		if (model == null)
			model = "";
		String mac = getWifiMacAddress();
		return NetService.reportInit(version, uuid, channel, imei, imsi,
				model, mac);
	}

	public static FendeDexClientApplication getInstance() {
		return instance;
	}


	/**
	 * 创建桌面快捷方式
	 */
	private void createShortcut() {
		/*
		 * 创建快捷方式的Intent
		 */
		Intent shortcutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		/*
		 * 快捷方式名称
		 */
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		/*
		 * 不允许重复创建
		 */
		shortcutIntent.putExtra("duplicate", false);
		/*
		 * 快捷方式的图标
		 */
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.icon);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		/*
		 * 快捷方式启动时的Intent
		 */
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		mainIntent
				.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		mainIntent.setClass(this, HomeActivity.class);
		System.out.println("createIcon");
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mainIntent);
		// The launcher receives this broadcast. The "duplicate" extra set to false asks it not to
		// add a second icon with the same name.
		sendBroadcast(shortcutIntent);

	}




	/**
	 * One-time migration gated by pref_need_upgrade_download_list_table. Each row of download_list
	 * is copied into download_list_new, with game_id, type and category looked up in the pkgs
	 * table by package name. Rows whose package has no catalogue entry (id 0) are skipped. The old
	 * table is dropped and the flag removed only if every step succeeds; any exception leaves the
	 * flag set, so the migration runs again on a later call.
	 */
	final void upgradeDownloadListTable() {
		if (prefs.getBoolean("pref_need_upgrade_download_list_table",
				false) == false)
			return;

		SQLiteDatabase downloadDb = null;
		SQLiteDatabase pkgsDb = null;
		StringBuilder sb = null;
		Cursor cur = null;
		try {
			downloadDb = dbHelper.getHelper().getWritableDatabase();
			pkgsDb = this.pkgsDb.getHelper().getWritableDatabase();
			cur = downloadDb.rawQuery("SELECT * FROM download_list", null);
			sb = new StringBuilder();
			int gameType;
			String category;
			if (cur.moveToFirst()) {
				while (!cur.isAfterLast()) {
					// Columns are read by position, so this depends on the old table's column
					// order: package, name, version name, version code, URLs and paths, signature,
					// byte counts, state and timestamp.
					String pkgName = cur.getString(0);
					String appName = cur.getString(1);
					String versionName = cur.getString(2);
					int versionCode = cur.getInt(3);
					String appUrl = cur.getString(4);
					String appDestPath = cur.getString(5);
					String appIconUrl = cur.getString(6);
					String appIconDestPath = cur.getString(7);
					String signature = cur.getString(8);
					long downloadedBytes = cur.getLong(9);
					long fileLength = cur.getLong(10);
					int state = cur.getInt(11);
					long timestamp = cur.getLong(12);

					int id = 0;
					Cursor curPkg = pkgsDb
							.rawQuery(
									"SELECT game_id, type, category FROM pkgs WHERE pkg_name=?",
									new String[] { pkgName });
					if (curPkg.moveToFirst())
						id = curPkg.getInt(0);
					if (id > 0) {
						gameType = curPkg.getInt(1);
						category = curPkg.getString(2);
						sb.delete(0, sb.length());
						// Values are spliced into the SQL text, so each string first passes
						// through escapeSingleQuotes. INSERT OR IGNORE skips rows that collide
						// with rows already copied, so a rerun after a partial failure can
						// proceed.
						sb.append("INSERT OR IGNORE INTO download_list_new (game_id, pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, downloaded_bytes, file_length, state, timestamp, game_type, category) VALUES ")
								.append("(" + id + ", '" + AppUtil.escapeSingleQuotes(pkgName) + "', '")
								.append(AppUtil.escapeSingleQuotes(appName))
								.append("', '")
								.append(AppUtil.escapeSingleQuotes(versionName))
								.append("', '")
								.append(versionCode)
								.append("', '")
								.append(AppUtil.escapeSingleQuotes(appUrl))
								.append("', '")
								.append(AppUtil.escapeSingleQuotes(appDestPath))
								.append("', '")
								.append(AppUtil.escapeSingleQuotes(appIconUrl))
								.append("', '")
								.append(AppUtil.escapeSingleQuotes(appIconDestPath))
								.append("', '").append(AppUtil.escapeSingleQuotes(signature)).append("', ")
								.append(downloadedBytes).append(", ")
								.append(fileLength).append(", ").append(state)
								.append(", ").append(timestamp).append(", ")
								.append(gameType).append(", '").append(AppUtil.escapeSingleQuotes(category))
								.append("')");
						downloadDb.execSQL(sb.toString());
					}
					curPkg.close();
					cur.moveToNext();
				}
			}
			// Reached only after the whole cursor has been copied.
			downloadDb.execSQL("DROP TABLE download_list");
			prefs.edit()
					.remove("pref_need_upgrade_download_list_table")
					.commit();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Deletes image cache files whose last access time, read natively in seconds, is older than
	 * fileMaxAgeSeconds. Example: a file last accessed at 1,000,000 s is removed once the current
	 * time passes 1,259,200 s.
	 */
	final void cleanOldFiles() {
		long currentTime = System.currentTimeMillis() / 1000;
		File dir = AppUtil.getImageDir(this);
		String directoryPath = dir.getAbsolutePath();
		String[] children = dir.list();
		for (int i = 0; i < children.length; i++) {
			String filePath = directoryPath + "/" + children[i];
			long accessTime = NativeUtil.lastAccessTime(filePath);
			if (accessTime + fileMaxAgeSeconds < currentTime) {
				new File(dir, children[i]).delete();
			}
		}
	}

	/**
	 * Runs when at least 7,200,000 ms have passed since pref_template_update_last_check_time, or
	 * when that time lies in the future after a clock change. The local version is the highest of
	 * three: the downloaded zip, the zip bundled in assets and the unpacked html/version file. For
	 * example, versions 0, 5 and 7 send 7 to the server. If the reply asks for an upgrade, the zip
	 * is streamed into a .tmp file that TemplateDownloadListener is given.
	 */
	final void checkTemplateUpdate() {
		long lastDownloadTime = prefs.getLong("pref_template_update_last_check_time", 0);
		long now = System.currentTimeMillis();
		if (now < lastDownloadTime || now - lastDownloadTime >= 7200000L)
			try {
				int latestVer = 0;
				// When the downloaded zip is missing, its version counts as 0.
				if (NativeUtil.fileExists(getFilesDir() + "/.latest_template.zip"))
					latestVer = readTemplateVersionFromZip(this
							.openFileInput(".latest_template.zip"));
				int installedVer = readTemplateVersionFromZip(getAssets()
						.open("fendedex.zip"));
				String verFilePath = getFilesDir()
						.getAbsolutePath() + "/html/version";
				int downloadedVer = 0;
				if (NativeUtil.fileExists(verFilePath)) {
					FileInputStream verInput = new FileInputStream(verFilePath);
					downloadedVer = readVersionNumber(verInput);
					AppUtil.closeQuietly(verInput);
				}
				int localVer = Math.max(latestVer,
						Math.max(installedVer, downloadedVer));
				JSONObject result = NetService.getUpgradeTemplates(
						AppUtil.getAppVersionName(this),
						AppUtil.getUuid(this), AppUtil.getChannelId(this),
						localVer);
				if (result != null && result.getBoolean("upgrade")) {
					String url = result.getString("url");
					File cacheFile = new File(
							getFilesDir().getAbsolutePath() + "/"
									+ ".latest_template.zip.tmp");
					NetService.downloadFile(
							url,
							openFileOutput(".latest_template.zip.tmp", MODE_PRIVATE),
							new TemplateDownloadListener(this, cacheFile));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Watches the APK download directory for deletions of files inside it or of the directory
	 * itself, and hands the events to DownloadDirObserver.
	 */
	final void startFileWatcher() {
		String path = AppUtil.getApkDir(this).getAbsolutePath();
		downloadDirObserver = new DownloadDirObserver(this, path,
				FileObserver.DELETE | FileObserver.DELETE_SELF);
		downloadDirObserver.startWatching();
	}

	/**
	 * Reports device data when no uuid is stored yet or when the last report did not succeed. The
	 * outcome is saved in pref_posted_device_specs, so a failed report is retried on the next call
	 * and a successful one is not repeated.
	 */
	final void postDeviceSpecsIfNeeded() {
		SharedPreferences prefs = getSharedPreferences("FendeDexClient",
				MODE_PRIVATE);
		String uuid = prefs.getString("pref_uuid", null);
		if (uuid == null) {
			uuid = getOrCreateUuid(prefs);
			SharedPreferences.Editor edit = prefs.edit();
			boolean reportSucc = postDeviceSpecs(uuid);
			edit.putBoolean("pref_posted_device_specs", reportSucc);
			edit.commit();
		} else {
			if (prefs.getBoolean("pref_posted_device_specs", false) == false) {
				SharedPreferences.Editor edit = prefs.edit();
				boolean reportSucc = postDeviceSpecs(uuid);
				edit.putBoolean("pref_posted_device_specs", reportSucc);
				edit.commit();
			}
		}
	}

	/**
	 * Returns the MAC only while Wi-Fi is connected, and an empty string otherwise.
	 */
	private String getWifiMacAddress() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConnected = net.isConnected();
		String macAddress = "";
		if (isWifiConnected) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
		}
		return macAddress;
	}

	/**
	 * Returns null until getInstalledApps(true) has run, and for packages not in the catalogue.
	 */
	public UpgradeInfo getInstalledApp(String pkgName) {
		return (UpgradeInfo) installedAppMap.get(pkgName);
	}

	/**
	 * With copy true and no DAO yet, unpacks the gzip asset "pkgs" into the app's databases path
	 * if the file is absent, then wraps it in a PackageDao. With copy false it returns whatever
	 * already exists, which may be null. The DAO is created outside dbLock, so the lock covers
	 * only the file copy.
	 */
	public PackageDao getPkgsDb(boolean copy) {
		if (pkgsDb == null && copy) {
			String dbPath = this.getDatabasePath("pkgs.db").getAbsolutePath();
			synchronized (dbLock) {
				if (!NativeUtil.fileExists(dbPath)) {
					InputStream gzipInput = null;
					OutputStream dbOutput = null;
					try {
						gzipInput = new GZIPInputStream(getAssets().open("pkgs"));
						dbOutput = new FileOutputStream(dbPath);
						// Copies in 4 KB chunks until the decompressed stream reports the end of
						// data.
						byte buf[] = new byte[4096];
						int len;
						while ((len = gzipInput.read(buf)) != -1) {
							dbOutput.write(buf, 0, len);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A partial file would pass the exists check above on every later call.
						AppUtil.closeQuietly(dbOutput);
						new File(dbPath).delete();
					} finally {
						AppUtil.closeQuietly(gzipInput);
						AppUtil.closeQuietly(dbOutput);
					}
				}
			}
			pkgsDb = new PackageDao(new PkgsDbHelperProvider(this));
		}
		return pkgsDb;
	}

	/**
	 * Derives a stable id. The most significant bits come from the ANDROID_ID hash; the least
	 * significant bits are the device id hash shifted into the upper half and ORed with the SIM
	 * serial hash. String concatenation turns a null identifier into "null", so hashing never
	 * fails on it. The method is synchronized so that two first-time callers do not each generate
	 * and commit a value.
	 */
	public synchronized String getOrCreateUuid(SharedPreferences prefs) {
		String uuid = prefs.getString("pref_uuid", null);
		if (uuid == null) {
			final TelephonyManager tm = (TelephonyManager) getBaseContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			final String tmDevice, tmSerial, androidId;
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
			androidId = ""
					+ android.provider.Settings.Secure.getString(
							getContentResolver(),
							android.provider.Settings.Secure.ANDROID_ID);
			UUID deviceUuid = new UUID(androidId.hashCode(),
					((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
			prefs.edit()
					.putString("pref_uuid", deviceUuid.toString())
					.commit();
			uuid = deviceUuid.toString();
		}
		return uuid;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	/**
	 * If the service is already known, the callback runs at once on the caller's thread. Otherwise
	 * it is queued, and a bind with BIND_AUTO_CREATE is started through AppServiceConnection.
	 */
	public void runWhenServiceReady(ResultCallback cb) {
		DownloadService service;
		synchronized (pendingServiceCallbacks) {
			service = downloadService;
			if (service != null) {
				cb.onResult(service);
				return;
			}
			pendingServiceCallbacks.add(cb);
		}
		synchronized (serviceBound) {
			if (!serviceBound)
				serviceBound = bindService(new Intent(this, DownloadService.class),
						new AppServiceConnection(this), Context.BIND_AUTO_CREATE);
		}
	}

	public void setListener(ClearOnceWebView listener) {
		this.listener = listener;
	}

	public void addWebViewManager(WebViewManager viewMgr) {
		webViewManagers.add(viewMgr);
	}

	/**
	 * Posts the task to uiHandler, which onCreate creates, so this must not be called before
	 * onCreate.
	 */
	public void runOnUiThread(Task task) {
		uiHandler.post(task);
	}

	public void setNetType(NetType netType) {
		this.netType = netType;
	}

	/**
	 * Looks for a favourite titled with the app name in the stock launcher's settings provider;
	 * the provider authority differs below API 8. A launcher without this provider gives a null
	 * cursor, which counts as no shortcut.
	 */
	public boolean hasShortcut() {
		boolean isInstallShortcut = false;
		ContentResolver cr = getContentResolver();
		String AUTHORITY = Build.VERSION.SDK_INT < 8 ? "com.android.launcher.settings"
				: "com.android.launcher2.settings";
		Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
		Cursor c = cr.query(CONTENT_URI, new String[] { "title", "iconResource" }, "title=?", new String[] { getString(R.string.app_name) }, null);
		if (c != null && c.getCount() > 0) {
			isInstallShortcut = true;
			System.out.println("已创建");
		}
		if (c != null)
			c.close();
		return isInstallShortcut;
	}

	/**
	 * With searchPkgsDb false, returns the map from the last scan, which is null before any scan.
	 * Otherwise it rescans. User-installed packages are kept unless their names start with
	 * com.google, com.android, com.miui or this app's package, and each is looked up in the
	 * catalogue. Matches are grouped by category and recorded in installedAppMap and
	 * installedAppList, and the categories are sorted with a Chinese collator.
	 */
	public synchronized Map getInstalledApps(boolean searchPkgsDb) {
		synchronized (pkgLock) {
			if (!searchPkgsDb)
				return appsByCategory;
			appsByCategory = new HashMap();
			sortedCategories = new ArrayList();
			PackageManager pm = getPackageManager();
			List installedPackages = pm
					.getInstalledPackages(0);
			// Makes sure the catalogue file and DAO exist before pkgsDb is used below.
			getPkgsDb(true);
			for (Iterator it = installedPackages.iterator(); it.hasNext();) {
				PackageInfo info = (PackageInfo) it.next();
				int flag = info.applicationInfo.flags;
				// FLAG_SYSTEM has the bit value 1, so comparing the masked value with 1 tests that
				// bit.
				boolean systemApp = (flag & ApplicationInfo.FLAG_SYSTEM) == 1;
				if (!systemApp
						&& !(info.packageName.startsWith("com.google"))
						&& !(info.packageName.startsWith("com.android"))
						&& !(info.packageName.startsWith("com.miui"))
						&& !(info.packageName.startsWith(getPackageName()))) {
					ResourceInfo pkgInfo = pkgsDb
							.getPackageInfo(info.packageName);
					if (pkgInfo != null) {
						List apps = (List) appsByCategory
								.get(pkgInfo.category);
						if (apps == null) {
							// A category is added only when its first app appears, so the list
							// holds each category once.
							sortedCategories.add(pkgInfo.category);
							apps = new ArrayList();
							appsByCategory.put(
									pkgInfo.category, apps);
						}
						UpgradeInfo app = new UpgradeInfo(info,
								pkgInfo);
						apps.add(app);
						installedAppMap.put(info.packageName, app);
						installedAppList.add(app);
					}
				}
			}
			if (sortedCategories.size() > 1)
				Collections.sort(sortedCategories, Collator.getInstance(Locale.CHINA));
			// On API 9 and later the list is sorted by update time through the comparator; below
			// that, by file time.
			if (Build.VERSION.SDK_INT >= 9)
				Collections.sort(installedAppList, new AppUpdateTimeComparator(this));
			else
				Collections.sort(installedAppList, new AppFileTimeComparator(this));
			return appsByCategory;
		}
	}

	/**
	 * Runs AppPostStartupTask in the background at most once per networkActionIntervalMillis. The
	 * timestamp is stored before the task is queued, so even a failing task waits the full
	 * interval. A stored time of 0 means the task has never run. If the clock moves back, the
	 * difference is negative and the call is skipped.
	 */
	public void scheduleNetworkAction() {
		long lastTime = prefs.getLong("pref_exe_network_action_interval", 0);
		if (lastTime != 0 && System.currentTimeMillis() - lastTime < networkActionIntervalMillis)
			return;
		prefs.edit()
				.putLong("pref_exe_network_action_interval", System.currentTimeMillis())
				.commit();
		ExecutorUtil.execute(new AppPostStartupTask(this));
	}

	public List<WebViewManager> getWebViewManagers() {
		return webViewManagers;
	}

	/**
	 * Built once, on the first call with searchPkgsDb true. It uses the same package filter as
	 * getInstalledApps but skips the catalogue lookup. Later calls return the cached list, and
	 * calls before the first build return null.
	 */
	public synchronized List getInstalledPackageList(boolean searchPkgsDb) {
		if (installedPackageList == null && searchPkgsDb) {
			List installedPackages = this.getPackageManager()
					.getInstalledPackages(0);
			installedPackageList = new ArrayList();
			for (Iterator it = installedPackages.iterator(); it.hasNext();) {
				PackageInfo info = (PackageInfo) it.next();
				int flag = info.applicationInfo.flags;
				boolean systemApp = (flag & ApplicationInfo.FLAG_SYSTEM) == 1;
				if (!systemApp
						&& !(info.packageName.startsWith("com.google"))
						&& !(info.packageName.startsWith("com.android"))
						&& !(info.packageName.startsWith("com.miui"))
						&& !(info.packageName.startsWith(getPackageName()))) {
					installedPackageList.add(info);
					installedPackageMap.put(info.packageName, info);
				}
			}
			if (Build.VERSION.SDK_INT >= 9)
				Collections.sort(installedPackageList, new PackageUpdateTimeComparator(this));
			else
				Collections.sort(installedPackageList, new PackageFileTimeComparator(this));
		}
		return installedPackageList;
	}

	public WebView getWebView() {
		return webView;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public DownloadDao getDbHelper() {
		return dbHelper;
	}

	public CacheManager getCacheManager() {
		return cacheManager;
	}

	public List getSortedCategories() {
		return sortedCategories;
	}

	/**
	 * Chosen once and then cached. If a fixed Date built with the year-offset constructor is at or
	 * before the current time, api_domin is used; otherwise api_host is used.
	 */
	public String getApiHost() {
		if (apiHost == null) {
			Date date = new Date(113, 1, 1);
			boolean beforeDate = date.compareTo(new Date()) <= 0;
			if (beforeDate)
				apiHost = getResources().getString(R.string.api_domin);
			else
				apiHost = getResources().getString(R.string.api_host);
		}
		return apiHost;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * Starts the service if the field is null and the service is not running. It returns the
	 * current field, which can still be null because startService is asynchronous.
	 */
	public DownloadService getDownloadService() {
		if (downloadService == null
				&& !AppUtil.isServiceRunning(
						this, DownloadService.class.getCanonicalName()))
			startService(new Intent(this, DownloadService.class));
		return downloadService;
	}

	public NetType getNetType() {
		return netType;
	}

	public synchronized Map getInstalledPackageMap() {
		return installedPackageMap;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Published first so that code started below, including AppStartupTask, can reach
		// getInstance.
		instance = this;
		this.uiHandler = new CallbackHandler();
		if (!hasShortcut()) {
			createShortcut();
		}

		// A throwaway WebView is created only to read the default user agent string, then
		// destroyed.
		WebView webView = new WebView(this);
		userAgent = webView.getSettings().getUserAgentString();
		webView.destroy();

		NativeCrashLogger.setErrorDir(AppUtil.getJniCrashDir(this)
				.getAbsolutePath());
		dbHelper = new DownloadDao(new DatabaseHelper((Context) this));
		// Opening the database here makes the helper create or upgrade it before any other use.
		dbHelper.getHelper().getReadableDatabase();
		cacheManager = new CacheManager(dbHelper);
		netType = NetTypeDetector.getNetType(this);
		// When the service is not running, no service owns the in-progress download states, so
		// resetPendingStates resets them.
		if (!AppUtil.isServiceRunning(this, DownloadService.class.getCanonicalName()))
			dbHelper.resetPendingStates();
		// Assigned before the startup task is queued, because methods such as
		// upgradeDownloadListTable and scheduleNetworkAction read prefs and would fail on null.
		prefs = this.getSharedPreferences("FendeDexClient",
				Context.MODE_PRIVATE);
		ExecutorUtil.execute(new AppStartupTask(this));
	}



}
