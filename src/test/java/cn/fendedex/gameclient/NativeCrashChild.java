package cn.fendedex.gameclient;

import cn.fendedex.gameclient.err.NativeCrashLogger;

/**
 * Not a test: a process for CrashReportTest that points the crashlog library at a folder, as the
 * app does, and then dies of a segmentation fault.
 */
public class NativeCrashChild {
	public static void main(String[] args) throws Exception {
		NativeCrashLogger.setErrorDir(args[0]);
		new ProcessBuilder("kill", "-SEGV", String.valueOf(ProcessHandle.current().pid())).start().waitFor();
		Thread.sleep(10000);
	}
}
