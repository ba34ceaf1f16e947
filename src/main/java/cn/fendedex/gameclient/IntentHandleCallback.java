/*
 * Applies the home activity's launch intent on the UI thread. It selects the requested tab and
 * picks the upgrade or download list. It can also open a page named in the JSON "action" extra and
 * start a pending install.
 */
package cn.fendedex.gameclient;

import android.content.Intent;

import cn.fendedex.gameclient.handler.Task;

import java.io.File;

import org.json.JSONObject;

class IntentHandleCallback implements Task {
    final IntentHandlerTask outer;
    private final int tabIndex;
    private final Intent intent;

    IntentHandleCallback(IntentHandlerTask task, int tabIndex, Intent intent) {
        this.outer = task;
        this.tabIndex = tabIndex;
        this.intent = intent;
    }

    public void run() {
        outer.activity.showScreen(tabIndex);
        // A downloadAction of 1 selects the upgrade list; any other value, including a missing
        // extra, selects the download list.
        if (intent.getIntExtra("downloadAction", 0) == 1) {
            outer.activity.downloadController.onCheckedChanged(null, R.id.rbBottomNavUpgrade);
        } else {
            outer.activity.downloadController.onCheckedChanged(null, R.id.rbBottomNavDownload);
        }
        if (intent.getStringExtra("action") != null) {
            try {
                String param = (new JSONObject(intent.getStringExtra("action"))).optString("param", null);
                if (param != null) {
                    if (!param.startsWith("file:") && !param.startsWith("http:") && !param.startsWith("https:")) {
                        File file = outer.activity.getFilesDir();
                        param = "file://" + file.getAbsolutePath() + "/html/" + param;
                    }
                    outer.activity.showScreen(1);
                    outer.activity.fendedexController.handleUrl(param);
                }
            } catch (Exception exception) {
                // Bad JSON is only logged, and the install check below still runs.
                exception.printStackTrace();
            }
        }
        // Skipped when the activity was reopened from recent tasks, so an old install request is
        // not replayed.
        if ("install".equals(intent.getStringExtra("request")) && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            outer.activity.installPendingPackage(intent.getStringExtra("pkgName"), intent.getStringExtra("apkFilePath"));
        }
    }
}
