/*
 * Orders files by name in descending string order, so timestamp-named reports of equal length come
 * newest first.
 */
package cn.fendedex.gameclient.err;

import java.io.File;
import java.util.Comparator;

class FileNameDescComparator implements Comparator<File> {

    final CrashHandler crashHandler;

    FileNameDescComparator(CrashHandler crashHandler) {
        this.crashHandler = crashHandler;
    }

    @Override
    public int compare(File lhs, File rhs) {
        return -lhs.getName().compareTo(rhs.getName());
    }

}
