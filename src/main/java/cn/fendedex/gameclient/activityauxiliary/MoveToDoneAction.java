package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.handler.Task;

/**
 * Moves a finished task to the done list on the main thread, where the list's adapter reads the
 * lists, so no layout sees them half moved.
 */
class MoveToDoneAction implements Task {
    final DownloadPanel owner;
    private final String pkgName;
    private final int versionCode;

    MoveToDoneAction(DownloadPanel owner, String pkgName, int versionCode) {
        this.owner = owner;
        this.pkgName = pkgName;
        this.versionCode = versionCode;
    }

    @Override
    public void run() {
        owner.findTaskAndApply(pkgName, versionCode, new MoveToDoneStep(owner));
    }
}
