/*
 * Runs the application's startup chores in a fixed order on whatever thread executes it. It first
 * gets the download service and file watcher running, then brings database records in line with
 * files, loads packages and cleans up. Last, it sends crash reports cached earlier, before any
 * unexpected-exit report.
 */
package cn.fendedex.gameclient;

import cn.fendedex.gameclient.err.CrashHandler;

class AppStartupTask implements Runnable {
    final FendeDexClientApplication app;

    AppStartupTask(FendeDexClientApplication application) {
        this.app = application;
    }

    public void run() {
        FendeDexClientApplication.instance.getDownloadService();
        app.startFileWatcher();
        app.dbHelper.markMissingFiles();
        app.getPkgsDb(true);
        app.upgradeDownloadListTable();
        app.cleanOldFiles();
        app.postDeviceSpecsIfNeeded();
        CrashHandler crashHandler = new CrashHandler(app);
        crashHandler.sendCachedReports();
        // This mark was left by the previous run, so it must be read before the write below
        // overwrites it.
        if (app.prefs.getBoolean("pref_exits_unexpectedly_mark", false)) {
            crashHandler.reportUnexpectedExit();
        }
        // Cleared by 退出 only: a run that ends any other way is reported on the next start.
        app.prefs.edit().putBoolean("pref_exits_unexpectedly_mark", true).commit();
    }
}
