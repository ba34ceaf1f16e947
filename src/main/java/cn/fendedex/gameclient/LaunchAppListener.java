/*
 * Popup callback that starts the given package's launch activity when the popup's open action
 * fires.
 */
package cn.fendedex.gameclient;

import android.content.Intent;

import cn.fendedex.gameclient.ui.PopupCallback;

class LaunchAppListener implements PopupCallback {
    final HomeActivity activity;
    private final String packageName;

    LaunchAppListener(HomeActivity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    public void onOpen() {
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // Null when the package has no launcher activity or was removed meanwhile.
        if (launchIntent != null)
            activity.startActivity(launchIntent);
    }

    /**
     * Nothing needs to be released or undone when the popup closes.
     */
    public void onClose() {
    }
}
