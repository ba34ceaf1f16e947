/*
 * Handler that wraps each Task in a Message and runs it in handleMessage on the thread owning this
 * handler's Looper.
 */
package cn.fendedex.gameclient.handler;

import android.os.Handler;
import android.os.Message;

public class CallbackHandler extends Handler {

    public void post(Task task) {
        Message msg = Message.obtain();
        msg.obj = task;
        sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        ((Task) msg.obj).run();
    }

}
