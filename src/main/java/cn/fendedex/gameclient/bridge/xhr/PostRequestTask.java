/*
 * Sends a form-encoded UTF-8 body with the owner's POST request on a worker thread. A 200 reply
 * dispatches the headers as readyState 2 and returns the body as a readyState 4 result for
 * ResponseFutureTask. Any other status, or an exception, is sent straight to the page as a final
 * status, and null is returned.
 */
package cn.fendedex.gameclient.bridge.xhr;

import android.util.Log;
import android.webkit.WebView;

import cn.fendedex.gameclient.net.HttpClientHolder;
import cn.fendedex.gameclient.util.AppUtil;

import java.io.InputStream;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

class PostRequestTask implements Callable {
    final XhrRequest owner;
    private final String data;
    private final WebView webView;

    PostRequestTask(XhrRequest owner, String data, WebView webView) {
        this.owner = owner;
        this.data = data;
        this.webView = webView;
    }

    public XhrResult runRequest() {
        InputStream reader = null;
        HttpEntity entity = null;
        try {
            StringEntity stringEntity = new StringEntity(data, "UTF-8");
            stringEntity.setContentType("application/x-www-form-urlencoded");
            ((HttpPost) owner.request).setEntity(stringEntity);
            HttpResponse response = HttpClientHolder.getClient().execute(owner.request);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == 200) {
                owner.sendHeaders(webView, response, statusLine);
                entity = response.getEntity();
                // A reply without an entity makes this call throw, and the catch then reports
                // status 500.
                reader = entity.getContent();
                String resultData = owner.readStream(reader);
                return new XhrResult(4, statusLine.getStatusCode(), statusLine.getReasonPhrase(), resultData);
            } else {
                owner.sendStatus(webView, statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
        } catch (Exception e) {
            Log.e("XMLHttpRequest", "", e);
            owner.sendStatus(webView, 500, e.getMessage());
        } finally {
            // Closing the stream and consuming the entity in finally frees the connection on every
            // path, including the early return.
            AppUtil.closeQuietly(reader);
            owner.releaseEntity(entity);
        }

        return null;
    }

    @Override
    public Object call() {
        return runRequest();
    }
}
