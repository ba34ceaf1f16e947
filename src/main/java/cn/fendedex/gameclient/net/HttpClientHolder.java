/*
 * Holds two lazily built Apache HttpClient instances, one routed through the system default proxy
 * and one direct, and hands out whichever matches the application's current network type. On a 2G
 * WAP network, getClient returns the proxy client and openConnection opens the HttpURLConnection
 * through the proxy; otherwise both go direct. Both clients share one RetryHandler, 15-second
 * timeouts and a thread-safe connection manager, so they can be used from background threads.
 * openConnection also sets a cached User-Agent built once from the application's agent string.
 */
package cn.fendedex.gameclient.net;

import cn.fendedex.gameclient.FendeDexClientApplication;
import cn.fendedex.gameclient.util.AppUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientHolder {
    /**
     * Created on first getClient call; getClient is synchronized, so init runs once.
     */
    private static HttpClientHolder instance = null;
    private DefaultHttpClient proxyClient;
    private DefaultHttpClient directClient;

    private HttpRequestRetryHandler retryHandler;

    private HttpClientHolder() {

    }
    
    private static String userAgent;
    public static HttpURLConnection openConnection(String url) throws IOException {
    	HttpURLConnection connection;
        if (FendeDexClientApplication.getInstance().getNetType() == NetType.NET_2G_WAP) {
            // Proxy host and port are read from the system on every call, unlike the proxy client,
            // which reads them once at init.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
            connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        } else {
        	connection = (HttpURLConnection) new URL(url).openConnection();
        }
        connection.setRequestProperty("User-Agent", buildUserAgent());
        return connection;
    }

    /**
     * Both clients are built together on first use; the choice between them is made on every call,
     * so a network type change takes effect on the next call without rebuilding.
     */
    public static synchronized DefaultHttpClient getClient() {
        if (instance == null) {
            init();
        }

        if (FendeDexClientApplication.getInstance().getNetType() == NetType.NET_2G_WAP) {
            return instance.proxyClient;
        }
        return instance.directClient;
    }

    private static void init() {
        instance = new HttpClientHolder();
        // Set before the clients are created because both create methods attach it.
        instance.retryHandler = new RetryHandler();
        createDirectClient();
        createProxyClient();
    }

    private static void createProxyClient() {
        HttpParams params = new BasicHttpParams();
        String proxyHost = android.net.Proxy.getDefaultHost();
        int proxyPort = android.net.Proxy.getDefaultPort();
        if (proxyHost == null || proxyHost.length() == 0) {
            proxyHost = "127.0.0.1";
        }
        if (proxyPort <= 0) {
            proxyPort = 80;
        }
        params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));

        // 设置连接的一些属性
        HttpConnectionParams.setConnectionTimeout(params, 1000 * 15);
        // 15 seconds in milliseconds, matching the connect timeout set just above.
        HttpConnectionParams.setSoTimeout(params, 1000 * 15);
        HttpConnectionParams.setSocketBufferSize(params, 4096);
        HttpConnectionParams.setTcpNoDelay(params, true);

        // Protocol settings go into a second params object, which is passed to the connection
        // manager rather than the client.
        HttpParams httpParams = new BasicHttpParams();

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "utf-8");
        // Entity requests send Expect: 100-continue and wait for the server's interim reply before
        // the body.
        HttpProtocolParams.setUseExpectContinue(httpParams, true);

        // Agent string is the application's agent, a space, then whatever AppUtil appends.
        StringBuilder ua = new StringBuilder(FendeDexClientApplication.getInstance().getUserAgent())
                .append(' ');
        AppUtil.appendUserAgent(FendeDexClientApplication.getInstance(), ua);
        HttpProtocolParams.setUserAgent(httpParams, ua.toString());

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only plain http on port 80 is registered, so these clients cannot route https URLs.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // A thread-safe manager lets the crash upload threads and any other thread share one
        // client.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        instance.proxyClient = new DefaultHttpClient(cm, params);
        instance.proxyClient.setHttpRequestRetryHandler(instance.retryHandler);
    }

    private static void createDirectClient() {
        HttpParams params = new BasicHttpParams();

        // 设置连接的一些属性
        HttpConnectionParams.setConnectionTimeout(params, 1000 * 15);
        HttpConnectionParams.setSoTimeout(params, 1000 * 15);
        HttpConnectionParams.setSocketBufferSize(params, 4096);
        HttpConnectionParams.setTcpNoDelay(params, true);

        HttpParams httpParams = new BasicHttpParams();

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "utf-8");
        HttpProtocolParams.setUseExpectContinue(httpParams, true);

        StringBuilder ua = new StringBuilder(FendeDexClientApplication.getInstance().getUserAgent())
                .append(' ');
        AppUtil.appendUserAgent(FendeDexClientApplication.getInstance(), ua);

        HttpProtocolParams.setUserAgent(httpParams, ua.toString());

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        instance.directClient = new DefaultHttpClient(cm, params);
        instance.directClient.setHttpRequestRetryHandler(instance.retryHandler);
    }
    
    /**
     * Built once and cached; the separator here is "; " where the HttpClient agents use a single
     * space, e.g. an app agent X gives "X; " followed by the appended part.
     */
    private static String buildUserAgent() {
    	if (userAgent == null) {
	        StringBuilder ua = new StringBuilder(FendeDexClientApplication.getInstance().getUserAgent())
                    .append("; ");
	        AppUtil.appendUserAgent(FendeDexClientApplication.getInstance(), ua);
	        userAgent = ua.toString();
    	}
    	return userAgent;
    }
}
