/*
 * Implements XMLHttpRequest for page scripts: prepare builds a GET, POST or HEAD request with
 * headers, setHeader and parseCharset adjust it, and execute or executePost hands a task to a
 * shared thread pool. Tasks push state changes to the page as JSON through dispatchProperties,
 * keyed by the request id. execute can instead answer from the CacheManager when the request
 * carries a positive jycache-time header. After the final state, the id is freed in
 * XMLHttpRequestDispatcher and its cache entry removed.
 */
package cn.fendedex.gameclient.bridge.xhr;

import android.util.Log;
import android.webkit.WebView;

import cn.fendedex.gameclient.FendeDexClientApplication;
import cn.fendedex.gameclient.bridge.JsBridgeDispatcher;
import cn.fendedex.gameclient.cache.CacheManager;
import cn.fendedex.gameclient.util.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * XMLHttpRequest 请求实现
 */
public class XhrRequest {

    /**
     * Shared by all instances; a cached pool starts threads as needed, so concurrent requests do
     * not queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    int requestId;

    /**
     * Set to 4 by ResponseFutureTask once a task completes; abort checks it.
     */
    int readyState = 0;

    HttpRequestBase request;

    String cacheKey;

    /**
     * Set by parseCharset; while it is null, readStream decodes as UTF-8.
     */
    private String charset;

    public XhrRequest(int requestId, String cacheKey) {
        this.requestId = requestId;
        this.cacheKey = cacheKey;
    }

    String readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bytes = AppUtil.obtainByteBuffer();
        int readCount;
        // Decoding only after every byte is collected keeps multi-byte characters that straddle
        // buffer reads intact.
        while ((readCount = inputStream.read(bytes)) > 0) {
            baos.write(bytes, 0, readCount);
        }
        return new String(baos.toByteArray(), charset != null ? charset : "UTF-8");
    }

    /**
     * Reports a final state (readyState 4) with the given status; a JSON error is only printed,
     * and whatever was already put is still sent.
     */
    void sendStatus(WebView webView, int status, String statusText) {
        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("id", requestId);
            jsonResult.put("readyState", 4);
            jsonResult.put("status", status);
            jsonResult.put("statusText", statusText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatchProperties(webView, jsonResult.toString());
    }

    private void createRequest(WebView webView, String method, String url) {
        // URI.create throws IllegalArgumentException for an invalid string, and that exception
        // propagates out of prepare.
        URI uri = URI.create(AppUtil.replacePlusWithPercent20(url));
        if ("GET".equalsIgnoreCase(method)) {
            request = new HttpGet(uri);
        } else if ("POST".equalsIgnoreCase(method)) {
            request = new HttpPost(uri);
        } else if ("HEAD".equalsIgnoreCase(method)) {
            request = new HttpHead(uri);
        } else {
            // request is left unassigned, so execute, executePost and setHeader later do nothing.
            sendStatus(webView, 405, "Method Not Allowed");
        }
    }

    private void submit(WebView webView, Callable task) {
        ResponseFutureTask future = new ResponseFutureTask(this, task, webView);
        executor.execute(future);
    }

    void sendHeaders(WebView webView, HttpResponse response, StatusLine statusLine) {
        XMLHttpRequestDispatcher.removeRequestCache(cacheKey);
        Header[] headers = response.getAllHeaders();
        try {
            JSONObject jsonHeaders = new JSONObject();
            for (Header header : headers) {
                // JSONObject.put overwrites, so for a repeated header name only the last value
                // reaches the page.
                jsonHeaders.put(header.getName(), header.getValue());
            }
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("id", requestId);
            jsonResult.put("readyState", 2);
            jsonResult.put("status", statusLine.getStatusCode());
            jsonResult.put("statusText", statusLine.getReasonPhrase());
            jsonResult.put("headers", jsonHeaders);
            dispatchProperties(webView, jsonResult.toString());
        } catch (Throwable t) {
            // Rethrown unchecked so that the calling task's catch reports the failure as status
            // 500.
            throw sneakyThrow(t);
        }
    }

    void releaseEntity(HttpEntity entity) {
        if (entity != null) {
            try {
                entity.consumeContent();
            } catch (IOException e) {
                Log.e("XMLHttpRequest", "", e);
            }
        }
    }

    void consumeResponse(HttpResponse response) {
    }

    final void dispatchProperties(WebView webView, String properties) {
        JsBridgeDispatcher.callJsFunction(webView, "XMLHttpRequest.setProperties", properties);
    }

    private int getCacheTime() {
        Header cacheHeader = request.getFirstHeader("jycache-time");
        if (cacheHeader != null) {
            try {
                // For example, a jycache-time of "60" gives 60; a non-numeric value falls back to
                // 0, which disables caching.
                return Integer.parseInt(cacheHeader.getValue());
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public void execute(WebView webView) {
        if (request != null) {
            CacheManager cacheManager = null;
            int cacheTime = getCacheTime();
            String _cacheKey = null;
            // A zero or negative cache time leaves _cacheKey and cacheManager null, so
            // GetRequestTask stores nothing.
            if (cacheTime > 0) {
                _cacheKey = cacheKey;
                FendeDexClientApplication app = FendeDexClientApplication.getInstance();
                cacheManager = app.getCacheManager();
                String cache = cacheManager.getCachedValue(_cacheKey);
                if (cache != null) {
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put("id", requestId);
                        properties.put("readyState", 4);
                        properties.put("status", 200);
                        properties.put("statusText", "OK");
                        properties.put("responseText", cache);
                        // A hit is answered as a synthetic 200 OK in a single readyState 4 update,
                        // with no readyState 2 and no headers.
                        dispatchProperties(webView, properties.toString());

                        // No task is submitted, so ResponseFutureTask.done never runs, and its
                        // cleanup is done here instead.
                        XMLHttpRequestDispatcher.freeXMLHttpRequestObject(requestId);
                        XMLHttpRequestDispatcher.removeRequestCache(cacheKey);

                        System.out.println(">>>>>>>>>>>>>>>>> HIT CACHE! = " + cacheTime + ", " + _cacheKey + ", " + request.getURI().toString());

                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            System.out.println(">>>>>>>>>> NO CACHE => " + cacheTime + ", " + _cacheKey + ", " + request.getURI().toString());

            // execute does not check the method, so this one task serves GET, HEAD, or a POST sent
            // without a body.
            submit(webView, new GetRequestTask(this, webView, _cacheKey, cacheManager, cacheTime));
        }
    }

    public void executePost(WebView webView, String data) {
        if (request != null) {
            // Only a POST request gets a body; for any other method the call does nothing, and the
            // page gets no update.
            if ("POST".equals(request.getMethod().toUpperCase())) {
                submit(webView, new PostRequestTask(this, data, webView));
            }
        }
    }

    public void prepare(WebView webView, String method, String url, String userAgent, String referer, String cookies) {
        createRequest(webView, method, url);
        if (request != null) {
            if (userAgent != null) {
                request.setHeader("User-Agent", userAgent);
            }
            if (referer != null) {
                request.setHeader("Referer", referer);
            }
            if (cookies != null) {
                request.setHeader("Cookie", cookies);
            }
        }
    }

    /**
     * 从 Content-Type 中提取字符集
     */
    public void parseCharset(String contentType) {
        // parse charset
        StringTokenizer tokenizer = new StringTokenizer(contentType, ";=");
        // For example, "text/html; charset=GBK" splits on ';' and '=' into "text/html", " charset"
        // and "GBK", so charset becomes "GBK"; a later charset pair would win.
        while (tokenizer.hasMoreTokens()) {
            if (tokenizer.nextToken().trim().equalsIgnoreCase("charset")) {
                if (tokenizer.hasMoreTokens()) {
                    charset = tokenizer.nextToken().trim();
                }
            }
        }
    }

    /**
     * request is null after an unsupported method was answered with 405; the call is then ignored.
     */
    public void setHeader(String name, String value) {
        // Names are compared case-insensitively, so Host is dropped in any spelling.
        if (request != null && !"host".equalsIgnoreCase(name)) { //过滤掉Host头
            request.setHeader(name, value);
        }
    }

    public synchronized void abort() {
        // Skipped once the task has finished or the request is already aborted; synchronized so
        // that concurrent calls check and abort in one step.
        if (request != null && readyState != 4 && !request.isAborted()) {
            request.abort();
        }
    }

    /**
     * 不经声明地重新抛出任意异常
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing and the original throwable is thrown unchanged;
        // the return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
