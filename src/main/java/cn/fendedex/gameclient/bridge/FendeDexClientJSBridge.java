/*
 * Holds the static methods that page JavaScript calls through JsBridgeDispatcher under the alias
 * "FendeDexClient". Each method takes the WebView plus a JSON argument object, or only the
 * WebView. A method answers either by returning a string or by calling back with the request's
 * "callbackId". Much of it works on the static homeActivity, so setHomeActivity must run before
 * those calls. Download-related calls gate on network type: no network shows a toast, mobile data
 * asks the user first unless the "none_wifi_alert" preference is off, and Wi-Fi proceeds at once.
 */
package cn.fendedex.gameclient.bridge;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.Toast;

import cn.fendedex.gameclient.HomeActivity;
import cn.fendedex.gameclient.FendeDexClientApplication;
import cn.fendedex.gameclient.activityauxiliary.UpgradeInfo;
import cn.fendedex.gameclient.cache.LruMap;
import cn.fendedex.gameclient.download.DownloadTask;
import cn.fendedex.gameclient.download.DownloadTaskFactory;
import cn.fendedex.gameclient.net.NetType;
import cn.fendedex.gameclient.service.DownloadService;
import cn.fendedex.gameclient.util.AppUtil;
import cn.fendedex.gameclient.util.ExecutorUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FendeDexClientJSBridge {

    /**
     * Key/value strings written by setSessionString and read by getSessionString. It is created
     * with capacity 100 and is shared by every WebView for the life of the process.
     */
    private static LruMap sessionCache = new LruMap(100);
    /**
     * Package state codes are sent to JavaScript as strings; getPackageStateImpl picks one of
     * them.
     */
    public static final String PKG_STATE_NOT_EXISTENT_NEEDS_DOWNLOAD = "0";
    public static final String PKG_STATE_INSTALLED = "1";
    public static final String PKG_STATE_UPGRADE_NEEDS_DOWNLOAD = "2";
    public static final String PKG_STATE_DOWNLOADING = "3";
    public static final String PKG_STATE_NOT_EXISTENT_NEEDS_INSTALL = "5"; //download over,but not install!
    public static final String PKG_STATE_UPGRADE_NEEDS_INSTALL = "6"; //download over,but not install!

    public static final String PKG_STATE_DOWNLOAD_STOPPED = "4";
    /**
     * Null until setHomeActivity runs; every method that shows a toast or dialog through it needs
     * it set.
     */
    static HomeActivity homeActivity;

    /**
     * versionCode arrives as a string. A non-numeric value throws NumberFormatException, which
     * escapes this method's JSONException signature. If the download service is not bound yet, the
     * resume is queued as a DownloadStarter to run once the service is ready.
     */
    static void startDownloadFromJson(JSONObject jobj) throws JSONException {
        String pkgName = jobj.getString("pkgName");
        int versionCode = Integer.parseInt(jobj.getString("versionCode"));
        FendeDexClientApplication app = FendeDexClientApplication.getInstance();
        DownloadService d = app.getDownloadService();
        if (d == null) {
            app.runWhenServiceReady(new DownloadStarter(pkgName, versionCode));
        } else {
            d.resumeTask(pkgName, versionCode, false);
        }
    }

    public static void downloadApp(WebView webview, JSONObject jobj) {
        try {
            NetType netType = FendeDexClientApplication.getInstance().getNetType();
            if (netType == NetType.UNAVAILABLE) {
                Toast.makeText(homeActivity, "请确认开启网络连接后重试.", Toast.LENGTH_SHORT).show();
            } else if (netType != NetType.WIFI
                    && AppUtil.getPrefBoolean(homeActivity, "none_wifi_alert", true)) {
                // The size shown in the prompt comes from "size" or, failing that, from
                // "jsonObj.fileSize". If both are missing, a JSONException ends in the failure
                // toast.
                int size;
                if (jobj.has("size")) {
                    size = jobj.getInt("size");
                } else {
                    JSONObject sub = jobj.getJSONObject("jsonObj");
                    size = sub.getInt("fileSize");
                }
                // The confirm callback repeats the task creation below once the user accepts.
                homeActivity.askDownloadOnMobile(size, new DownloadConfirmCallback(jobj, webview));
            } else {
                DownloadTask t = null;
                if (jobj.has("jsonObj")) {
                    t = DownloadTaskFactory.createDownloadTaskFromGameJson(homeActivity, jobj.getJSONObject("jsonObj"));
                } else {
                    t = DownloadTaskFactory.createDownloadTaskFromJson(homeActivity, jobj);
                }
                // A null task sends no callback, so the page gets no reply.
                if (t != null) {
                    homeActivity.addDownloadTask(t);
                    JsBridgeDispatcher.sendCallback(webview, jobj.getString("callbackId"));
                }
            }
        } catch (JSONException e) {
            Toast.makeText(homeActivity, "启动下载任务失败.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Runs the lookup off the calling thread; the result arrives later through the callback.
     */
    public static void getCurDownloadingTasksAsync(WebView webview, JSONObject jobj) {
        ExecutorUtil.execute(new CurrentTasksLoader(webview, jobj));
    }

    public static String getImgCacheDir(WebView webview, JSONObject jobj) {
        String cacheDir = "";
        try {
            cacheDir = "file://" + AppUtil.getImageDir(FendeDexClientApplication.getInstance()).getAbsolutePath();
            if (jobj.has("callbackId")) {
                JsBridgeDispatcher.sendCallbackResult(webview,
                        jobj.getString("callbackId"), cacheDir);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            cacheDir = "";
        }
        return cacheDir;
    }

    public static String getPackageDownloadLen(FendeDexClientApplication app, String packageName,
                                               int versionCode) {
        // The downloaded byte count is returned as a decimal string.
        DownloadTask dTask = app.getDbHelper().findByPkgAndVersion(packageName, versionCode);
        // No stored task: nothing downloaded yet.
        return dTask != null ? dTask.downloadedBytes + "" : "0";
    }

    public static long getPackageLen(FendeDexClientApplication app, String packageName, int versionCode) {
        return app.getDbHelper().getFileLength(packageName, versionCode);
    }

    public static void getPackageState(WebView webview, JSONObject jobj) {
        ExecutorUtil.execute(new PackageStateQuery(jobj, webview));
    }

    /**
     * Resolves the state in a fixed order. A live service state comes first (1 means downloading,
     * 2 means stopped), then the stored DB state (0 or 1 means downloading, 2 means stopped), then
     * the installed version. Stored state 3 counts as a finished download waiting to install.
     * Example: installed version 5, requested 7, stored state 3 with stored version 7 gives "6".
     * The same case with stored version 5 gives "2". Any exception falls through to "0".
     */
    public static String getPackageStateImpl(FendeDexClientApplication app, String pkgName, int versionCode) {
        DownloadService service = app.getDownloadService();

        try {
            if (service != null) {
                int taskState = service.getTaskState(pkgName, versionCode);
                if (taskState == 1) {
                    return PKG_STATE_DOWNLOADING;
                } else if (taskState == 2) {
                    return PKG_STATE_DOWNLOAD_STOPPED;
                }
            }

            // dbState[0] is the stored task state, dbState[1] the stored version code
            int dbState[] = app.getDbHelper().getStateAndVersion(pkgName, versionCode);
            if (dbState != null) {
                switch (dbState[0]) {
                    case 0:
                    case 1:
                        return PKG_STATE_DOWNLOADING;
                    case 2:
                        return PKG_STATE_DOWNLOAD_STOPPED;
                }
            }

            // Tries the app's installed-app cache first, then PackageManager. A package that is
            // not found leaves rp null.
            PackageInfo rp = null;
            UpgradeInfo installed = app.getInstalledApp(pkgName);
            if (installed != null)
                rp = installed.packageInfo;
            if (rp == null) {
                try {
                    rp = app.getPackageManager().getPackageInfo(pkgName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            if (rp != null) {
                // Uses >=, so an installed version newer than the requested one also counts as
                // installed.
                if (rp.versionCode >= versionCode) {
                    return PKG_STATE_INSTALLED;
                } else {
                    if (dbState != null && dbState[0] == 3
                            && dbState[1] > rp.versionCode) {
                        return PKG_STATE_UPGRADE_NEEDS_INSTALL;
                    } else {
                        return PKG_STATE_UPGRADE_NEEDS_DOWNLOAD;
                    }
                }
            } else {
                if (dbState != null && dbState[0] == 3) {
                    return PKG_STATE_NOT_EXISTENT_NEEDS_INSTALL;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return PKG_STATE_NOT_EXISTENT_NEEDS_DOWNLOAD;// default.
    }

    /**
     * Without a callbackId the height in dp is returned directly. With one, it is sent through the
     * callback and "" is returned.
     */
    public static String getScreenHeight(WebView webview, JSONObject jobj) {
        try {
            int dp = AppUtil.getScreenHeightDp(homeActivity);
            if (!jobj.has("callbackId")) {
                return dp + "";
            }
            JsBridgeDispatcher.sendCallbackResult(webview,
                    jobj.getString("callbackId"), dp + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Works the same way as getScreenHeight, but for width.
     */
    public static String getScreenWidth(WebView webview, JSONObject jobj) {
        try {
            int dp = AppUtil.getScreenWidthDp(homeActivity);
            if (!jobj.has("callbackId")) {
                return dp + "";
            }
            JsBridgeDispatcher.sendCallbackResult(webview,
                    jobj.getString("callbackId"), dp + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A missing key returns "" and sends no callback. With "clearCache" true, the value is removed
     * after this read, so the next read misses. With a callbackId the value goes to the callback
     * and "" is returned.
     */
    public static String getSessionString(WebView webview, JSONObject jobj) {
        try {
            if (sessionCache != null) {
                String result = "";
                String key = jobj.getString("key");
                if ((result = (String) sessionCache.get(key)) != null) {
                    if (jobj.has("clearCache")
                            && jobj.getBoolean("clearCache"))
                        sessionCache.remove(key);
                    if (jobj.has("callbackId")) {
                        JsBridgeDispatcher.sendCallbackResult(webview, jobj
                                .getString("callbackId"), result);
                    } else {
                        return result;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A versionCode that is not a number throws NumberFormatException, which this catch does not
     * handle.
     */
    public static void installApp(WebView webview, JSONObject jobj) {
        try {
            FendeDexClientApplication app = FendeDexClientApplication.getInstance();
            installApp(app, jobj.getString("pkgName"), Integer.parseInt(jobj.getString("versionCode")));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(homeActivity, "启动安装失败.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Installs only when a stored task exists for this package and version; otherwise nothing
     * happens.
     */
    public static void installApp(FendeDexClientApplication app, String pkgName, int versionCode) {
        DownloadTask dTask = app.getDbHelper().findByPkgAndVersion(pkgName, versionCode);
        if (dTask != null) {
            homeActivity.installPendingPackage(pkgName, dTask.destFile);
        }
    }

    /**
     * Passes size 0 to the mobile-data prompt because no size is known here. The direct path sends
     * its callback only after the resume has been started or queued.
     */
    public static void resumeDownloadTask(WebView webview, JSONObject jobj) {
        try {
            NetType netType = FendeDexClientApplication.getInstance().getNetType();
            if (netType == NetType.UNAVAILABLE) {
                Toast.makeText(homeActivity, "请确认开启网络连接后重试.", Toast.LENGTH_SHORT).show();
            } else if (netType != NetType.WIFI
                    && AppUtil.getPrefBoolean(homeActivity, "none_wifi_alert", true)) {
                homeActivity.askDownloadOnMobile(0, new ResumeConfirmCallback(jobj, webview));
            } else {
                startDownloadFromJson(jobj);

                JsBridgeDispatcher.sendCallback(webview, jobj.getString("callbackId"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the raw "info" JSON string to the activity without parsing it.
     */
    public static void setCurrentDownloadInfo(WebView webview, JSONObject jobj) {
        try {
            String json = jobj.getString("info");
            homeActivity.showGameInfo(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setEnableTouchScrollForWebView(WebView webview, JSONObject jobj) {
        try {
            boolean flag = jobj.getBoolean("flag");
            homeActivity.setPagerTouchScroll(flag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setHomeActivity(HomeActivity homeactivity) {
        homeActivity = homeactivity;
    }

    /**
     * Writing an existing key replaces its value.
     */
    public static void setSessionString(WebView webview, JSONObject jobj) {
        try {
            sessionCache.put(jobj.getString("key"), jobj.getString("value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the application context, so the toast does not depend on homeActivity being set.
     */
    public static void showMessage(WebView webview, JSONObject jobj) {
        FendeDexClientApplication app = FendeDexClientApplication.getInstance();
        try {
            String msg = jobj.getString("msg");
            Toast toast = Toast
                    .makeText(app, msg, Toast.LENGTH_LONG);
            toast.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes no JSON parameter, so the dispatcher resolves it only for calls made without args.
     */
    public static void showSearchDialog(WebView e) {
        homeActivity.showSearchPopup();
    }

    /**
     * An uninstalled package throws NameNotFoundException, which is caught and printed here.
     */
    public static void startupApp(WebView webview, JSONObject jobj) {
        try {
            FendeDexClientApplication juapp = FendeDexClientApplication.getInstance();
            startupApp(juapp, jobj.getString("pkgName"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startupApp(FendeDexClientApplication app, String pkgName) throws PackageManager.NameNotFoundException {
        // Asking to launch this app itself shows a toast instead of a confirm dialog.
        if (pkgName.equals(app.getPackageName())) {
            Toast toast = Toast.makeText(app, "游乐盒已经启动.",
                    Toast.LENGTH_SHORT);
            toast.show();
        } else {
            PackageManager m = app.getPackageManager();
            PackageInfo pkgInfo = m.getPackageInfo(pkgName, 0);
            CharSequence appTitle = m.getApplicationLabel(pkgInfo.applicationInfo);
            homeActivity.confirmRunApp(pkgName, (String) appTitle);
        }
    }

    /**
     * Mirrors startDownloadFromJson for pausing. If the service is not bound yet, the pause is
     * queued as a StopDownloadCallback. No JavaScript callback is sent.
     */
    public static void stopDownloadTask(WebView webview, JSONObject jobj) {
        try {
            String pkgname = jobj.getString("pkgName");
            int versioncode = Integer.parseInt(jobj.getString("versionCode"));
            FendeDexClientApplication app = FendeDexClientApplication.getInstance();
            DownloadService service = app.getDownloadService();
            if (service == null) {
                app.runWhenServiceReady(new StopDownloadCallback(pkgname, versioncode));
            } else {
                service.pauseTask(pkgname, versioncode, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
