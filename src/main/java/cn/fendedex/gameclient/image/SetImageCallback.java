/*
 * Task that tells the page in the listener's web view that an image is ready, by calling a script
 * function with the image URL.
 */
package cn.fendedex.gameclient.image;

import cn.fendedex.gameclient.bridge.JsBridgeDispatcher;
import cn.fendedex.gameclient.handler.Task;

class SetImageCallback implements Task {
    final ImageDownloadListener owner;
    private final String imageUrl;

    SetImageCallback(ImageDownloadListener owner, String imageUrl) {
        this.owner = owner;
        this.imageUrl = imageUrl;
    }

    @Override
    public void run() {
        // Escape for use inside a single-quoted JavaScript string literal
        String escaped = imageUrl.replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again.
        JsBridgeDispatcher.evaluateScript(owner.view, "FendeDexClient.onSetImage('" + escaped
                + "')");
    }
}
