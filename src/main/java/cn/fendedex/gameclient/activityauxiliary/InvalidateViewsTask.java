/*
 * Task that makes the upgrade controller's list view rebuild and redraw its visible rows.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.handler.Task;

class InvalidateViewsTask implements Task {

	final UpgradeListController host;
	
	InvalidateViewsTask(UpgradeListController outer) {
		this.host = outer;
	}

	@Override
	public void run() {
		this.host.listView.invalidateViews();
	}
}
