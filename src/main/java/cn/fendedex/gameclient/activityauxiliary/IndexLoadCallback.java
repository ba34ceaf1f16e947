/*
 * Posted to the UI thread by extractLatestTemplate: it selects the home tab and loads index.html
 * from pageDir, which by then is a file URL.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.handler.Task;

class IndexLoadCallback implements Task {
    final HomePageController controller;

    IndexLoadCallback(HomePageController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.webViewManager.selectWebView(controller.homeTabId);
        controller.webViewManager.loadUrl(controller.pageDir + "/index.html");
    }
}
