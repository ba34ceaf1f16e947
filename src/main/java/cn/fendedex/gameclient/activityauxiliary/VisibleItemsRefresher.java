/*
 * Walks the visible rows of a DownloadPanel's list and, for each task row whose icon view has no
 * tag yet, posts ShowIconAction to load the icon on the main thread.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;

class VisibleItemsRefresher implements Runnable {
    final DownloadPanel owner;

    VisibleItemsRefresher(DownloadPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int firstVisible = owner.listView.getFirstVisiblePosition();
        int lastVisible = owner.listView.getLastVisiblePosition();
        // The pass is skipped while scrolling is set.
        while (!owner.scrolling && firstVisible <= lastVisible) {
            Object item = owner.listAdapter.getItem(firstVisible);
            // Row items that are not ItemHolder are skipped.
            if (item instanceof ItemHolder) {
                ItemHolder holder = (ItemHolder) item;
                // 图标尚未加载时从本地加载 (on the main thread, which owns the views)
                if (holder.views.icon.getTag() == null) {
                    owner.application.runOnUiThread(new ShowIconAction(owner, holder));
                }
            }
            firstVisible++;
        }
        // The flag is cleared whether or not the walk ran, and scrolling set partway through stops
        // the walk early.
        owner.scrolling = false;
    }
}
