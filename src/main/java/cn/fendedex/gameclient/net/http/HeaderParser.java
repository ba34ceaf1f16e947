/*
 * Parses an HTTP response header block from a ByteBuffer into an HttpResponse. parse reads the
 * status line, then feeds each byte to a small state machine: state 1 collects a header name and
 * state 2 collects its value. A CRLF ending a value adds the header and returns to state 1. The
 * empty line ending the block returns the response, while running out of bytes first returns null.
 * State is kept in fields and reset by each parse call.
 */
package cn.fendedex.gameclient.net.http;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public class HeaderParser {
    private int state;
    /**
     * A name longer than 1024 characters makes put throw BufferOverflowException.
     */
    private CharBuffer nameBuffer = CharBuffer.allocate(1024);
    // As large as FileDownloader's header buffer, so any value that fits there fits here.
    private CharBuffer valueBuffer = CharBuffer.allocate(8192);
    private boolean crSeen;
    private char previousChar = '\0';


    private final void handleValueChar(final char c, final HttpResponse response) {

        // ignore leading and repeated whitespace
        if (c == ' ' && (previousChar == ' ' || valueBuffer.position() <= 0)) {
            return;
        }

        switch (c) {
            case '\r':
                crSeen = true;
                break;

            case '\n':
                if (crSeen) {
                    ((Buffer) nameBuffer).flip();
                    ((Buffer) valueBuffer).flip();

                    response.addHeader(nameBuffer.toString(), valueBuffer.toString());

                    ((Buffer) nameBuffer).clear();
                    ((Buffer) valueBuffer).clear();

                    state = 1;
                    crSeen = false;
                }
                else {
                    throw new RuntimeException("Bad HTTP Header.");

                }
                break;

            default:
                valueBuffer.put(c);
                break;
        }

        previousChar = c;
    }
    
    /**
     * Skips the version up to the first space, reads the code up to the next space or CR, then
     * reads the reason up to CR, consuming the LF after each CR. HTTP/1.1 200 OK gives 200 and OK;
     * HTTP/1.1 204 with no phrase gives an empty reason. A non-numeric code makes parseInt throw
     * NumberFormatException.
     */
    private void parseStatusLine(ByteBuffer input, int len, HttpResponse response){
    	
    	StringBuilder builder = new StringBuilder();
    	
    	while (input.position() < len){
    		char c = (char)input.get();
    		if(c == ' ')break;
    	}
    	
    	boolean lineEnded = false;
    	while (input.position() < len){
    		char c = (char)input.get();
    		if(c == ' ')break;
    		// A status line may end right after the code, with no reason phrase.
    		if(c == '\r'){
    			input.get();
    			lineEnded = true;
    			break;
    		}
    		builder.append(c);
    	}
    	
    	int code = Integer.parseInt(builder.toString());
    	builder.delete(0, builder.length());
    	
    	while (!lineEnded && input.position() < len){
    		char c = (char)input.get();
    		if(c == '\r'){
    			input.get();
    			break;
    		}
    		builder.append(c);
    	}
    	
    	String reason = builder.toString();
    	response.setStatusLine(new StatusLine(code, reason));
    }

    /**
     * Returns true on a CRLF met while collecting a name, which is the empty line ending the
     * headers. A colon switches to value state and clears previousChar, so the first space of the
     * value counts as leading.
     */
    private final boolean handleNameChar(final char c) {
    	boolean changeHandler = false;

        // ignore whitespace in header names
        switch (c) {
        	case ' ':
        		break;
            case '\r':
                crSeen = true;
                break;

            case '\n':
                if (crSeen) {
                	changeHandler = true;
                    crSeen = false;
                }
                else {
                    throw new RuntimeException("Bad HTTP Header.");
                }
                break;

            case ':':
                state = 2;
                previousChar = 0;
                break;

            default:
                nameBuffer.put(c);
        }
        return changeHandler;
    }

    /**
     * input must be positioned at the status line, and len is the index just past the blank line.
     */
    public HttpResponse parse(ByteBuffer input, final int len) {
        state = 1;
        ((Buffer) nameBuffer).clear();
        ((Buffer) valueBuffer).clear();
        crSeen = false;
        HttpResponse response = new HttpResponse();

        parseStatusLine(input, len, response);

        while (input.position() < len) {
        	
            char c = (char) input.get();
            switch (state) {
            	case 1:
            		if (handleNameChar(c))return response;
            		break;
            	case 2:
            		handleValueChar(c, response);
            		break;
            }
            
        }
        return null;
    }
}
