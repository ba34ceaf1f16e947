package cn.fendedex.gameclient;

import android.content.pm.PackageInfo;

import java.io.File;
import java.util.Comparator;

class PackageFileTimeComparator implements Comparator {
    final FendeDexClientApplication app;

    PackageFileTimeComparator(FendeDexClientApplication application) {
        this.app = application;
    }

    public int compareFileTime(PackageInfo packageinfo, PackageInfo packageinfo1) {
        File file = new File(packageinfo.applicationInfo.sourceDir);
        File file1 = new File(packageinfo1.applicationInfo.sourceDir);
        if (file.lastModified() == file1.lastModified()) {
            return 0;
        }
        return file.lastModified() <= file1.lastModified() ? 1 : -1;
    }

    public int compare(Object obj, Object obj1) {
        return compareFileTime((PackageInfo) obj, (PackageInfo) obj1);
    }
}
