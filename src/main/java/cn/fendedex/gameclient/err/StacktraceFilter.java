/*
 * Filename filter accepting only names ending in .stacktrace, the suffix saveReport gives Java
 * crash reports; the match is case-sensitive.
 */
package cn.fendedex.gameclient.err;

import java.io.File;
import java.io.FilenameFilter;

class StacktraceFilter implements FilenameFilter {

    final CrashHandler crashHandler;

    StacktraceFilter(CrashHandler crashHandler) {
        this.crashHandler = crashHandler;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.endsWith(".stacktrace");
    }
}
