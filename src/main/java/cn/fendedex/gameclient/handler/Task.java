/*
 * Callback with no arguments or result that CallbackHandler runs on its looper thread.
 */
package cn.fendedex.gameclient.handler;

public interface Task {

    void run();
}
