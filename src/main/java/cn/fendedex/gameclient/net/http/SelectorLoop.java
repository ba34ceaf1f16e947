/*
 * Runs one daemon thread that owns a Selector and dispatches socket events to the
 * ConnectionHandler attached to each selection key. connect and changeInterest queue PendingChange
 * entries and wake the selector, and run applies the queue in order before each select. For each
 * ready key, the handler gets onConnected after finishConnect, or onReadable, or onWritable. An
 * exception from a handler closes that key's channel and reaches the handler's onError.
 */
package cn.fendedex.gameclient.net.http;

import android.os.Build;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

public class SelectorLoop implements Runnable {
    /**
     * Guarded by its own monitor; any thread adds to it, and the loop thread drains it.
     */
    private final ArrayList<PendingChange> pending = new ArrayList<PendingChange>();
    private Selector selector;    
    /**
     * Set by start before the thread begins and cleared by stop; the loop checks it once per pass.
     */
    private boolean running;

    private void log(String msg) {

    }

    /**
     * On SDK level 8, the IPv4 preference properties are set around Selector.open, and
     * preferIPv6Addresses is set to true afterwards. If opening fails, the exception is printed
     * and selector stays null.
     */
    public SelectorLoop() {
        try {
            if (Build.VERSION.SDK_INT == 8) {
                System.setProperty("java.net.preferIPv4Stack", "true");
                System.setProperty("java.net.preferIPv6Addresses", "false");
            }
            
            selector = Selector.open();
            
            if (Build.VERSION.SDK_INT == 8) {
                System.setProperty("java.net.preferIPv6Addresses", "true");
            }
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        }
    }


    /**
     * Completes a pending connect; onConnected runs only once finishConnect returns true, and a
     * failed connection throws into run's handler.
     */
    private void finishConnect(SelectionKey key, ConnectionHandler handler) throws
        IOException {

        SocketChannel channel = (SocketChannel) key.channel();
        if (channel.finishConnect()) {
            handler.onConnected(this, channel);
            log("finishConnect DONE");

        }

    }

    /**
     * Applies queued changes in arrival order under the queue lock, then empties the queue. If one
     * throws, the rest of the pass is skipped and the queue is not cleared. The failing change's
     * channel is closed and onError is called on its attachment.
     */
    private void applyPendingChanges() {
        PendingChange change = null;
        try {
            synchronized (pending) {
                if (pending.size() > 0) {
                    for (int i = 0; i < pending.size(); ++i) {
                        change = pending.get(i);

                        switch (change.type) {
                        case 1: // register the channel
                        	// Registration also attaches the handler to the key, which run later
                        	// dispatches to.
                        	change.channel.register(selector, change.interestOps, change.attachment);
                            break;

                        case 2: // change the interest set, unless an error already closed the channel
                            SelectionKey key = change.channel.keyFor(selector);
                            if (key != null && key.isValid())
                                key.interestOps(change.interestOps);
                            break;
                        }

                    }
                    pending.clear();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            
            if( change != null && change.channel != null) {
            	try {
					change.channel.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
            	((ConnectionHandler)change.attachment).onError(ex);
            }
        }
    }

    /**
     * Reads the interest set straight from the key; the channel must already be registered with
     * this selector.
     */
    public int getInterestOps(SocketChannel channel) {
        SelectionKey key = channel.keyFor(selector);
        return key.interestOps();
    }

    /**
     * Closing the selector releases a blocked select, so the loop thread ends.
     */
    public void stop() {
        if (running) {
        	running = false;
            try {
				selector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }

    /**
     * Opens a non-blocking socket and starts connecting. An immediate connect queues registration
     * with no interest and calls onConnected on the calling thread; because the queue is ordered,
     * that registration is applied before any interest change onConnected queues. Otherwise the
     * channel is queued for OP_CONNECT. Setup failures close the socket and go to onError.
     */
    public void connect(String host, int port, ConnectionHandler handler, boolean keepalive) {
    	
        SocketChannel channel = null;
        try {
            log(" # CONNECTING...host: " + host + ":" + port);
            channel = SocketChannel.open();
            channel.configureBlocking(false);

            if (keepalive) {
                channel.socket().setKeepAlive(true);
            }


            if (channel.connect(new InetSocketAddress(host, port))) {
            	enqueueChange(channel, 1, 0, handler);
                handler.onConnected(this, channel);
            }
            else {
                log(" # register CONNECT.");
                enqueueChange(channel,
                                         1,
                                         SelectionKey.OP_CONNECT, handler);
            }
            log(" # CONNECTING DONE...");
        }
        catch (Exception e) {
        	e.printStackTrace();
            if (channel != null) {
                try {
                    channel.close();
                }
                catch (Exception ex) {
                	ex.printStackTrace();
                }
            }
            handler.onError(e);
        }
    }


    /**
     * Queued rather than applied, so it can be called from any thread; the change takes effect on
     * the next loop pass.
     */
    public void changeInterest(SocketChannel channel, int newInterest) {
        enqueueChange(channel, 2, newInterest, null);
    }

    public void enqueueChange(SocketChannel channel, int changeType, int interestOps, Object attachment) {
    	synchronized (pending) {
            pending.add(new PendingChange(channel, changeType, interestOps, attachment));
        }
    	
        // Wakes a blocked select so the queued change is applied without waiting for socket
        // activity.
        selector.wakeup();
    }

    /**
     * Does nothing if already running; running is set before the thread starts so its loop does
     * not exit at once.
     */
    public void start() {
        if (!running) {
            Thread thread = new Thread(this);
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            running = true;
            thread.start();
        }
    }

    /**
     * Changes the key immediately, bypassing the queue; the channel must be registered, and
     * onWritable calls this from the loop thread.
     */
    public void setInterestOps(SocketChannel channel, int newInterest) {
        SelectionKey key = channel.keyFor(selector);
        key.interestOps(newInterest);
    }

    @Override
    public void run() {
    	// The local copy keeps the same selector for the whole run.
    	Selector selector = this.selector;
    	
        try {
            SelectionKey key = null;

            while (running) {
                applyPendingChanges();

                // select blocks until a key is ready or wakeup is called; a result of zero just
                // goes round again to apply pending changes.
                if (selector.select() > 0) {
                    try {
                        key = null;

                        Iterator it = selector.selectedKeys().iterator();

                        while (it.hasNext()) {
                            key = (SelectionKey) it.next();

                            if (key.isValid()) {
                            	
                                ConnectionHandler handler = (ConnectionHandler) key.attachment();
                                // Only one event is dispatched per key per pass, with connect
                                // taking precedence over read and read over write.
                                if (key.isConnectable()) {
                                    finishConnect(key, handler);
                                }
                                else if (key.isReadable()) {
                                    handler.onReadable();
                                    
                                }
                                else if (key.isWritable()) {
                                    handler.onWritable();
                                }
                            }

                        }
                    }
                    catch (Exception e) {
                        // An exception aborts the remaining keys of this pass and closes the
                        // failing key's channel. ClosedChannelException is reported as
                        // onError(null), which FileDownloader does not pass to its listener.
                        if (key != null) {
                            try {
                                key.channel().close();
                            }
                            catch (Exception ex) {
                            	ex.printStackTrace();
                            }
                            if (e instanceof ClosedChannelException) {
                                ((ConnectionHandler) key.attachment()).onError(null);
                            }
                            else {
                                ((ConnectionHandler) key.attachment()).onError(e);
                            }
                        }

                    }
                    finally {
                        // Selected keys are cleared even after an exception; a channel that is
                        // still ready is selected again on the next pass.
                        selector.selectedKeys().clear();
                    }

                }
            }
        }
        catch (Exception e) {
        	// Any exception escaping a pass, such as one from a closed selector, ends the loop
        	// thread.
        	e.printStackTrace();
        }
    }

}
