/*
 * Builds GET requests for file downloads and hands them to the inherited connect method, either on
 * the calling thread or on a fixed thread pool. fetch runs the connection synchronously and starts
 * the file fresh, while fetchAsync queues a ConnectRunnable and asks the FileDownloader to resume.
 * Both return the FileDownloader at once so callers can track it. stop ends the selector loop and
 * then the pool.
 */
package cn.fendedex.gameclient.download;

import android.net.Proxy;

import cn.fendedex.gameclient.net.http.DownloadListener;
import cn.fendedex.gameclient.net.http.FileDownloader;
import cn.fendedex.gameclient.net.http.HttpRequest;
import cn.fendedex.gameclient.net.http.SelectorLoop;

import java.io.FileNotFoundException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpDownloader extends SelectorLoop {

    private ExecutorService executor;
    private String userAgent;

    /**
     * Leaves executor null, so only fetch and sendRequest can be used with this instance;
     * fetchAsync needs the pooled constructor.
     */
    public HttpDownloader() {
    }

    public HttpDownloader(int count) {
        executor = Executors.newFixedThreadPool(count);
    }

    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Connects straight to the URI's host, with no proxy option and the request sent as given.
     */
    public void sendRequest(URI uri, final FileDownloader request) {
        connect(uri.getHost(), (uri.getPort() == -1 ? 80 : uri.getPort()), request, false);
    }

    private FileDownloader executeRequest(String url, String file, boolean resume, boolean useProxy, DownloadListener listener, Object attachment, boolean sync)
            throws FileNotFoundException {
        final URI uri = URI.create(url);

        // The user-agent header is only set once setUserAgent has been called; Connection: Close
        // asks the server to end the connection after this response.
        HttpRequest req = new HttpRequest("GET", url);
        req.setHeader("Connection", "Close");
        req.setHeader("Accept", "*/*");
        if (userAgent != null) {
            req.setHeader("user-agent", userAgent);
        }

        final FileDownloader request = new FileDownloader(req, file, resume, listener, attachment);

        if (sync) {
            if (useProxy) {
                connect(Proxy.getDefaultHost(), Proxy.getDefaultPort(), request, false);
            } else {
                connect(uri.getHost(), (uri.getPort() == -1 ? 80 : uri.getPort()), request, false);
            }
        } else {
            executor.execute(new ConnectRunnable(this, useProxy, request, uri));
        }
        return request;
    }

    public FileDownloader fetch(final String url, final String destFile, boolean useProxy, DownloadListener listener, Object attachment) throws FileNotFoundException {
        return executeRequest(url, destFile, false, useProxy, listener, attachment, true);
    }

    public FileDownloader fetchAsync(final String url, final String destFile, boolean useProxy, DownloadListener listener, Object attachment) throws FileNotFoundException {
        return executeRequest(url, destFile, true, useProxy, listener, attachment, false);
    }

    @Override
    public void stop() {
        super.stop();
        if (executor != null) {
            executor.shutdown();
        }
    }
}
