/*
 * Background job that uploads the newest report from the Java crash directory, then the newest
 * from the native crash directory, and deletes every listed report in each directory after its
 * upload attempt.
 */
package cn.fendedex.gameclient.err;

import cn.fendedex.gameclient.util.AppUtil;

import java.io.File;

class CachedReportSender implements Runnable {

    final CrashHandler crashHandler;

    CachedReportSender(CrashHandler crashHandler) {
        this.crashHandler = crashHandler;
    }

    private void uploadAndDelete(File[] files) {
        // A null array (directory missing or unreadable) or an empty one skips both steps; upload
        // errors are swallowed in uploadLog, so the files are deleted either way.
        if (files != null && files.length > 0) {
            crashHandler.uploadLatest(files);
            crashHandler.deleteFiles(files);
        }
    }

    @Override
    public void run() {
        File[] files = crashHandler.listReports(AppUtil
                .getCrashDir(crashHandler.context));
        uploadAndDelete(files);
        files = crashHandler.listReports(AppUtil
                .getJniCrashDir(crashHandler.context));
        uploadAndDelete(files);
    }
}
