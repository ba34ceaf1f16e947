/*
 * Sorts PackageInfo entries newest first by lastUpdateTime. compare casts both arguments and hands
 * them to compareUpdateTime.
 */
package cn.fendedex.gameclient;

import android.content.pm.PackageInfo;

import java.util.Comparator;

class PackageUpdateTimeComparator implements Comparator {
    final FendeDexClientApplication app;

    PackageUpdateTimeComparator(FendeDexClientApplication application) {
        this.app = application;
    }

    public int compareUpdateTime(PackageInfo first, PackageInfo second) {
        if (first.lastUpdateTime == second.lastUpdateTime) {
            return 0;
        }
        // A later first time returns -1, so 5000 against 3000 puts the first ahead; equal times
        // return 0.
        return first.lastUpdateTime <= second.lastUpdateTime ? 1 : -1;
    }

    public int compare(Object first, Object second) {
        return compareUpdateTime((PackageInfo) first, (PackageInfo) second);
    }
}
