package cn.fendedex.gameclient;

import cn.fendedex.gameclient.handler.Task;

class ShowMessageCallback implements Task {

    final HomeActivity activity;
    private final String title;
    private final String url;

    ShowMessageCallback(HomeActivity activity, String title, String url) {
        this.activity = activity;
        this.title = title;
        this.url = url;
    }

    @Override
    public void run() {
        activity.showUpgradeDialog(title, url);
    }
}
