/*
 * Receives len decoded bytes from buf, starting at start.
 */
package cn.fendedex.gameclient.net.http;

import java.io.IOException;

public interface DataSink {
    void write(byte[] buf, int start, int len) throws IOException;
}
