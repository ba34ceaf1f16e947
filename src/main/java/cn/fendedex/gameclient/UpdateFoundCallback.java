/*
 * UI-thread result for a found update: closes the progress dialog and offers the upgrade with the
 * server's description and download URL.
 */
package cn.fendedex.gameclient;

import cn.fendedex.gameclient.handler.Task;

class UpdateFoundCallback implements Task {
	final UpdateCheckTask outer;
	private final String appDescription;
	private final String appUrl;

	UpdateFoundCallback(UpdateCheckTask outer, String description, String url) {
		this.outer = outer;
		appDescription = description;
		appUrl = url;
	}

	public void run() {
		outer.activity.progressDialog.dismiss();
		outer.activity.showUpgradeDialog(appDescription, appUrl);
	}
}
