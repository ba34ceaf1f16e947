/*
 * Sorts PackageInfo entries newest first by the modification time of each package's APK file at
 * applicationInfo.sourceDir. compare casts both arguments and hands them to compareFileTime.
 */
package cn.fendedex.gameclient;

import android.content.pm.PackageInfo;

import java.io.File;
import java.util.Comparator;

class PackageFileTimeComparator implements Comparator {
    final FendeDexClientApplication app;

    PackageFileTimeComparator(FendeDexClientApplication application) {
        this.app = application;
    }

    public int compareFileTime(PackageInfo first, PackageInfo second) {
        File firstFile = new File(first.applicationInfo.sourceDir);
        File secondFile = new File(second.applicationInfo.sourceDir);
        if (firstFile.lastModified() == secondFile.lastModified()) {
            return 0;
        }
        // A newer first file returns -1, so 2000 against 1000 sorts the first ahead. A missing
        // file reads as time 0 and sorts last.
        return firstFile.lastModified() <= secondFile.lastModified() ? 1 : -1;
    }

    public int compare(Object first, Object second) {
        return compareFileTime((PackageInfo) first, (PackageInfo) second);
    }
}
