/*
 * Downloads one HTTP response body into a file over a non-blocking socket driven by a
 * SelectorLoop. The loop calls onConnected, then calls onWritable until the encoded request is
 * sent, then calls onReadable repeatedly. onReadable first collects and parses the header block
 * and hands redirects back to the loop. After that it streams the body into the file, either
 * directly through the file channel or through a chunk decoder. Resuming appends to an existing
 * file with a Range request and falls back to a fresh file when the server sends the whole body.
 * pause, resume and cancel work by changing the socket's interest set or closing it.
 */
package cn.fendedex.gameclient.net.http;

import cn.fendedex.gameclient.download.HttpDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class FileDownloader implements ConnectionHandler {
    /**
     * One parser shared by every FileDownloader; its parse state lives in fields that each parse
     * call resets.
     */
    private final static HeaderParser headerParser = new HeaderParser();
    /**
     * The redirect response that brings the count to this value raises an IOException instead of
     * being followed.
     */
    private static final int MAX_REDIRECT_COUNT = 20;

    private HttpRequest request;
    /**
     * Set to the request URL at the first redirect and used only in the too-many-redirects
     * message.
     */
    private URI uri;
    private SelectorLoop loop;
    private SocketChannel channel;

    /**
     * Encoded request; it stays null until start runs, and resume uses that to tell whether the
     * request was ever built.
     */
    private ByteBuffer requestBuffer;
    /**
     * 8 KB buffer that first gathers the header block and then stages body bytes before they are
     * written to the file.
     */
    private ByteBuffer responseBuffer;  

    private int redirectCount;
    /**
     * Interest set that pause cleared and resume restores; only OP_READ or OP_WRITE is ever saved
     * here.
     */
    private volatile int savedInterest;

    /**
     * Bytes in the file so far, counting any resumed prefix; it is package-visible so FileDataSink
     * can add to it.
     */
    long downloaded;
    /**
     * Expected file size, or zero while unknown; once headers arrive it is Content-Length plus
     * resumeOffset.
     */
    private long total;
    /**
     * Length of the existing file when resuming; zero otherwise, or after falling back to a full
     * download.
     */
    private long resumeOffset;


    private File file;
    DownloadListener listener;

    /**
     * Stream to the file; fileChannel, which writes unchunked bodies, is obtained from it.
     */
    FileOutputStream output;
    private FileChannel fileChannel;
    private HttpResponse response;
    private Object tag;
    private volatile boolean paused;
    /**
     * Set when a 2xx response uses chunked transfer coding; it selects the decoder path in
     * onReadable and is cleared on redirect.
     */
    private boolean chunked;
    /**
     * Once true, start no longer takes the file channel or calls onStart again.
     */
    private boolean redirected;
    private boolean cancelled;
    
    private ChunkedBodyDecoder chunkParser;
    private DataSink chunkSink;

    public final Object lock = new Object();

    private void log(String msg) {
    }

    /**
     * Opens the file at once, so an unwritable path fails here with FileNotFoundException. When
     * resuming an existing 1000-byte file, the stream appends, the request gets Range: bytes=1000-
     * and downloaded starts at 1000; otherwise the file is truncated.
     */
    public FileDownloader(HttpRequest request, String filePath,
            boolean resume, DownloadListener listener, Object tag) throws FileNotFoundException {

        this.request = request;
        this.listener = listener;
        this.file = new File(filePath);

        if (resume && file.exists()) {
            output = new FileOutputStream(file, true);
            resumeOffset = file.length();

            this.request.setHeader("Range", "bytes=" + file.length() + "-");
            downloaded = resumeOffset;
        }
        else {
            output = new FileOutputStream(file);
        }
        this.tag = tag;
    }

    /**
     * Reads what the socket has into responseBuffer and, once the blank line ending the headers is
     * present, parses them and acts on the status. Returns false when a 416 completed the download
     * or a redirect was sent, true otherwise, including while the headers are still incomplete.
     */
    private boolean readResponseHeaders(SocketChannel channel) throws IOException {
        boolean done = false;
        if (responseBuffer == null) {
            responseBuffer = ByteBuffer.allocate(8192);
        }

        // Drains the socket until it has nothing more, reaches end of stream, or the buffer is
        // full.
        while (channel.read(responseBuffer) > 0) {
        }

        if (responseBuffer.position() >= 4) {
            int i = 0;
            // Stopping three short of the position keeps i + 3 inside the received bytes.
            final int lim = responseBuffer.position() - 3;
            byte[] data = responseBuffer.array();
            while (i < lim) {
                if (data[i] == '\r' &&
                    data[i + 1] == '\n' &&
                    data[i + 2] == '\r' &&
                    data[i + 3] == '\n') {

                    done = true;
                    break;
                }
                ++i;
            }
            if (done) {
                // i pointed at the first CR, so after the increment i + 3 is the index just past
                // the blank line; a blank line starting at 96 gives a header length of 100.
                ++i;

                ((Buffer) responseBuffer).flip();

                // The parser consumes exactly that many bytes, leaving the buffer positioned at
                // the first body byte with its limit at the end of what was read.
                response = headerParser.parse(responseBuffer, i + 3);

                if (response == null) {
                    throw new IOException("Error decoding response.");
                }

                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getCode() >= 400) {
                    // 416 means the requested range starts at or past the end of the resource, so
                    // the resumed file is taken as already complete.
                    if (statusLine.getCode() == 416) {
                        response = null;
                        total = downloaded;
                        finish();
                        return false;
                    }
                    else {
                        throw new IOException("Error response: " + statusLine.getCode() +
                                              " " + statusLine.getReason());
                    }
                }
                else if (statusLine.getCode() >= 300) {
                    // A 3xx without Location falls through, and its body is written to the file
                    // like a 2xx body.
                    String location = response.getHeader("Location");

                    if (location != null) {
                        redirected = true;

                        if (uri == null) {
                            uri = request.getUrl();
                        }

                        ++redirectCount;
                        if (redirectCount >= MAX_REDIRECT_COUNT) {
                            output.close();
                            throw new IOException("Too many redirects occurred trying to " +
                                                  "load URL: " + uri);
                        }

                        ((Buffer) requestBuffer).clear();
                        ((Buffer) responseBuffer).clear();
                        // Everything tied to the old response is reset so the next response is
                        // read from scratch; savedInterest is zeroed so a later resume does not
                        // restore interest for the closed socket.
                        response = null;

                        total = 0;
                        savedInterest = 0;
                        chunked = false;

                        // The old socket is closed before the request is sent again through the
                        // loop.
                        channel.close();
                        // A relative Location is taken from the URL that answered.
                        request.setUrl(request.getUrl().resolve(location));
                        ((HttpDownloader) loop).sendRequest(request.getUrl(), this);
                        // response stays null, so onReadable skips body handling for this socket.
                        return false;
                    }
                }
                else {
                    String chunkEncoding = response.getHeader("Transfer-Encoding");
                    if ("chunked".equalsIgnoreCase(chunkEncoding)) {
                        // A chunked resume is kept only when the server sends Accept-Ranges:
                        // bytes; otherwise the file is truncated and counting restarts at zero.
                        if (resumeOffset > 0) {
                            String acceptRanges = response.getHeader("Accept-Ranges");
                            if (!"bytes".equalsIgnoreCase(acceptRanges)) {
                                resumeOffset = 0;
                                downloaded = 0;
                                output.close();
                                output = new FileOutputStream(file);
                            }
                        }

                        // Decoder and sink are created once and reused across responses; reset
                        // clears any state left from an earlier body.
                        if (chunkParser == null) {
                            chunkParser = new ChunkedBodyDecoder(this);
                            chunkSink = new FileDataSink(this);
                        }

                        chunkParser.reset();
                        chunked = true;
                    }
                }

                if (!chunked) {
                    if (resumeOffset > 0 && statusLine.getCode() != 206) {
                        // The whole file came instead of the rest, so it replaces the part on disk.
                        resumeOffset = 0;
                        downloaded = 0;
                        output.close();
                        output = new FileOutputStream(file);
                        fileChannel = output.getChannel();
                    }
                    String len = response.getHeader("Content-Length");
                    if (len != null) {
                        // Resuming at 1000 with Content-Length 4000 gives a total of 5000, which
                        // onReadable compares with downloaded to detect the end.
                        total = Long.parseLong(len) + resumeOffset;
                        listener.onTotalKnown(total);
                    }


                    // Body bytes that arrived with the headers are written now, from where the
                    // parser stopped up to the limit.
                    while (responseBuffer.hasRemaining()) {
                        int w = fileChannel.write(responseBuffer);
                        if (w < 0) {
                            break;
                        }
                        downloaded += w;
                        listener.onProgress(downloaded, total);
                    }
                    ((Buffer) responseBuffer).clear();
                }
                // A chunked body keeps the bytes that came with the headers for its parser.
            }
        }
        // Until the blank line has come, the header bytes stay in the buffer for the next read.
        return true;
    }

    /**
     * Writes the staged bytes to the file and counts all of them, reporting progress only when the
     * download is neither paused nor cancelled. It always returns true, which onReadable records
     * as data written during this call.
     */
    private boolean flushBuffer() throws IOException {
        ((Buffer) responseBuffer).flip();

        while (responseBuffer.hasRemaining()) {
            if (fileChannel.write(responseBuffer) < 0) {
                break;
            }
        }

        downloaded += responseBuffer.limit();
        // Holds the same monitor as pause and cancel, so progress is not reported in the middle of
        // either.
        synchronized (this) {
            if (!paused && !cancelled) {
                listener.onProgress(downloaded, total);
            }
        }
        ((Buffer) responseBuffer).clear();
        return true;
    }

    /**
     * Reports completion before closing the socket and the file; it also runs for a 416 before any
     * body was read.
     */
    private void finish() throws IOException {
        listener.onComplete(downloaded, total);
        channel.close();
        output.close();
    }

    /**
     * Encodes the request and queues OP_WRITE so that onWritable sends it. Only the first
     * connection of a download takes the file channel and calls onStart; after a redirect the same
     * channel is reused. Failures go to onFailure.
     */
    private void start() {
        try {

            requestBuffer = RequestEncoder.encode(request);
            loop.changeInterest(channel, SelectionKey.OP_WRITE);

            if (!redirected && !chunked) {
                fileChannel = output.getChannel();
                listener.onStart();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            listener.onFailure(downloaded, total, e);
        }
    }

    /**
     * Closes the file stream and then the socket, so channel must already be set; an IOException
     * from the first close skips the second.
     */
    private void closeQuietly() {
        try {
            if (output != null) {
                output.close();
            }
            channel.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The loop calls this on its selector thread when the socket is readable. Headers are handled
     * first; once a response exists, the body goes either straight to the file channel or, for
     * chunked bodies, through the decoder.
     */
    @Override
    public void onReadable() throws IOException {
        boolean flushed = false;
        if (response == null) {
            readResponseHeaders(channel);
        }

        if (response != null) {
            if (!chunked) {
                int read = 0;
                // Each full buffer is flushed at once; a pause stops reading, so data stays in the
                // socket until resume restores OP_READ.
                while (channel.read(responseBuffer) > 0) {
                    ++read;
                    if (!responseBuffer.hasRemaining()) {
                        flushed = flushBuffer();
                    }
                    if(paused)break;
                }

                if (responseBuffer.position() > 0) {
                    // When this call made fewer than three successful reads, the selector thread
                    // sleeps 100 ms before flushing, which also delays every other channel on the
                    // same loop.
                    if (read < 3) {
                        try {
                            Thread.sleep(100);
                        }
                        catch (Exception ex) {
                        }
                    }
                    flushed = flushBuffer();
                }


                // With a known total, the download ends as soon as the counted bytes reach it,
                // without waiting for the server to close.
                if (total != 0 && downloaded == total) {
                    finish();
                }
                else if (!flushed) {
                    // probe the connection so that a closed peer is detected
                    ByteBuffer buf = ByteBuffer.allocate(1);
                    int n = channel.read(buf);
                    if (n == -1) {
                        // Without a Content-Length the body ends where the server closes.
                        if (total == 0) {
                            finish();
                            return;
                        }
                        // A close before the known total is reached is a failure; run passes it to
                        // onError.
                        throw new IOException("Connection reset by peer");
                    }
                    else if (n > 0) {
                        ((Buffer) buf).flip();
                        // A byte picked up by the probe is written immediately and counted.
                        fileChannel.write(buf);
                        ++downloaded;
                    }
                }
            }
            else {
                // A new read happens only after the decoder has consumed everything buffered, so
                // bytes left over from the header read are decoded first; at most one read is made
                // per readiness event.
                if (!responseBuffer.hasRemaining()) {
                    ((Buffer) responseBuffer).clear();
                    channel.read(responseBuffer);
                    ((Buffer) responseBuffer).flip();
                }

                // The decoder returning true means the last chunk has been seen.
                if (chunkParser.parse(responseBuffer, chunkSink)) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onConnected(SelectorLoop loop, SocketChannel channel) {
        this.loop = loop;
        this.channel = channel;

        log("onConnect assignment: " + request.getUrl().toString());
        if(cancelled){
        	closeQuietly();
        }else if (paused) {
            this.loop.changeInterest(this.channel, 0);
        }else{
        	start();
        }
    }

    @Override
    public void onError(Exception ex) {
        if (output != null) {
            try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        if (ex != null) {
        	if(!cancelled && !paused) {
        		listener.onFailure(downloaded, total, ex);
        	}
        }
    }

    @Override
    public void onWritable() throws IOException {
        int w = 0;
        while (requestBuffer.hasRemaining()) {
            w = channel.write(requestBuffer);
            if (w <= 0) {
                break;
            }
        }
        if (w == -1) {
            throw new IOException("Connection reset by peer.");
        }

        if (!requestBuffer.hasRemaining()) {
            loop.setInterestOps(channel, SelectionKey.OP_READ);
        }
    }

    

    public boolean isPaused() {
        return paused;
    }

    /**
     * Marks the download cancelled and closes the file and socket if connected; no listener
     * callback is made, and a later onError stays silent.
     */
    public synchronized void cancel() {
        cancelled = true;
        if (channel != null && channel.isOpen()) {
            closeQuietly();
        }
    }

    /**
     * Stops socket events by queueing an empty interest set and remembering the old one for
     * resume. Before onConnected, loop is null, so only the flag is set.
     */
    public synchronized void pause() {
        paused = true;
        if (channel != null && channel.isOpen() && loop != null) {

            int interest = loop.getInterestOps(channel);
            if (interest == SelectionKey.OP_READ || interest == SelectionKey.OP_WRITE) {
                savedInterest = interest;
                loop.changeInterest(channel, 0);
            }
        }
    }

    /**
     * If the pause came before the request was built, start builds and queues it now; otherwise
     * the saved interest is restored. paused is cleared last.
     */
    public void resume() {
        if (channel != null && channel.isOpen() && loop != null) {
            if (requestBuffer == null) {
                start();
            }
            else if (savedInterest == SelectionKey.OP_READ || savedInterest == SelectionKey.OP_WRITE) {
                loop.changeInterest(channel, savedInterest);
            }
        }

        paused = false;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public long getTotal() {
        return total;
    }

    public File getFile() {
        return file;
    }


    public DownloadListener getListener() {
        return listener;
    }
}
