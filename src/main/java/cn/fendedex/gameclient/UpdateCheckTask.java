/*
 * Update check for SettingsActivity, run on a worker thread. It stores a fresh HttpGet on the
 * activity so the UI can abort it. It then asks NetService for upgrade data with this app's
 * version name, id, channel, SDK and version code. Finally it posts UpdateFoundCallback or
 * UpdateNotFoundCallback to the UI thread.
 */
package cn.fendedex.gameclient;

import android.content.pm.PackageManager;
import android.os.Build;

import cn.fendedex.gameclient.net.NetService;
import cn.fendedex.gameclient.util.AppUtil;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

class UpdateCheckTask implements Runnable {

	final SettingsActivity activity;

	UpdateCheckTask(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		JSONObject jsonObject;
		try {
			activity.updateRequest = new HttpGet();
			jsonObject = NetService.getUpgrade(
					AppUtil.getAppVersionName(activity), AppUtil.getUuid(activity),
					AppUtil.getChannelId(activity), Build.VERSION.SDK,
					activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode,
					activity.updateRequest);
			// A cancel from the UI nulls updateRequest, and a null or empty reply also goes to the
			// not-found branch. Both description and appUrl must be present, or getString throws
			// JSONException.
			if (null != activity.updateRequest
					&& jsonObject != null && jsonObject.length() > 0) {
				String description = jsonObject.getString("description");
				String appUrl = jsonObject.getString("appUrl");
                FendeDexClientApplication.getInstance().runOnUiThread(
                        new UpdateFoundCallback(this, description, appUrl));
				return;
			}
            FendeDexClientApplication.getInstance().runOnUiThread(
                    new UpdateNotFoundCallback(this));
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		} catch (JSONException ex){
            ex.printStackTrace();
        }
    }
}
