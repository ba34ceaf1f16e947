/*
 * Holds the splash screen for at least 3000 ms from startTime. It then posts SplashFinishCallback
 * to the UI thread and starts the version check on this same worker thread.
 */
package cn.fendedex.gameclient;

class SplashDelayTask implements Runnable {

    private final long startTime;
    final HomeActivity activity;

    SplashDelayTask(HomeActivity homeActivity, long startTime) {
        this.activity = homeActivity;
        this.startTime = startTime;
    }

    public void run() {
        // Started 1200 ms ago gives 1800 ms of sleep. Past 3000 ms the value is zero or negative,
        // and no sleep happens.
        int remaining = 3000 - (int) (System.currentTimeMillis() - startTime);
        if (remaining > 0) {
            try {
                Thread.sleep(remaining);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        activity.app.runOnUiThread(new SplashFinishCallback(this));
        activity.checkNewVersion();
    }
}
