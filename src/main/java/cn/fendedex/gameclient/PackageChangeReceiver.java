/*
 * Routes each package broadcast by action to the download controller first, and its result picks
 * which notifier runs on every web view of every WebViewManager. The activity's apkFilePath is
 * shared state: an added package clears it, and a removal uses it up to start the installer.
 */
package cn.fendedex.gameclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.fendedex.gameclient.download.DownloadTask;
import cn.fendedex.gameclient.webview.WebViewManager;

import java.util.List;

/**
 * BroadcastReceiver for package added/removed events.
 * Notifies the web views about the package state change and,
 * after a removal, opens the pending APK file in the installer.
 */
class PackageChangeReceiver extends BroadcastReceiver {
    final HomeActivity activity;

    PackageChangeReceiver(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // For package broadcasts the data URI has the form package:<name>, so the scheme-specific
        // part is the package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // Installed: forget the pending APK path
            activity.apkFilePath = null;
            int pendingVersion = activity.downloadController.onPackageAdded(packageName, -1);
            DownloadTask task = activity.app.getDbHelper().findByPkgAndVersion(packageName, pendingVersion);
            List<WebViewManager> webViewManagers = activity.app.getWebViewManagers();
            // The updated notifier runs only when three things hold: the controller returned a
            // version, the stored task for it has state 3, and that task's versionCode is higher
            // than the returned version. Otherwise the installed notifier runs with the returned
            // value, which may be -1.
            if (pendingVersion != -1 && task != null
                    && task.state == 3
                    && task.versionCode > pendingVersion) {
                for (WebViewManager manager : webViewManagers) {
                    manager.forEachWebView(new PackageUpdatedNotifier(this, packageName, pendingVersion));
                }
            } else {
                for (WebViewManager manager : webViewManagers) {
                    manager.forEachWebView(new PackageInstalledNotifier(this, packageName, pendingVersion));
                }
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            activity.downloadController.onPackageRemoved(packageName, -1);
            DownloadTask task = activity.app.getDbHelper().findByPkg(packageName);
            List<WebViewManager> webViewManagers = activity.app.getWebViewManagers();
            // With a stored task, web views hear of the removal only when its state is 3; with no
            // task, they get the no-info notice.
            if (task != null) {
                int versionCode = task.versionCode;
                if (task.state == 3) {
                    for (WebViewManager manager : webViewManagers) {
                        manager.forEachWebView(new PackageRemovedNotifier(this, packageName, versionCode));
                    }
                }
            } else {
                for (WebViewManager manager : webViewManagers) {
                    manager.forEachWebView(new PackageRemovedNoInfoNotifier(this, packageName));
                }
            }
            // If a pending APK file exists, launch the installer prompt
            if (activity.apkFilePath != null) {
                Uri fileUri = Uri.parse("file://" + activity.apkFilePath);
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                // NO_HISTORY keeps the installer screen out of the back stack once the user leaves
                // it.
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                activity.startActivity(installIntent);
                // Cleared so that a later removal does not open the same file again.
                activity.apkFilePath = null;
            }
        }
    }
}
