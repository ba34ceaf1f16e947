/*
 * Writes each decoded piece of a chunked body to the owning FileDownloader's output stream and
 * flushes it. It then adds len to the downloader's byte count and reports progress with a total of
 * zero.
 */
package cn.fendedex.gameclient.net.http;

import java.io.IOException;

class FileDataSink implements DataSink {
    final FileDownloader owner;

    FileDataSink(FileDownloader handler) {
        owner = handler;
    }

    @Override
    public void write(byte[] buf, int pos, int len) throws IOException {
        owner.output.write(buf, pos, len);
        owner.output.flush();
        owner.downloaded += len;
        owner.listener.onProgress(owner.downloaded, 0);
    }
}
