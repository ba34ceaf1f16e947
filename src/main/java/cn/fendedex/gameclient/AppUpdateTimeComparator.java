package cn.fendedex.gameclient;

import cn.fendedex.gameclient.activityauxiliary.UpgradeInfo;

import java.util.Comparator;

class AppUpdateTimeComparator implements Comparator {
    final FendeDexClientApplication app;

    AppUpdateTimeComparator(FendeDexClientApplication application) {
        this.app = application;
    }

    public int compareUpdateTime(UpgradeInfo upgradeinfo, UpgradeInfo upgradeinfo1) {
        if (upgradeinfo.packageInfo.lastUpdateTime == upgradeinfo1.packageInfo.lastUpdateTime) {
            return 0;
        }
        return upgradeinfo.packageInfo.lastUpdateTime <= upgradeinfo1.packageInfo.lastUpdateTime ? 1 : -1;
    }

    public int compare(Object obj, Object obj1) {
        return compareUpdateTime((UpgradeInfo) obj, (UpgradeInfo) obj1);
    }
}
