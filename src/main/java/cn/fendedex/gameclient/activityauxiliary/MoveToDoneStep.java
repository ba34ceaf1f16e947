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
        item.loader.state = 3;
        // Checkbox states are kept only while something is checked.
        if (owner.checkedCount > 0) {// 移动选择框
            boolean isChecked = (Boolean) owner.checkedStates.remove(position + 1);
            // The index is computed while the task is still in downloadingTasks, so this must stay
            // before the remove below.
            owner.checkedStates.add(owner.downloadingTasks.size() + 2, isChecked);
        }
        owner.completedTasks.add(0, owner.downloadingTasks.remove(position));

        owner.updateTabTitles();

        owner.application.runWhenServiceReady(new NotifyAdapterChanged(this));
    }
}
