/*
 * Background job that sends a fixed unexpected-exit message through the crash handler's log
 * upload.
 */
package cn.fendedex.gameclient.err;

class ExitLogSender implements Runnable {

    final CrashHandler crashHandler;

    ExitLogSender(CrashHandler crashHandler) {
        this.crashHandler = crashHandler;
    }

    @Override
    public void run() {
        crashHandler.uploadLog("Exited unexpectedly!");
    }
}
