/*
 * A queued selector operation: type 1 registers the channel with interestOps and attachment, and
 * type 2 replaces its interest set.
 */
package cn.fendedex.gameclient.net.http;

import java.nio.channels.SocketChannel;

class PendingChange {
    public int type;
    public SocketChannel channel;
    public int interestOps;
    public Object attachment;

    public PendingChange(SocketChannel channel, int type, int interestOps, Object att) {
        this.type = type;
        this.channel = channel;
        this.interestOps = interestOps;
        this.attachment = att;
    }
}
