/*
 * Loads the crashlog native library and passes an error directory path to it.
 */
package cn.fendedex.gameclient.err;

public class NativeCrashLogger {
    static {
        System.loadLibrary("crashlog");
    }

    public static native void setErrorDir(String file);
}
