/*
 * Unpacks an HTML template into the controller's page directory on a background thread, then hands
 * the page load to the UI thread. Without forceCopy a downloaded archive is preferred, and the
 * bundled asset is the fallback if it fails. With forceCopy the bundled asset is always used.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.content.Context;

import cn.fendedex.gameclient.util.NativeUtil;

import java.io.File;
import java.io.IOException;

class TemplateExtractTask implements Runnable {
    final HomePageController controller;
    private final boolean forceCopy;
    private final int versionCode;

    TemplateExtractTask(HomePageController controller, boolean forceCopy, int versionCode) {
        this.controller = controller;
        this.forceCopy = forceCopy;
        this.versionCode = versionCode;
    }

    @Override
    public void run() {
        File destFile = new File(controller.pageDir);
        try {
            if (!forceCopy && NativeUtil.fileExists(controller.activity.getFilesDir() + "/.latest_template.zip")) {
                try {
                    controller.unzipTemplate(controller.activity.openFileInput(".latest_template.zip"), destFile);
                } catch (IOException e) {
                    // A damaged download gives way to the template that ships with the app.
                    e.printStackTrace();
                    controller.unzipTemplate(controller.activity.getAssets().open("fendedex.zip"), destFile);
                }
            } else {
                controller.unzipTemplate(controller.activity.getAssets().open("fendedex.zip"), destFile);
            }
            // The conversion to a file URL waits until unpacking is done, because destFile was
            // built from the bare path.
            controller.toFileUrl();
            controller.application.runOnUiThread(new ExtractDoneCallback(this));
            // The version code is stored only after a forced copy succeeds. A failure skips this
            // and leaves the older stored value, so the copy is tried again on the next start.
            if (forceCopy) {
                controller.activity.getSharedPreferences("FendeDexClient", Context.MODE_PRIVATE).edit()
                        .putInt("pref_cur_version_code", versionCode).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
