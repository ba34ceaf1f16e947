/*
 * Callbacks that SelectorLoop makes for one socket as it connects, becomes readable or writable,
 * or fails.
 */
package cn.fendedex.gameclient.net.http;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public interface ConnectionHandler{	
	public void onReadable() throws IOException;
	public void onConnected(SelectorLoop l, SocketChannel chan);
	public void onError(Exception ex);
	public void onWritable() throws IOException;
}
