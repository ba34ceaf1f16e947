/*
 * Hides the loading wheel and gives the list a new HomeDownloadAdapter built over the panel; each
 * run replaces any earlier adapter.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.view.View;

import cn.fendedex.gameclient.handler.Task;

class SetAdapterTask implements Task {
    final LoadListTask owner;

    SetAdapterTask(LoadListTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.loadingWheel.setVisibility(View.GONE);
        owner.owner.listAdapter = new HomeDownloadAdapter(owner.owner);
        owner.owner.listView.setAdapter(owner.owner.listAdapter);
    }
}
