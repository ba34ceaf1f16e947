/*
 * Sorts UpgradeInfo entries newest first by PackageInfo.lastUpdateTime. compare casts both
 * arguments and hands them to compareUpdateTime.
 */
package cn.fendedex.gameclient;

import cn.fendedex.gameclient.activityauxiliary.UpgradeInfo;

import java.util.Comparator;

class AppUpdateTimeComparator implements Comparator {
    final FendeDexClientApplication app;

    AppUpdateTimeComparator(FendeDexClientApplication application) {
        this.app = application;
    }

    public int compareUpdateTime(UpgradeInfo first, UpgradeInfo second) {
        if (first.packageInfo.lastUpdateTime == second.packageInfo.lastUpdateTime) {
            return 0;
        }
        // A later first time returns -1, so times 5000 and 3000 keep the first entry ahead; equal
        // times return 0.
        return first.packageInfo.lastUpdateTime <= second.packageInfo.lastUpdateTime ? 1 : -1;
    }

    public int compare(Object first, Object second) {
        return compareUpdateTime((UpgradeInfo) first, (UpgradeInfo) second);
    }
}
