/*
 * Carries one connect call onto an executor thread: run() connects either to the system default
 * proxy or to the URI's own host, using port 80 when the URI gives none (getPort() returns -1).
 */
package cn.fendedex.gameclient.download;

import android.net.Proxy;

import cn.fendedex.gameclient.net.http.FileDownloader;

import java.net.URI;

class ConnectRunnable implements Runnable {

    final HttpDownloader client;

    private final FileDownloader request;
    private final URI uri;
    private final boolean useProxy;

    ConnectRunnable(HttpDownloader client, boolean useProxy, FileDownloader request, URI uri) {
        this.client = client;
        this.useProxy = useProxy;
        this.request = request;
        this.uri = uri;
    }

    @Override
    public void run() {
        if (useProxy) {
            client.connect(Proxy.getDefaultHost(), Proxy.getDefaultPort(), request, false);
        } else {
            client.connect(uri.getHost(), (uri.getPort() == -1 ? 80 : uri.getPort()), request, false);
        }
    }

};
