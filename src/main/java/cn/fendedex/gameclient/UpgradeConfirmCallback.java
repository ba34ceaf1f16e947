/*
 * Handles the confirm popup for one row of the upgrade list. Opening the popup asks the activity
 * to start downloading the package and sets the row to state 1. Closing it sets the row back to
 * state 0. All six values are fixed in the constructor, so each callback serves exactly one row
 * and one package.
 */
package cn.fendedex.gameclient;

import android.content.pm.PackageInfo;

import cn.fendedex.gameclient.activityauxiliary.UpgradeItemState;
import cn.fendedex.gameclient.activityauxiliary.UpgradeListController;
import cn.fendedex.gameclient.ui.PopupCallback;

import org.json.JSONObject;

class UpgradeConfirmCallback implements PopupCallback {
    final HomeActivity activity;
    private final UpgradeListController controller;
    private final UpgradeItemState item;
    private final PackageInfo packageInfo;
    private final JSONObject updateInfo;
    private final String pkgName;

    UpgradeConfirmCallback(HomeActivity activity, PackageInfo packageInfo, JSONObject appObj,
                          String pkgName, UpgradeListController controller, UpgradeItemState item) {
        this.activity = activity;
        this.packageInfo = packageInfo;
        this.updateInfo = appObj;
        this.pkgName = pkgName;
        this.controller = controller;
        this.item = item;
    }

    public void onOpen() {
        // The download is requested before the row state changes. updateInfo is the JSON object
        // passed in as appObj.
        activity.startDownloadTask(packageInfo, updateInfo, pkgName);
        controller.setItemState(item, (byte) 1);
    }

    @Override
    public void onClose() {
        controller.setItemState(item, (byte) 0);
    }
}
