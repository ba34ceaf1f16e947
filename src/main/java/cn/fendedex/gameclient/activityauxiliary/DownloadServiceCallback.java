/*
 * Runs once the application's download service is ready: stores the service on the given popup and
 * registers that popup as its download listener.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ResultCallback;
import cn.fendedex.gameclient.service.DownloadService;

class DownloadServiceCallback implements ResultCallback {
	final GameDetailPopup popup;

	DownloadServiceCallback(GameDetailPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onResult(Object result) {
		this.popup.downloadService = (DownloadService) result;
		this.popup.downloadService.addListener(popup);
	}
}
