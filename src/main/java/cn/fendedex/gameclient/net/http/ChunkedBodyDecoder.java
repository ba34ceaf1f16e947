package cn.fendedex.gameclient.net.http;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A streaming http "Transfer-Encoding: chunked" response body decoder.
 */
public class ChunkedBodyDecoder {
    private StringBuilder lineBuffer = new StringBuilder();

    private int state = 1;
    private int prevState;

    private int chunkRemaining;
    private int tail;
    private FileDownloader downloader;

    public ChunkedBodyDecoder(FileDownloader downloader) {
        this.downloader = downloader;
    }

    /**
     * Parses one or more http response chunks, writing the decoded response
     * body to {@code sink}. Stops early while the download is paused.
     * Returns true when the last chunk has been parsed.
     *
     * @param buf {@link ByteBuffer} containing the http response.
     * @param sink {@link DataSink} to write decoded response body data to.
     * @return true if the end of the response has been reached.
     * @throws IOException if writing to the sink fails
     * @see DataSink
     */
    public boolean parse(ByteBuffer buf, DataSink sink) throws IOException {
        while (buf.hasRemaining()) {
        	if(downloader.isPaused()) break;
            switch (state) {
            case 1:
                readChunkSize(buf);
            break;
            case 2:
                readChunkBody(buf, sink);
            break;
            case 3:
                readChunkTrailer(buf);
            break;
            case 4:
                if (findHeaderEnd(buf)) {
                    return true;
                }
            break;
            }
        }
        return false;
    }

    public void reset() {
        prevState = 0;
        state = 1;
        chunkRemaining = 0;
        tail = 0;
    }

    private void readChunkSize(ByteBuffer buf) {
        while (buf.hasRemaining()) {
            char c = (char) buf.get();
            if (c == '\r' || c == ';') {
                chunkRemaining = Integer.parseInt(lineBuffer.toString(), 16);
                lineBuffer.delete(0, lineBuffer.length());
                prevState = state;
                tail = (tail << 8 | c);
                if (chunkRemaining > 0) {
                    state = 3;   //CHUNK_TRAILER
                }
                else {
                    state = 4;   //CHUNK_LAST_TRAILER
                }
                return;
            }
            lineBuffer.append(c);
        }
    }

    private void readChunkTrailer(ByteBuffer buf) {
        while (buf.hasRemaining()) {
            char c = (char) buf.get();
            if ((char) tail == '\r' && c == '\n') {
                if (prevState == 1) {
                    state = 2;  //CHUNK_BODY
                }
                else {
                    state = 1;  //CHUNK_SIZE
                }
                prevState = 0;
                tail = 0;
                return;
            }
            tail = (tail << 8 | c);
        }
    }

    private void readChunkBody(ByteBuffer buf, DataSink in) throws IOException {
        if (buf.hasRemaining()) {
            int pos = buf.position();
            int len = buf.limit() - pos;
            if (len > chunkRemaining) {
                len = chunkRemaining;
            }
            in.write(buf.array(), pos, len);
            ((Buffer) buf).position(buf.position() + len);
            chunkRemaining -= len;
            
            if (chunkRemaining == 0) {
                prevState = state;
                tail = 0;
                state = 3;  //CHUNK_TRAILER
            }
        }
    }

    private boolean findHeaderEnd(ByteBuffer buf) {
        while (buf.hasRemaining()) {
            char c = (char) buf.get();
            if (c == '\n' && (tail & 0xFFFFFF) == 0xd0a0d) {
                return true;
            }
            tail = (tail << 8 | c);
        }
        return false;
    }
}
