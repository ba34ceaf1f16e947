/*
 * Tells the DownloadPanel's list adapter, reached through MoveToDoneStep, that its data changed so
 * the list redraws.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.handler.Task;

class NotifyAdapterChanged implements Task {
    final MoveToDoneStep owner;

    NotifyAdapterChanged(MoveToDoneStep owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.listAdapter.notifyDataSetChanged();
    }
}
