/*
 * Background step that waits about 200 ms and then reads the home activity's intent, with tab 1 as
 * the default. It posts IntentHandleCallback to the UI thread; an interrupted sleep is ignored.
 */
package cn.fendedex.gameclient;

import android.content.Intent;

class IntentHandlerTask implements Runnable {
    final HomeActivity activity;

    IntentHandlerTask(HomeActivity activity) {
        this.activity = activity;
    }

    public void run() {
        try {
            Thread.sleep(200L);
        } catch (Exception ex) {
        }
        Intent intent = activity.getIntent();
        int tabIndex = intent.getIntExtra("defaultTabIndex", 1);
        activity.app.runOnUiThread(new IntentHandleCallback(this, tabIndex, intent));
    }
}
