/*
 * Cancels the download of the popup's game by package name and version code; a missing JSON key or
 * any other error is only printed.
 */
package cn.fendedex.gameclient.activityauxiliary;

class CancelGameTask implements Runnable {
    final GameDetailPopup owner;

    CancelGameTask(GameDetailPopup owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.downloadService.cancelTask(owner.gameInfo.getString("packageName"), owner.gameInfo.getInt("versionCode"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
