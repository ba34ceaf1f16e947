/*
 * UI-thread half of the install check started by PackageScanTask. It closes the wait dialog, then
 * either warns of a signature conflict or installs the APK.
 */
package cn.fendedex.gameclient;

import cn.fendedex.gameclient.handler.Task;

class PackageScanCallback implements Task {
    final PackageScanTask outer;
    private final String installedSig;
    private final String apkSig;
    private final String pkgName;
    private final String apkFilePath;

    PackageScanCallback(PackageScanTask task, String installedSig, String apkSig, String pkgName, String apkFilePath) {
        this.outer = task;
        this.installedSig = installedSig;
        this.apkSig = apkSig;
        this.pkgName = pkgName;
        this.apkFilePath = apkFilePath;
    }

    public void run() {
        outer.activity.dismissWaitDialog();
        // A null installed signature skips the comparison and installs. A non-null one that
        // differs from the APK's, including a null APK signature, shows the conflict dialog.
        if (installedSig != null && !installedSig.equals(apkSig)) {
            outer.activity.showSignatureConflictDialog(pkgName);
        } else {
            outer.activity.installApk(apkFilePath);
        }
    }
}
