/*
 * Sets a GameDetailPopup to its resume look: all download controls are hidden except an enabled
 * download button labelled for continuing, the layout ShowDownloadButtonState gives with another
 * label.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.view.View;

import cn.fendedex.gameclient.handler.Task;

class ContinueDownloadState implements Task {
    final GameDetailPopup owner;

    ContinueDownloadState(GameDetailPopup owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.progressBar.setVisibility(View.GONE);//隐藏进度条
        owner.cancelButton.setVisibility(View.GONE);//隐藏取消下载按钮
        owner.continueButton.setVisibility(View.GONE);//隐藏继续下载按钮
        owner.pauseButton.setVisibility(View.GONE);//隐藏暂停下载按钮
        owner.downloadButton.setVisibility(View.VISIBLE);//显示下载按钮
        owner.downloadButton.setEnabled(true);//下载按钮可点击
        owner.downloadButton.setText("继续下载");//下载按钮显示“继续下载”
    }
}
