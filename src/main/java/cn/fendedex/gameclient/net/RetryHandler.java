/*
 * Retry rule shared by both HTTP clients: a failed request is retried only for socket timeouts,
 * connect timeouts, missing responses and other socket errors, and only while the count allows.
 */
package cn.fendedex.gameclient.net;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HttpContext;

class RetryHandler implements HttpRequestRetryHandler {

    @Override
    public boolean retryRequest(IOException exception, int executionCount,
                                HttpContext context) {
        // executionCount counts attempts made so far, starting at 1 on the first failure, so up to
        // five retries happen, six attempts in all; after the sixth failure the count is 6 and
        // retrying stops.
        if (executionCount > 5) {
            return false;
        } else if (exception instanceof SocketTimeoutException
                || exception instanceof ConnectTimeoutException
                || exception instanceof NoHttpResponseException
                || exception instanceof SocketException) {
            return true;
        }
        // Any other IOException, such as an unknown host, fails at once.
        return false;
    }
}
