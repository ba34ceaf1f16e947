/*
 * Sorts UpgradeInfo entries newest first by the modification time of each entry's installed APK,
 * found at packageInfo.applicationInfo.sourceDir. compare casts both arguments and hands them to
 * compareFileTime; the stored application is not read.
 */
package cn.fendedex.gameclient;

import cn.fendedex.gameclient.activityauxiliary.UpgradeInfo;

import java.io.File;
import java.util.Comparator;

class AppFileTimeComparator implements Comparator {
    final FendeDexClientApplication app;

    AppFileTimeComparator(FendeDexClientApplication application) {
        this.app = application;
    }

    public int compareFileTime(UpgradeInfo first, UpgradeInfo second) {
        File firstFile = new File(first.packageInfo.applicationInfo.sourceDir);
        File secondFile = new File(second.packageInfo.applicationInfo.sourceDir);
        if (firstFile.lastModified() == secondFile.lastModified()) {
            return 0;
        }
        // A newer first file returns -1, so times 2000 and 1000 keep the first entry ahead.
        // File.lastModified gives 0 for a missing file, which places that entry last.
        return firstFile.lastModified() <= secondFile.lastModified() ? 1 : -1;
    }

    public int compare(Object first, Object second) {
        return compareFileTime((UpgradeInfo) first, (UpgradeInfo) second);
    }
}
