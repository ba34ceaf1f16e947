/*
 * Holds a request's method, URL and headers; redirects replace the URL in place through setUrl.
 */
package cn.fendedex.gameclient.net.http;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class HttpRequest {
    private String method;
    /**
     * Keys compare case-insensitively, so setting range after Range replaces the same entry.
     */
    private Map headers = new TreeMap(String.CASE_INSENSITIVE_ORDER);   // holds request headers.
    private URI url;

    /**
     * URI.create throws IllegalArgumentException for a malformed URL.
     */
    public HttpRequest(String method, String url) {
        this.method = method;
        this.url = URI.create(url);
    }


    public String getMethod() {
        return method;
    }

    /**
     * Host is never stored, in any letter case; other names replace an earlier value.
     */
    public void setHeader(String key, String value) {
        if (!key.equalsIgnoreCase("host")) {
            headers.put(key, value);
        }
    }

    public void setUrl(URI uri) {
        url = uri;
    }

    public URI getUrl() {
        return url;
    }

    public Map getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        //request line
        sb.append("method: ").append(method).append('\n');
        sb.append("url: ").append(url).append('\n');

        for (Iterator it = headers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            sb.append((String) entry.getKey()).append(": ").append((String) entry.getValue())
                      .append('\n');
        }

        return sb.toString();
    }
}
