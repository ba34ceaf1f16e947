/*
 * Receives each row from DownloadDao.queryAll while the cursor is positioned on that row.
 */
package cn.fendedex.gameclient.database;

import android.database.Cursor;

public interface CursorCallback {
    void handleRow(Cursor cursor);
}
