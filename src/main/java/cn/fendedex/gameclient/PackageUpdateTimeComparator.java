package cn.fendedex.gameclient;

import android.content.pm.PackageInfo;

import java.util.Comparator;

class PackageUpdateTimeComparator implements Comparator {
    final FendeDexClientApplication app;

    PackageUpdateTimeComparator(FendeDexClientApplication application) {
        this.app = application;
    }

    public int compareUpdateTime(PackageInfo packageinfo, PackageInfo packageinfo1) {
        if (packageinfo.lastUpdateTime == packageinfo1.lastUpdateTime) {
            return 0;
        }
        return packageinfo.lastUpdateTime <= packageinfo1.lastUpdateTime ? 1 : -1;
    }

    public int compare(Object obj, Object obj1) {
        return compareUpdateTime((PackageInfo) obj, (PackageInfo) obj1);
    }
}
