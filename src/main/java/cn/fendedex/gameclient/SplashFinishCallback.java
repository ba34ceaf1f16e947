/*
 * UI-thread end of the splash screen: it leaves full-screen mode and then lets the home activity
 * finish its startup.
 */
package cn.fendedex.gameclient;

import cn.fendedex.gameclient.handler.Task;
import cn.fendedex.gameclient.util.AppUtil;

class SplashFinishCallback implements Task {
    final SplashDelayTask outer;

    SplashFinishCallback(SplashDelayTask splashDelayTask) {
        this.outer = splashDelayTask;
    }

    public void run() {
        AppUtil.setFullScreen(outer.activity,false);
        outer.activity.finishStartup();
    }
}
