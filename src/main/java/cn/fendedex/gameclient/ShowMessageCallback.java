/*
 * Task that, when run, shows the home activity's upgrade dialog with the given description and
 * download URL.
 */
package cn.fendedex.gameclient;

import cn.fendedex.gameclient.handler.Task;

class ShowMessageCallback implements Task {

    final HomeActivity activity;
    private final String description;
    private final String url;

    ShowMessageCallback(HomeActivity activity, String description, String url) {
        this.activity = activity;
        this.description = description;
        this.url = url;
    }

    @Override
    public void run() {
        activity.showUpgradeDialog(description, url);
    }
}
