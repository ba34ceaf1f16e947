/*
 * Writes only the request head into one UTF-8 buffer, built from the URI, the method and the
 * header map. No body is written here.
 */
package cn.fendedex.gameclient.net.http;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

/**
 * Encodes a request for the wire: request line, Host, the request's headers and a blank line.
 */
public class RequestEncoder {
	public static ByteBuffer encode(HttpRequest request) {
		URI uri = request.getUrl();
		StringBuilder sb = new StringBuilder(request.getMethod()).append(' ');
		sb.append(uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath());
		if (uri.getRawQuery() != null)
			sb.append('?').append(uri.getRawQuery());
		sb.append(" HTTP/1.1\r\nHost: ").append(uri.getHost());
		if (uri.getPort() != -1)
			sb.append(':').append(uri.getPort());
		sb.append("\r\n");
		for (Iterator it = request.getHeaders().entrySet().iterator(); it.hasNext();) {
			Map.Entry header = (Map.Entry) it.next();
			sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		sb.append("\r\n");
		return ByteBuffer.wrap(sb.toString().getBytes(Charset.forName("UTF-8")));
	}
}
