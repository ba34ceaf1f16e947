package cn.fendedex.gameclient;

import cn.fendedex.gameclient.activityauxiliary.UpgradeInfo;

import java.io.File;
import java.util.Comparator;

class AppFileTimeComparator implements Comparator {
    final FendeDexClientApplication app;

    AppFileTimeComparator(FendeDexClientApplication application) {
        this.app = application;
    }

    public int compareFileTime(UpgradeInfo upgradeinfo, UpgradeInfo upgradeinfo1) {
        File file = new File(upgradeinfo.packageInfo.applicationInfo.sourceDir);
        File file1 = new File(upgradeinfo1.packageInfo.applicationInfo.sourceDir);
        if (file.lastModified() == file1.lastModified()) {
            return 0;
        }
        return file.lastModified() <= file1.lastModified() ? 1 : -1;
    }

    public int compare(Object obj, Object obj1) {
        return compareFileTime((UpgradeInfo) obj, (UpgradeInfo) obj1);
    }
}
