/*
 * Fills the panel's appsByCategory and sortedCategories from the application, then calls
 * refreshConfig once both are set.
 */
package cn.fendedex.gameclient.activityauxiliary;

class LoadInstalledAppsTask implements Runnable {
    final DownloadPanel owner;

    LoadInstalledAppsTask(DownloadPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.appsByCategory = owner.application.getInstalledApps(true);
        owner.sortedCategories = owner.application.getSortedCategories();
        owner.refreshConfig();
    }
}
