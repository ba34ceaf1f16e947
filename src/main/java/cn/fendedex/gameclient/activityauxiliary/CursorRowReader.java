/*
 * Turns one database row into a DownloadTask wrapped in an ItemHolder and files it into the
 * DownloadPanel's lists and task map, reached through LoadListTask.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.database.Cursor;

import cn.fendedex.gameclient.database.CursorCallback;
import cn.fendedex.gameclient.download.DownloadTask;
import cn.fendedex.gameclient.image.ItemHolder;

class CursorRowReader implements CursorCallback {
    final LoadListTask owner;

    CursorRowReader(LoadListTask owner) {
        this.owner = owner;
    }

    @Override
    public void handleRow(Cursor cursor) {
        // Columns are read by position, so this order must match the column order of the cursor
        // handed in.
        int i = 0;
        int id = cursor.getInt(i++);
        String pkgName = cursor.getString(i++);
        String label = cursor.getString(i++);
        String versionName = cursor.getString(i++);
        int versionCode = cursor.getInt(i++);
        String downloadUrl = cursor.getString(i++);
        String destinationFile = cursor.getString(i++);
        String iconUrl = cursor.getString(i++);
        String iconDestinationFile = cursor.getString(i++);
        String signature = cursor.getString(i++);
        long downloadedBytes = cursor.getLong(i++);
        long fileLength = cursor.getLong(i++);
        int state = cursor.getInt(i++);
        int gameType = cursor.getInt(i++);
        String groupName = cursor.getString(i++);
        DownloadTask task = new DownloadTask(id, pkgName, label, versionName,
                versionCode, downloadUrl, destinationFile, iconUrl,
                iconDestinationFile, signature, downloadedBytes, fileLength,
                state, gameType, groupName);
        ItemHolder item = new ItemHolder(task);
        // State 3 marks a finished task; every other state, such as 2 or 4, goes to the
        // downloading list.
        if (state == 3) {
            owner.owner.completedTasks.add(item);
        } else {
            owner.owner.downloadingTasks.add(item);
        }
        // The key joins name and version as text, e.g. "a" and 7 give "a7"; a later row with the
        // same key replaces the earlier entry.
        owner.owner.taskMap.put(task.pkgName + task.versionCode, item);
    }
}
