/*
 * Forwards every broadcast it receives, whatever its action, to the download service's
 * updateNetworkState.
 */
package cn.fendedex.gameclient.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NetworkReceiver extends BroadcastReceiver {
	final DownloadService service;

	NetworkReceiver(DownloadService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		service.updateNetworkState();
	}
}
