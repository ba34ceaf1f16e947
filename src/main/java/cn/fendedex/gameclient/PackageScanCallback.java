package cn.fendedex.gameclient;

import cn.fendedex.gameclient.handler.Task;

class PackageScanCallback implements Task {
    final PackageScanTask outer;
    private final String localSig;
    private final String installedSig;
    private final String label;
    private final String packageName;

    PackageScanCallback(PackageScanTask packagescantask, String localSig, String installedSig, String label, String packageName) {
        this.outer = packagescantask;
        this.localSig = localSig;
        this.installedSig = installedSig;
        this.label = label;
        this.packageName = packageName;
    }

    public void run() {
        outer.activity.dismissWaitDialog();
        if (localSig != null && !localSig.equals(installedSig)) {
            outer.activity.showSignatureConflictDialog(label);
        } else {
            outer.activity.installApk(packageName);
        }
    }
}
