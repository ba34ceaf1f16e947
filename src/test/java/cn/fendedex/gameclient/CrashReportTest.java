/*
 * Checks crash reporting on a launched app. An uncaught exception on a worker thread is written to
 * the crash folder. The next AppStartupTask run uploads that report, a native report and an
 * unexpected-exit note to the server's clientLogs, and then empties both folders. After a
 * confirmed exit, a new start sends nothing. A second test runs NativeCrashChild in its own JVM
 * and expects it to die and leave one native report.
 */
package cn.fendedex.gameclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import cn.fendedex.gameclient.err.CrashHandler;
import cn.fendedex.gameclient.util.AppUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends AppTest {
	@Test
	public void crashesAreWrittenAndSentOnTheNextStart() throws Exception {
		// An exception thrown before CrashHandler is the default handler would leave no report, so
		// the test waits until startup has installed it.
		Device.waitFor("the crash handler", 5000, () -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crashed in a worker");
		});
		crashing.start();
		// The uncaught-exception handler runs on the dying thread, so join() returns only after
		// the report has been written.
		crashing.join();
		File crashDir = AppUtil.getCrashDir(app);
		File[] written = crashDir.listFiles();
		assertEquals(1, written.length);
		assertTrue(written[0].getName().endsWith(".stacktrace"));
		assertTrue(new String(Files.readAllBytes(written[0].toPath()), "UTF-8").contains("crashed in a worker"));
		// A second Java report beside the fresh one; the assertions below expect it to be deleted
		// but never uploaded.
		Files.write(new File(crashDir, "1000.stacktrace").toPath(), "an older crash".getBytes("UTF-8"));
		// A native report in the JNI folder; it is expected to reach the server as its text plus a
		// newline.
		Files.write(new File(AppUtil.getJniCrashDir(app), "2000.stacktrace").toPath(), "signal 11".getBytes("UTF-8"));

		// Logs are counted first so that the waits below see only what this start sends.
		int sent = server.clientLogs.size();
		new AppStartupTask(app).run();
		// Three new logs: the worker's crash, the native report and the unexpected-exit note.
		Device.waitFor("the reports", 10000, () -> server.clientLogs.size() == sent + 3);
		assertTrue(server.clientLogs.stream().anyMatch(log -> log.contains("crashed in a worker")));
		assertTrue(server.clientLogs.contains("signal 11\n"));
		// The run before was not ended with 退出.
		assertTrue(server.clientLogs.stream().skip(sent).anyMatch("Exited unexpectedly!"::equals));
		assertTrue(server.clientLogs.stream().noneMatch(log -> log.contains("an older crash")));
		Device.waitFor("the folders to empty", 5000,
				() -> crashDir.list().length == 0 && AppUtil.getJniCrashDir(app).list().length == 0);

		// A start after 退出 reports nothing; the uploads leave the app's connections free for its other calls.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back opens a message box, and its first button confirms the exit, so the next start has
		// no unexpected exit to report.
		popupButton(R.id.messageBoxBtn1).performClick();
		// Only requests made after this point are searched for the upgrade call.
		int asked = server.requests.size();
		new AppStartupTask(app).run();
		// The post-startup task runs on its own thread, as the app runs it; its UpgradeTemplates
		// request shows a connection was free while uploads could still be running.
		new Thread(new AppPostStartupTask(app)).start();
		Device.waitFor("the next call", 10000, () -> server.requests.stream().skip(asked)
				.anyMatch(r -> r.startsWith("GET /UpgradeTemplates?")));
		// The count is unchanged: no note and no report came from this start.
		assertEquals(sent + 3, server.clientLogs.size());
	}

	@Test
	public void aFatalSignalLeavesANativeReport() throws Exception {
		// The child writes its report into this temporary folder, which is passed as its only
		// argument.
		File dir = Files.createTempDirectory("jnicrash").toFile();
		// A fatal signal ends the whole process, so it runs in a separate JVM with the built
		// classes and the native library path. ErrorFile sends the JVM's own crash log into the
		// same folder.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath(),
				"-Djava.library.path=" + new File("target/native").getAbsolutePath(),
				"-XX:ErrorFile=" + new File(dir, "hs_err.log").getPath(),
				NativeCrashChild.class.getName(), dir.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.txt")).start();
		// A process killed by a signal exits with a nonzero status.
		assertNotEquals(0, child.waitFor());
		File[] reports = dir.listFiles((d, name) -> name.endsWith(".stacktrace"));
		assertEquals(1, reports.length);
		// Only the native handler's header and signal line are checked, not the signal number.
		assertTrue(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8").startsWith("==== Native Crash ====\nsignal "));
	}
}
