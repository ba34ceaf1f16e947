/*
 * Posted to the UI thread by TemplateExtractTask once unpacking is done: it selects the home tab
 * and loads index.html, reaching the controller through the task.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.handler.Task;

class ExtractDoneCallback implements Task {
    final TemplateExtractTask task;

    ExtractDoneCallback(TemplateExtractTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.controller.webViewManager.selectWebView(task.controller.homeTabId);
        task.controller.webViewManager.loadUrl(task.controller.pageDir + "/index.html");
    }
}
