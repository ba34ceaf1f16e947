/*
 * Reads two signatures off the UI thread: the installed package's APK at publicSourceDir and the
 * new APK file. It then passes both, with the package name and path, to PackageScanCallback
 * through app.runOnUiThread.
 */
package cn.fendedex.gameclient;

import android.content.pm.PackageInfo;

class PackageScanTask implements Runnable {
    final HomeActivity activity;
    private final PackageInfo packageInfo;
    private final String apkFilePath;
    private final String pkgName;

    PackageScanTask(HomeActivity activity, PackageInfo packageInfo, String apkFilePath, String pkgName) {
        this.activity = activity;
        this.packageInfo = packageInfo;
        this.apkFilePath = apkFilePath;
        this.pkgName = pkgName;
    }

    public void run() {
        String installedSig = activity.getApkSignature(packageInfo.applicationInfo.publicSourceDir);
        String apkSig = activity.getApkSignature(apkFilePath);
        activity.app.runOnUiThread(new PackageScanCallback(this, installedSig, apkSig, pkgName, apkFilePath));
    }
}
