/*
 * Resumes a download when handed a DownloadService: onResult casts the result and calls resumeTask
 * with the package name and version code given at construction, plus false.
 */
package cn.fendedex.gameclient.bridge;

import cn.fendedex.gameclient.image.ResultCallback;
import cn.fendedex.gameclient.service.DownloadService;

class DownloadStarter implements ResultCallback {
    private final String pkgName;
    private final int versionCode;

    DownloadStarter(String pkgName, int versionCode) {
        this.pkgName = pkgName;
        this.versionCode = versionCode;
    }

    @Override
    public void onResult(Object result) {
        ((DownloadService) result).resumeTask(pkgName, versionCode, false);
    }
}
