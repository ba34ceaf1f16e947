/*
 * Resets GameDetailPopup's download controls to one enabled install button, hiding the progress
 * bar and the cancel, continue and pause buttons.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.view.View;

import cn.fendedex.gameclient.handler.Task;

class ShowInstallButtonState implements Task {
	final GameDetailPopup parent;

	ShowInstallButtonState(GameDetailPopup gameDetailPopup) {
		parent = gameDetailPopup;
	}

	@Override
	public void run() {
		parent.progressBar.setVisibility(View.GONE);
		parent.cancelButton.setVisibility(View.GONE);
		parent.continueButton.setVisibility(View.GONE);
		parent.pauseButton.setVisibility(View.GONE);

		parent.downloadButton.setVisibility(View.VISIBLE);
		parent.downloadButton.setEnabled(true);
		parent.downloadButton.setText("安装");
	}
}
