/*
 * Shows the running look of a GameDetailPopup: progress, pause and cancel visible, download and
 * continue hidden; unlike DownloadProgressUpdate it neither enables buttons nor sets progress.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.view.View;

import cn.fendedex.gameclient.handler.Task;

class ShowPauseButtonState implements Task {
    final GameDetailPopup owner;

    ShowPauseButtonState(GameDetailPopup owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.downloadButton.setVisibility(View.GONE);//隐藏下载按钮
        owner.continueButton.setVisibility(View.GONE);//隐藏继续下载按钮
        owner.pauseButton.setVisibility(View.VISIBLE);//显示暂停下载按钮
        owner.progressBar.setVisibility(View.VISIBLE);//显示下载进度
        owner.cancelButton.setVisibility(View.VISIBLE);//显示取消下载按钮
    }
}
