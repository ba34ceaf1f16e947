package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.handler.Task;

class InvalidateViewsListenerB implements Task {

	final UpgradeListController host;
	
	InvalidateViewsListenerB(UpgradeListController outer) {
		this.host = outer;
	}

	@Override
	public void run() {
		this.host.listView.invalidateViews();
	}
}
