/*
 * Runs one XhrRequest's prepared request on a worker thread and reports progress to the page
 * through its owner. On a 200 reply it sends the headers as readyState 2, reads the body,
 * optionally caches it, and returns it as a readyState 4 result that ResponseFutureTask
 * dispatches. A non-200 reply or an exception is sent straight to the page as a final status, and
 * null is returned.
 */
package cn.fendedex.gameclient.bridge.xhr;

import android.util.Log;
import android.webkit.WebView;

import cn.fendedex.gameclient.cache.CacheManager;
import cn.fendedex.gameclient.net.HttpClientHolder;
import cn.fendedex.gameclient.util.AppUtil;

import java.io.InputStream;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

class GetRequestTask implements Callable {
    final XhrRequest owner;
    private final WebView webView;
    private final String cacheKey;
    private final CacheManager cache;
    private final int cacheTime;

    GetRequestTask(XhrRequest owner, WebView webView, String cacheKey, CacheManager cache, int cacheTime) {
        this.owner = owner;
        this.webView = webView;
        this.cacheKey = cacheKey;
        this.cache = cache;
        this.cacheTime = cacheTime;
    }

    /**
     * A null return means the page was already told the outcome through sendStatus, so done() only
     * cleans up.
     */
    public XhrResult runRequest() {
        InputStream reader = null;
        HttpEntity entity = null;
        try {
            HttpResponse response = HttpClientHolder.getClient().execute(owner.request);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == 200) {
                owner.consumeResponse(response);
                owner.sendHeaders(webView, response, statusLine);
                entity = response.getEntity();
                String resultData = "";
                if (entity != null) { // a HEAD reply has none
                    reader = entity.getContent();
                    resultData = owner.readStream(reader);
                }
                // 缓存请求结果
                if (cacheKey != null) {
                    // XhrRequest.execute passes a null key and a null CacheManager when the cache
                    // time is not positive, so storing happens only for positive cache times.
                    cache.putValue(cacheKey, resultData, cacheTime);
                }
                return new XhrResult(4, statusLine.getStatusCode(), statusLine.getReasonPhrase(), resultData);
            } else {
                owner.sendStatus(webView, statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
        } catch (Exception e) {
            Log.e("XMLHttpRequest", "", e);
            owner.sendStatus(webView, 500, e.getMessage());
        } finally {
            // Runs on success too: the stream is closed and the entity consumed after the returned
            // result has been built.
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
