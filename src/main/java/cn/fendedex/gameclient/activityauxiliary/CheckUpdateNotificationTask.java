/*
 * Sends the installed packages to the update check and, when updates come back, posts a
 * notification that reopens HomeActivity. Runs as a Runnable for a DownloadPanel, storing the
 * result in owner.versionJson and handing it to the upgrade controller.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;

import cn.fendedex.gameclient.HomeActivity;
import cn.fendedex.gameclient.FendeDexClientApplication;
import cn.fendedex.gameclient.R;
import cn.fendedex.gameclient.net.NetService;
import cn.fendedex.gameclient.util.AppUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 检查升级(notification)
class CheckUpdateNotificationTask implements Runnable {
    final DownloadPanel owner;

    CheckUpdateNotificationTask(DownloadPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            JSONObject obj;
            JSONArray packageList = new JSONArray();
            // Each installed package becomes one {pkgName, versionCode} entry in the request.
            List<PackageInfo> packageInfos = owner.application.getInstalledPackageList(true);
            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo pkg = packageInfos.get(i);
                obj = new JSONObject();
                obj.put("pkgName", pkg.packageName);
                obj.put("versionCode", pkg.versionCode);
                packageList.put(obj);
            }
            owner.versionJson = NetService.checkSoftUpdate(AppUtil.getAppVersionName(owner.activity), AppUtil
                            .getUuid(owner.activity),
                    AppUtil.getChannelId(owner.activity), packageList, owner.activity);

            if (null != owner.versionJson) {
                // An empty result posts no notification, but setUpgradeData below still runs.
                if (owner.versionJson.length() > 0) {
                    owner.notificationManager = (NotificationManager) owner.application.getSystemService(FendeDexClientApplication.NOTIFICATION_SERVICE);
                    Intent notificationIntent = new Intent(owner.application, HomeActivity.class);
                    // SINGLE_TOP lets a HomeActivity already on top receive the intent instead of
                    // a new instance being stacked.
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    notificationIntent.putExtra("defaultTabIndex", 2);//切换到管理页面
                    notificationIntent.putExtra("downloadAction", 1);//打开一键更新
                    // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take these
                    // extras.
                    owner.pendingIntent = PendingIntent
                            .getActivity(owner.application, 0, notificationIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = new Notification();
                    // Tapping the notification removes it.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.icon = R.drawable.icon;
                    // For example, 3 entries give a ticker and text that count 3 games.
                    notification.tickerText = "您有" + owner.versionJson.length() + "款游戏可以更新";
                    notification.setLatestEventInfo(owner.application, "更新提醒", "聚好玩提醒您有"
                            + owner.versionJson.length() + "款游戏可以更新，点击查看", owner.pendingIntent);
                    // A fixed id means each later run replaces this notification instead of adding
                    // another.
                    owner.notificationManager.notify(2249981,
                            notification);
                }
                owner.upgradeController.setUpgradeData(owner.versionJson);
            }
        } catch (Exception e) {
            // Any failure, network or JSON, is only printed, and setUpgradeData is then skipped.
            e.printStackTrace();
        }
    }
}
