/*
 * UI-thread result when no update is offered: closes the progress dialog and shows the up-to-date
 * notice.
 */
package cn.fendedex.gameclient;

import cn.fendedex.gameclient.handler.Task;

class UpdateNotFoundCallback implements Task {
	final UpdateCheckTask outer;

	UpdateNotFoundCallback(UpdateCheckTask outer) {
		this.outer = outer;
	}

	public void run() {
		outer.activity.progressDialog.dismiss();
		outer.activity.showLatestVersionDialog();
	}
}
