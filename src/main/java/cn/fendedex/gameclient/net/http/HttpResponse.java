/*
 * Holds a parsed response's status line and its headers. Header names are matched without regard
 * to case, so "content-length" finds "Content-Length". When a name is added twice, the first
 * spelling is kept and the last value wins.
 */
package cn.fendedex.gameclient.net.http;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class HttpResponse {
    private StatusLine statusLine;
    private Map headers = new TreeMap(String.CASE_INSENSITIVE_ORDER);  // holds response headers.

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public String getHeader(String key) {
        return (String) headers.get(key);
    }

    public void setStatusLine(StatusLine sl) {
        statusLine = sl;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public String toString() {
        // Expects setStatusLine to have been called first. Headers print one per line in
        // case-insensitive name order, for example "Content-Type: text/html".
        StringBuilder sb = new StringBuilder();
        //status line
        sb.append("status line: ").append(statusLine.getCode()).append(' ').append(
            statusLine.reason)
                  .append('\n');


        for (Iterator it = headers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            sb.append((String) entry.getKey()).append(": ").append((String) entry.getValue())
                      .append('\n');
        }

        return sb.toString();
    }
}
