/*
 * Rebuilds a DownloadPanel's task lists from the database, then hands the adapter setup to the
 * main thread.
 */
package cn.fendedex.gameclient.activityauxiliary;

import java.util.ArrayList;

import cn.fendedex.gameclient.image.ItemHolder;

class LoadListTask implements Runnable {
    final DownloadPanel owner;

    LoadListTask(DownloadPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.downloadingTasks = new ArrayList<ItemHolder>();
        owner.completedTasks = new ArrayList<ItemHolder>();

        // Cleared before the query so CursorRowReader refills the map together with the fresh
        // lists.
        owner.taskMap.clear();
        owner.application.getDbHelper().queryAll(new CursorRowReader(this));
        // Counts are read after queryAll returns, e.g. 3 and 5 rows give titles ending in (3) and
        // (5).
        owner.tabTitles.add("正在下载(" + owner.downloadingTasks.size() + ")");
        owner.tabTitles.add("已下载(" + owner.completedTasks.size() + ")");

        // This sets only capacity, one slot per header and row; the list starts empty.
        owner.checkedStates = new ArrayList<Boolean>(owner.tabTitles.size() + owner.downloadingTasks.size()
                + owner.completedTasks.size());
        owner.application.runOnUiThread(new SetAdapterTask(this));
    }
}
