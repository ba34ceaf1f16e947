package cn.fendedex.gameclient.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The background pool of the app. It has more than one thread, because startup tasks block on the
 * network while the splash waits.
 */
public class ExecutorUtil {
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public static void execute(Runnable task) {
		executor.execute(task);
	}
}
