/*
 * Shows the paused look of a GameDetailPopup: progress, continue and cancel visible, download and
 * pause hidden; it sets visibility only, leaving enabled states to other tasks.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.view.View;

import cn.fendedex.gameclient.handler.Task;

class ShowContinueButtonState implements Task {
    final GameDetailPopup owner;

    ShowContinueButtonState(GameDetailPopup owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.downloadButton.setVisibility(View.GONE);//隐藏下载按钮
        owner.continueButton.setVisibility(View.VISIBLE);//显示继续下载按钮
        owner.pauseButton.setVisibility(View.GONE);//隐藏暂停下载按钮
        owner.progressBar.setVisibility(View.VISIBLE);//显示下载进度
        owner.cancelButton.setVisibility(View.VISIBLE);//显示取消下载按钮
    }
}
