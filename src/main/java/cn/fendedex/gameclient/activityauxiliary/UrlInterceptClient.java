/*
 * Sends every navigation in the home web views to HomePageController.handleUrl and returns true,
 * so the WebView never loads a link itself; the image loader is passed up to
 * ResourceInterceptClient.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.webkit.WebView;

import cn.fendedex.gameclient.image.ImageLoader;
import cn.fendedex.gameclient.webclient.ResourceInterceptClient;

class UrlInterceptClient extends ResourceInterceptClient {
    final HomePageController controller;

    public UrlInterceptClient(HomePageController controller, ImageLoader loader) {
        super(loader);
        this.controller = controller;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        controller.handleUrl(url);
        return true;
    }
}
