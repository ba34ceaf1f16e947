/*
 * Runnable that makes the home screen's download controller reload its configuration.
 */
package cn.fendedex.gameclient;

class BottomNavRefreshTask implements Runnable {
    final HomeActivity activity;

    BottomNavRefreshTask(HomeActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.downloadController.refreshConfig();
    }
}
