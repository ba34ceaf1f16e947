/*
 * Talks to the game client's API host and to download URLs over HTTP, turning replies into
 * JSONObject results or boolean success flags. GET calls go through requestJson with the shared
 * client from HttpClientHolder, while the soft-update check POSTs a gzip-compressed JSON array
 * over an HttpURLConnection built by openPostConnection. Each API URL built here carries
 * platform=android plus version, uuid and ch query parameters. The soft-update reply is cached in
 * static fields guarded by lock and reused for four hours after a successful check; a failed check
 * clears the timestamp so the next call tries again. Failures are logged and reported as null or
 * false rather than thrown.
 */
package cn.fendedex.gameclient.net;

import android.content.Context;
import android.util.Log;

import cn.fendedex.gameclient.FendeDexClientApplication;
import cn.fendedex.gameclient.util.AppUtil;
import cn.fendedex.gameclient.util.GzipUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetService {
    /**
     * Time in milliseconds of the last successful soft-update check; 0 means none yet or that the
     * last one failed, which forces the next check to go to the network.
     */
    private static long lastCheckTime;
    /**
     * Last soft-update reply, or null when that reply was empty; it is returned unchanged while
     * the cache is fresh and also after a failed check.
     */
    private static JSONObject cachedUpgrade;
    /**
     * Held for the whole of checkSoftUpdate, so concurrent callers wait for one request instead of
     * each sending their own.
     */
    private static final Object lock = new Object();

    /**
     * Reads the stream to its end and decodes it as UTF-8, returning null instead of an empty
     * string when no bytes arrive; the stream is left open for the caller to close.
     */
    private static String readStream(InputStream in) throws IOException {
        int len;
        ByteArrayOutputStream buffer;
        byte[] bytes;

        buffer = new ByteArrayOutputStream();
        bytes = new byte[4096];
        while ((len = in.read(bytes)) != -1) {
            if (len > 0) buffer.write(bytes, 0, len);
        }
        if (buffer.size() <= 0) return null;
        return buffer.toString("utf-8");
    }

    /**
     * Builds the URL from method plus query parameters, then sends body gzip-compressed as the
     * request body.
     */
    private static HttpURLConnection openPostConnection(String version, String uuid, String ch, String method, byte[] body) throws IOException {
        HttpURLConnection connection;

        StringBuilder url = new StringBuilder(FendeDexClientApplication.getInstance().getApiHost());

        // method is appended right after the host with no separator added, e.g. "/SoftUpdate"
        // gives host/SoftUpdate?platform=android&version=...&uuid=...&ch=...; the values are not
        // URL-encoded.
        url.append(method);
        url.append("?platform=android");
        url.append("&version=").append(version);
        url.append("&uuid=").append(uuid);
        url.append("&ch=").append(ch);

        connection = HttpClientHolder.openConnection(url.toString());
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.connect();

        GZIPOutputStream os = new GZIPOutputStream(connection.getOutputStream());
        os.write(body);
        // Closing the gzip stream writes the gzip trailer and closes the connection's output
        // stream, which completes the request body; the caller reads the response afterwards.
        os.close();
        return connection;
    }

    /**
     * Fetches templates via GET with the extra tv parameter set to ver; returns null on a non-200
     * status, an empty or "{}" body, or any error, as requestJson decides.
     */
    public static JSONObject getUpgradeTemplates(String version, String uuid, String ch, int ver) {
        StringBuilder url = new StringBuilder();

        url.append(FendeDexClientApplication.getInstance().getApiHost());

        url.append("/UpgradeTemplates?platform=android");
        url.append("&version=").append(version);
        url.append("&uuid=").append(uuid);
        url.append("&ch=").append(ch);
        url.append("&tv=").append(ver);

        HttpGet get = new HttpGet();
        return requestJson(url.toString(), get);
    }

    /**
     * The caller supplies the HttpGet, and requestJson overwrites its URI with the one built here,
     * so any URI already set on req is replaced.
     */
    public static JSONObject getUpgrade(String fendedexClientVersion, String uuid, String channel, String apiVersion, int versionCode, HttpGet req) {
        StringBuilder url = new StringBuilder();
        url.append(FendeDexClientApplication.getInstance().getApiHost());
        url.append("/Upgrade?platform=android");
        url.append("&version=").append(fendedexClientVersion);
        url.append("&uuid=").append(uuid);
        url.append("&ch=").append(channel);
        url.append("&api_version=").append(apiVersion);
        url.append("&vc=").append(versionCode);
        return requestJson(url.toString(), req);
    }

    public static JSONObject checkSoftUpdate(String version, String uuid, String ch, JSONArray arr, Context context) {
        HttpURLConnection connection = null;
        InputStream is = null;
        synchronized (lock) {
            // Only a missing or stale timestamp triggers a request; otherwise the last cached
            // reply, possibly null, is returned without network access.
            if (isCacheExpired()) {
                try {
                    connection = openPostConnection(version, uuid, ch, "/SoftUpdate", arr.toString().getBytes("utf-8"));
                    if (connection.getResponseCode() == HttpStatus.SC_OK) {
                        is = connection.getInputStream();
                        String result = readStream(is);
                        if (result != null) {
                            cachedUpgrade = new JSONObject(result);
                        } else {
                            // An empty 200 reply still counts as a successful check, so null is
                            // cached and served for the next four hours.
                            cachedUpgrade = null;
                        }
                        lastCheckTime = System.currentTimeMillis();
                    } else {
                        // On a non-200 status the old cachedUpgrade is kept and returned, but the
                        // zeroed timestamp makes the next call retry.
                        lastCheckTime = 0;
                    }
                } catch (Exception e) {
                    // The same holds for any exception, including a reply that is not valid JSON:
                    // the previous cached value stays and is returned.
                    lastCheckTime = 0;
                    e.printStackTrace();
                } finally {
                    AppUtil.closeQuietly(is);
                    if (connection != null) connection.disconnect();
                }
            }
            return cachedUpgrade;
        }
    }

    /**
     * Executes req against url with the shared client and parses a 200 reply as a JSONObject; a
     * non-200 status, an empty body, the body "{}" or any exception all give null.
     */
    public static JSONObject requestJson(String url, HttpGet req) {
        HttpResponse response;
        HttpEntity entity;
        InputStream is = null;
        JSONObject retObj = null;
        entity = null;
        try {
            req.setURI(URI.create(url));
            response = HttpClientHolder.getClient().execute(req);
            StatusLine statusLine = response.getStatusLine();
            // Taken for every status, so that finally consumes it and the connection goes back to
            // the pool.
            entity = response.getEntity();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                is = entity.getContent();
                Header header = response.getFirstHeader("Content-Encoding");
                // Decompresses only when Content-Encoding is exactly "gzip" and the entity stream
                // is not already a GZIPInputStream, so the stream is never wrapped twice.
                if (header != null && "gzip".equals(header.getValue())) {
                    if (!(is instanceof GZIPInputStream)) {
                        is = new GZIPInputStream(is);
                    }
                }
                String result = readStream(is);
                System.out.println(">>>>>>>>> RESULT =>" + result);
                // "{}" is treated like no reply, so callers get null rather than an empty object.
                if (result != null && !result.equals("{}")) {
                    retObj = new JSONObject(result);
                }
            } else {
                System.out.println(">>>>>>>>>>>>>>>> WRONG => " + statusLine.getStatusCode() + ", " + url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            retObj =  null;
        } finally {
            AppUtil.closeQuietly(is);
            // Runs even after an exception; entity stays null when execute itself failed, and
            // consumeEntity skips null.
            consumeEntity(entity);
        }
        return retObj;
    }

    /**
     * Drains and releases an entity's content; a failure while doing so is only logged.
     */
    private static void consumeEntity(HttpEntity entity) {
        if (entity != null) {
            try {
                entity.consumeContent();
            } catch (IOException e) {
                Log.e(NetService.class.getSimpleName(), "", e);
            }
        }
    }


    /**
     * True before the first successful check, after a failed one (both leave 0), or once more than
     * four hours have passed.
     */
    public static boolean isCacheExpired() {
        return lastCheckTime == 0 || isStale(lastCheckTime);
    }

    // cached result expires after four hours
    private static boolean isStale(long last) {
        // 14400000 ms is 4 × 60 × 60 × 1000; e.g. with last = 1000 the result turns true once the
        // current time exceeds 14401000.
        return (System.currentTimeMillis() - last) > 14400000;
    }

    /**
     * Opens destFile for writing, creating or truncating it, and delegates; if the file cannot be
     * opened the result is false and callback gets no event.
     */
    public static boolean downloadFile(String url, File destFile, DownloadCallback callback) {
        FileOutputStream fos = null;
        boolean result = false;
        try {
            fos = new FileOutputStream(destFile);
            result = downloadFile(url, fos, callback);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Streams a GET reply into out in chunks of up to 8192 bytes, calling onProgress for each
     * chunk and then onComplete; out is closed in every case, so callers must not reuse it.
     */
    public static boolean downloadFile(String url, OutputStream out, DownloadCallback callback) {
        boolean result = false;

        HttpGet get = null;
        HttpResponse response;
        InputStream is = null;
        HttpEntity entity = null;
        try {
            get = new HttpGet(URI.create(url));
            response = HttpClientHolder.getClient().execute(get);
            StatusLine statusLine = response.getStatusLine();
            // Taken for every status, so that finally consumes it and the connection goes back to
            // the pool.
            entity = response.getEntity();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                is = entity.getContent();
                long completeSize = 0;
                byte[] data = new byte[8192];
                int readedBytes = 0;
                // Stays 0 when the server sends no Content-Length, so onProgress then gets
                // totalBytes 0 and callers dividing by it must check for that.
                long contentLength = 0;
                Header contentLengthHeader = response.getFirstHeader("Content-Length");
                String contentLengthStr = contentLengthHeader != null ? contentLengthHeader.getValue() : null;
                if (contentLengthStr != null)
                    contentLength = Integer.parseInt(contentLengthStr);

                while ((readedBytes = is.read(data)) != -1) {
                    completeSize += readedBytes;
                    // Progress is reported before the chunk is written; e.g. with Content-Length
                    // 20000 and full reads the calls are (8192, 20000), (16384, 20000), (20000,
                    // 20000).
                    callback.onProgress(completeSize, contentLength);
                    out.write(data, 0, readedBytes);
                }
                result = true;
                // onComplete runs inside the try, so an exception it throws is caught, followed by
                // onError and a false result.
                callback.onComplete();
            } else {
                // A non-200 status reports onError with a null exception, so implementations must
                // accept a null argument.
                callback.onError(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
            result = false;
        }finally {
            AppUtil.closeQuietly(is);
            // out is closed here even though the caller passed it in.
            AppUtil.closeQuietly(out);
            consumeEntity(entity);
        }

        return result;
    }

    /**
     * The form body is gzip-compressed as a whole. Returns true only on a 200 status, and false on
     * any exception.
     */
    public static boolean reportInit(String fendedexClientVersion, String uuid, String channel, String imei, String imsi, String model, String mac) {
        ByteArrayEntity entity;
        StringBuilder url;
        HttpPost post;
        boolean result = false;
        try {
            // Values are joined without URL encoding and the form is prefixed with data=, e.g.
            // imei 1, imsi 2, model m and mac x give data=imei=1&imsi=2&model=m&mac=x before gzip.
            StringBuilder sb = new StringBuilder();
            sb.append("imei=").append(imei);
            sb.append("&imsi=").append(imsi);
            sb.append("&model=").append(model);
            sb.append("&mac=").append(mac);
            byte[] data = GzipUtil.gzip("data=" + sb.toString());
            // The entity wraps the new array returned by copyBytes rather than data itself.
            entity = new ByteArrayEntity(copyBytes(data));
            entity.setContentType("application/x-www-form-urlencoded");

            url = new StringBuilder(FendeDexClientApplication.getInstance().getApiHost() + "/init");

            url.append("?platform=android");
            url.append("&version=").append(fendedexClientVersion);
            url.append("&uuid=").append(uuid);
            url.append("&ch=").append(channel);

            post = new HttpPost(URI.create(url.toString()));
            post.setEntity(entity);

            HttpResponse response = HttpClientHolder.getClient().execute(post);
            // The reply is not read, so it is released here to free its pooled connection.
            consumeEntity(response.getEntity());
            result = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (Exception e) {
            Log.e(NetService.class.getSimpleName(), "", e);
        }
        return result;
    }

    /**
     * Returns a new array with the same bytes as input, written through a DataOutputStream into a
     * ByteArrayOutputStream; any exception, including one from a null input, is rethrown as a
     * RuntimeException.
     */
    public static byte[] copyBytes(byte[] input) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
        try {
            out.write(input);
            out.flush();
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return byteArrayOutputStream.toByteArray();
    }

}
