package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;

/**
 * Marks the task as state 3, moves it from downloading to the front of completed, and refreshes
 * the list.
 */
class MoveToDoneStep implements ItemBinder {
    final DownloadPanel owner;

    MoveToDoneStep(DownloadPanel owner) {
        this.owner = owner;
    }

    @Override
    public void bindItem(ItemHolder item, int position) {
        item.downloadTask.state = 3;
        // Checkbox states are kept only while something is checked.
        if (owner.checkedCount > 0) {// 移动选择框
            boolean isChecked = (Boolean) owner.checkedStates.remove(position + 1);
            // The row's new index: the other downloading rows and the two headers come before it.
            // It is computed while the task is still in downloadingTasks, before the remove below.
            owner.checkedStates.add(owner.downloadingTasks.size() + 1, isChecked);
        }
        owner.completedTasks.add(0, owner.downloadingTasks.remove(position));

        owner.updateTabTitles();

        // Runs on the main thread (MoveToDoneAction), so the list hears of the move before it lays
        // out again.
        new NotifyAdapterChanged(this).run();
    }
}
