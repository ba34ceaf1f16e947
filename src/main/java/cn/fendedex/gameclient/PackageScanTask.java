package cn.fendedex.gameclient;

import android.content.pm.PackageInfo;

class PackageScanTask implements Runnable {
    final HomeActivity activity;
    private final PackageInfo packageInfo;
    private final String packageName;
    private final String label;

    PackageScanTask(HomeActivity activity, PackageInfo packageInfo, String packageName, String label) {
        this.activity = activity;
        this.packageInfo = packageInfo;
        this.packageName = packageName;
        this.label = label;
    }

    public void run() {
        String localSig = activity.getApkSignature(packageInfo.applicationInfo.publicSourceDir);
        String installedSig = activity.getApkSignature(packageName);
        activity.app.runOnUiThread(new PackageScanCallback(this, localSig, installedSig, label, packageName));
    }
}
