package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.handler.Task;

class InvalidateViewsListenerA implements Task {

	final UpgradeListController host;
	
	InvalidateViewsListenerA(UpgradeListController outer) {
		this.host = outer;
	}

	@Override
	public void run() {
		this.host.listView.invalidateViews();
	}
}
