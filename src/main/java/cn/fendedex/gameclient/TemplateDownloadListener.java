/*
 * Download callback for a template archive. On completion it renames the temporary file to
 * .latest_template.zip in the app's files directory; on error it deletes the file. Progress
 * reports are ignored.
 */
package cn.fendedex.gameclient;

import cn.fendedex.gameclient.net.DownloadCallback;

import java.io.File;

class TemplateDownloadListener implements DownloadCallback {
    final FendeDexClientApplication app;
    private final File tempFile;

    TemplateDownloadListener(FendeDexClientApplication application, File file) {
        this.app = application;
        this.tempFile = file;
    }

    public void onProgress(long downloaded, long total) {
    }

    public void onComplete() {
        tempFile.renameTo(new File(app.getFilesDir().getAbsolutePath() + "/" + ".latest_template.zip"));
    }

    public void onError(Exception e) {
        tempFile.delete();
    }
}
