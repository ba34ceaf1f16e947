/*
 * Posted to the UI thread by refreshList: it updates the empty-list notice, then tells the adapter
 * that pkgNames and items changed.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.view.View;

import cn.fendedex.gameclient.handler.Task;

class EmptyNoticeUpdater implements Task {
    final UpgradeListController controller;

    EmptyNoticeUpdater(UpgradeListController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.updateEmptyNotice();
        controller.adapter.notifyDataSetChanged();
    }
}
