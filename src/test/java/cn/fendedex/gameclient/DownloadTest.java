/*
 * Drives downloads the way a page, the detail popup and the download list would. It checks the
 * database state, the apk on disk against the bytes the server served, list rows, notifications
 * and the javascript URLs the home page receives. The database states used here are -1 with no
 * row, 0 right after a request, 1 while bytes arrive, 2 after a pause, 3 when complete and 4 after
 * the connection is cut. server.bytesPerSecond slows a transfer so it can be caught mid-way;
 * setting it back to 0 lets the rest arrive. ScriptedHost gives raw HTTP answers that
 * StandInServer does not.
 */
package cn.fendedex.gameclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;

import cn.fendedex.gameclient.image.ItemHolder;
import cn.fendedex.gameclient.util.AppUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StandInServer;
import stub.StandInServer.Game;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTest {
	/**
	 * Switches the top navigation to the download tab, lets the pager finish moving and returns
	 * the list once its adapter is set.
	 */
	ListView openDownloadList() {
		((RadioGroup) activity.findViewById(R.id.rgTopNav)).check(R.id.rbTopDownload);
		// A user sees the list before the next tap; a tap before the pager moves is not taken.
		PageTest.settle(activity.findViewById(R.id.viewPager));
		ListView list = activity.findViewById(R.id.lvDownload);
		Device.waitFor("the download list", 10000, () -> list.getAdapter() != null);
		return list;
	}

	/**
	 * The adapter mixes section-header strings with ItemHolder rows, so only ItemHolders are
	 * matched. Null means the package has no row, which later asserts use to confirm a removal.
	 */
	static ItemHolder row(ListView list, String pkg) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof ItemHolder
					&& ((ItemHolder) list.getAdapter().getItem(i)).downloadTask.pkgName.equals(pkg))
				return (ItemHolder) list.getAdapter().getItem(i);
		return null;
	}

	/**
	 * The path the app downloads to, named package.versionCode.apk in its apk folder.
	 */
	File apk(Game game) {
		return new File(AppUtil.getApkDir(app), game.pkg() + "." + game.versionCode() + ".apk");
	}

	@Test
	public void pageDownloadRunsToDone() throws Exception {
		Game game = StandInServer.game("com.fendedex.demo.racer");
		ListView list = openDownloadList();
		// Paused and attached again, twice, the list still hears of the downloads.
		for (int i = 0; i < 2; i++) {
			activity.getDownloadController().onPause();
			((RadioGroup) activity.findViewById(R.id.rgTopNav)).check(R.id.rbTopFendeDex);
			PageTest.settle(activity.findViewById(R.id.viewPager));
			openDownloadList();
		}
		WebView home = StartupTest.homeWebView(activity);
		// At this rate the download lasts long enough for the row and the notification to show
		// progress.
		server.bytesPerSecond = 30000;

		prompt(home, "FendeDexClient", "downloadApp", new JSONObject().put("jsonObj", gameJson(game)).put("callbackId", 7));
		// Waiting: the row is saved before the service has the task.
		assertEquals(0, app.getDbHelper().getState(game.pkg(), game.versionCode()));
		// A quick second tap starts nothing more.
		prompt(home, "FendeDexClient", "downloadApp", new JSONObject().put("jsonObj", gameJson(game)).put("callbackId", 8));
		Device.waitFor("the callback", 5000, () -> RecordingWebView.urls(home).contains("javascript:JSBridge.onCallback(7)"));
		// More than 30000 bytes on disk means at least a second of transfer at this rate has been
		// written.
		Device.waitFor("the download to run", 10000, () -> app.getDbHelper().getState(game.pkg(), game.versionCode()) == 1
				&& apk(game).length() > 30000);
		ItemHolder row = row(list, game.pkg());
		assertNotNull(row);
		// views stays null until the adapter binds the row to a view, so it is checked first.
		Device.waitFor("the row's progress", 5000, () -> row.views != null && row.views.status.getText().toString().endsWith("%")
				&& row.views.progressBar.getProgress() > 0);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Device.waitFor("the notification's progress", 5000, () -> {
			// The notification id is the package name's hashCode; its RemoteViews are inflated to
			// read the text a user sees.
			View shown = shadowOf(nm).getNotification(game.pkg().hashCode()).contentView.apply(app, null);
			return ((android.widget.TextView) shown.findViewById(R.id.content_view_text1)).getText().toString()
					.startsWith(game.name() + "下载中：");
		});

		// Lifting the limit lets the rest of the file arrive.
		server.bytesPerSecond = 0;
		Device.waitFor("the download to finish", 15000, () -> app.getDbHelper().getState(game.pkg(), game.versionCode()) == 3);
		// The finished file must equal, byte for byte, the server's
		// /files/package-versionCode.apk.
		assertArrayEquals(server.file("/files/" + game.pkg() + "-" + game.versionCode() + ".apk"),
				Files.readAllBytes(apk(game).toPath()));
		assertTrue(new File(AppUtil.getImageDir(app), game.pkg() + ".png").exists());
		Device.waitFor("the row to move to the done list", 5000, () -> "下载成功".equals(row.views.subtitle.getText().toString()));
		// With nothing still running, the adapter holds the empty running header at 0 and the done
		// header at 1, counting this one download.
		assertEquals("已下载(1)", list.getAdapter().getItem(1));
		assertTrue(RecordingWebView.urls(home).contains(stateChange(game.pkg(), game.versionCode(), 3)));
		// Exactly one database row for the package shows that the quick second tap added nothing.
		assertEquals(1, android.database.DatabaseUtils.queryNumEntries(app.getDbHelper().getHelper().getReadableDatabase(),
				"download_list_new", "pkg_name=?", new String[] { game.pkg() }));
	}

	byte[] served(Game game) {
		return server.file("/files/" + game.pkg() + "-" + game.versionCode() + ".apk");
	}

	@Test
	public void popupDownloadButtonStartsTheGame() throws Exception {
		Game game = StandInServer.game("com.fendedex.demo.quest");
		openDetail(game);
		android.widget.Button download = (android.widget.Button) popupButton(R.id.btnBrowserDetailPageDownload);
		// The popup offers a download before any task exists.
		assertEquals("立即下载", download.getText().toString());
		server.bytesPerSecond = 60000;
		download.performClick();
		// Both conditions are needed: the pause button appears with the task, and a nonzero
		// progress shows bytes are counted.
		Device.waitFor("pause in the popup", 10000, () -> popupButton(R.id.buBrowerDetailPagePause).getVisibility() == View.VISIBLE
				&& ((android.widget.ProgressBar) popupButton(R.id.pgBrowserDetailPageDownload)).getProgress() > 0);
		server.bytesPerSecond = 0;
		waitState(app, game, 3);
		// The same button changes its label once the download is complete.
		Device.waitFor("install in the popup", 5000, () -> "安装".equals(download.getText().toString()));
		assertArrayEquals(served(game), Files.readAllBytes(apk(game).toPath()));
	}

	@Test
	public void mobileDataAsksFirstAndOfflineStartsNothing() throws Exception {
		Game game = StandInServer.game("com.fendedex.demo.blocks");
		WebView home = StartupTest.homeWebView(activity);
		JSONObject args = new JSONObject().put("jsonObj", gameJson(game)).put("callbackId", 3);
		Device.setNetwork(android.net.ConnectivityManager.TYPE_MOBILE);
		// Connectivity changes arrive by broadcast, so the app's net type is waited for before the
		// bridge call.
		Device.waitFor("the mobile network", 5000, () -> app.getNetType() == cn.fendedex.gameclient.net.NetType.NET_3G);

		prompt(home, "FendeDexClient", "downloadApp", args);
		// On mobile data the bridge call opens a message box instead of starting the download.
		assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
		popupButton(R.id.messageBoxBtn2).performClick();
		// A condition that is already true runs the looper and the system for one 50 ms pass,
		// enough for the cancel to be handled.
		Device.waitFor("the cancel", 2000, () -> true);
		// Declining left no database row.
		assertEquals(-1, app.getDbHelper().getState(game.pkg(), game.versionCode()));

		prompt(home, "FendeDexClient", "downloadApp", args);
		// The same request, accepted this time with the first button, downloads to the end.
		popupButton(R.id.messageBoxBtn1).performClick();
		Device.waitFor("the callback", 5000, () -> RecordingWebView.urls(home).contains("javascript:JSBridge.onCallback(3)"));
		waitState(app, game, 3);

		Game other = StandInServer.game("com.fendedex.demo.racer");
		Device.setNetwork(-1);
		Device.waitFor("no network", 5000, () -> app.getNetType() == cn.fendedex.gameclient.net.NetType.UNAVAILABLE);
		prompt(home, "FendeDexClient", "downloadApp", new JSONObject().put("jsonObj", gameJson(other)).put("callbackId", 4));
		// Offline, the call shows a toast and saves nothing, without any message box.
		assertEquals("请确认开启网络连接后重试.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(-1, app.getDbHelper().getState(other.pkg(), other.versionCode()));
	}

	@Test
	public void pauseAndResumeFromTheListThePopupAndThePage() throws Exception {
		Game game = StandInServer.game("com.fendedex.demo.racer");
		ListView list = openDownloadList();
		WebView home = StartupTest.homeWebView(activity);
		// The bridge takes versionCode as a string here.
		JSONObject key = new JSONObject().put("pkgName", game.pkg()).put("versionCode", String.valueOf(game.versionCode()));
		server.bytesPerSecond = 40000;
		prompt(home, "FendeDexClient", "downloadApp", new JSONObject().put("jsonObj", gameJson(game)).put("callbackId", 1));
		Device.waitFor("some bytes", 10000, () -> apk(game).length() > 20000);
		ItemHolder row = row(list, game.pkg());

		// The list row's button pauses, then resumes.
		Device.waitFor("the row's pause button", 5000, () -> row.views != null && Integer.valueOf(1).equals(row.views.title.getTag()));
		row.views.actionButton.performClick();
		waitState(app, game, 2);
		Device.waitFor("the paused row", 5000, () -> "已暂停".equals(row.views.subtitle.getText().toString()));
		// An unchanged file size after half a second shows the transfer really stopped, not only
		// the displayed state.
		long paused = apk(game).length();
		Thread.sleep(500);
		assertEquals(paused, apk(game).length());
		row.views.actionButton.performClick();
		waitState(app, game, 1);

		// The page pauses and resumes through the bridge.
		prompt(home, "FendeDexClient", "stopDownloadTask", key);
		waitState(app, game, 2);
		// A copy of key carries the callbackId, so key stays unchanged for later calls.
		prompt(home, "FendeDexClient", "resumeDownloadTask", new JSONObject(key.toString()).put("callbackId", 2));
		waitState(app, game, 1);

		// The popup's buttons pause and continue.
		openDetail(game);
		Device.waitFor("the popup's pause", 5000, () -> popupButton(R.id.buBrowerDetailPagePause).getVisibility() == View.VISIBLE);
		popupButton(R.id.buBrowerDetailPagePause).performClick();
		waitState(app, game, 2);
		Device.waitFor("the popup's continue", 5000, () -> popupButton(R.id.buBrowerDetailPageContinue).getVisibility() == View.VISIBLE);
		popupButton(R.id.buBrowerDetailPageContinue).performClick();
		waitState(app, game, 1);

		// Cut off mid-way, the download fails; a resume asks for the rest with Range.
		Device.waitFor("more bytes", 10000, () -> apk(game).length() > 60000);
		// Stopping the server mid-transfer drops the connection, and the task ends in state 4.
		server.stop();
		waitState(app, game, 4);
		long onDisk = apk(game).length();
		// The stopped server cannot start again, so a new one replaces it and the test field is
		// pointed at it.
		Device.restartServer();
		server = Device.server();
		prompt(home, "FendeDexClient", "resumeDownloadTask", new JSONObject(key.toString()).put("callbackId", 3));
		waitState(app, game, 3);
		// The server logs the Range header, so this request line shows the resume asked only for
		// bytes from the size already on disk.
		assertTrue(server.requests.contains("GET /files/" + game.pkg() + "-" + game.versionCode() + ".apk Range: bytes=" + onDisk + "-"));
		assertArrayEquals(served(game), Files.readAllBytes(apk(game).toPath()));
	}

	@Test
	public void cancelFromThePopupAndDeleteFromTheList() throws Exception {
		Game quest = StandInServer.game("com.fendedex.demo.quest");
		Game blocks = StandInServer.game("com.fendedex.demo.blocks");
		ListView list = openDownloadList();
		WebView home = StartupTest.homeWebView(activity);
		server.bytesPerSecond = 30000;
		prompt(home, "FendeDexClient", "downloadApp", new JSONObject().put("jsonObj", gameJson(quest)).put("callbackId", 1));
		prompt(home, "FendeDexClient", "downloadApp", new JSONObject().put("jsonObj", gameJson(blocks)).put("callbackId", 2));
		// Both tasks must be running at once, so that the cancel and the delete act on live
		// downloads.
		Device.waitFor("both running", 10000, () -> apk(quest).length() > 10000 && apk(blocks).length() > 10000);

		// The user ticks quest, below the newer blocks, then cancels blocks from its popup: the tick stays on quest.
		Device.waitFor("the rows", 5000, () -> row(list, quest.pkg()).views != null);
		// Newer rows come first: 0 is the running header, 1 is blocks and 2 is quest.
		int position = 2;
		assertEquals(row(list, quest.pkg()), list.getAdapter().getItem(position));
		// getChildAt counts only visible children, so the adapter position is shifted by the first
		// visible position.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		// A long press enters selection mode, and the delete bar appears.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llDeleteWrapper).getVisibility());

		openDetail(blocks);
		Device.waitFor("the popup's cancel", 5000, () -> popupButton(R.id.buBrowerDetailPageCancel).getVisibility() == View.VISIBLE);
		// Cancelling from the popup removes the task's row, database entry and apk.
		popupButton(R.id.buBrowerDetailPageCancel).performClick();
		Device.waitFor("the cancelled row to go", 5000, () -> app.getDbHelper().getState(blocks.pkg(), blocks.versionCode()) == -1
				&& row(list, blocks.pkg()) == null);
		assertTrue(!apk(blocks).exists());

		// Delete removes only ticked rows; quest disappearing with its apk and icon shows the tick
		// stayed on it after blocks' row went.
		activity.findViewById(R.id.btnDelete).performClick();
		Device.waitFor("the deleted row to go", 5000, () -> app.getDbHelper().getState(quest.pkg(), quest.versionCode()) == -1);
		assertEquals(null, row(list, quest.pkg()));
		assertTrue(!apk(quest).exists());
		assertTrue(!new File(AppUtil.getImageDir(app), quest.pkg() + ".png").exists());
	}

	/** Downloads one game to the end and pauses another mid-way, from the home page. */
	WebView oneDoneOnePaused(Game done, Game paused) throws Exception {
		// The first game downloads at whatever rate is set when it is called. The throttle is
		// raised before the second, so it can be caught running and then paused.
		WebView home = StartupTest.homeWebView(activity);
		prompt(home, "FendeDexClient", "downloadApp", new JSONObject().put("jsonObj", gameJson(done)).put("callbackId", 1));
		waitState(app, done, 3);
		server.bytesPerSecond = 30000;
		prompt(home, "FendeDexClient", "downloadApp", new JSONObject().put("jsonObj", gameJson(paused)).put("callbackId", 2));
		waitState(app, paused, 1);
		prompt(home, "FendeDexClient", "stopDownloadTask", new JSONObject().put("pkgName", paused.pkg())
				.put("versionCode", String.valueOf(paused.versionCode())));
		waitState(app, paused, 2);
		return home;
	}

	@Test
	public void aFinishedRowMovesWithItsCheckMark() throws Exception {
		Game done = StandInServer.game("com.fendedex.demo.blocks");
		Game paused = StandInServer.game("com.fendedex.demo.quest");
		Game finishing = StandInServer.game("com.fendedex.demo.racer");
		ListView list = openDownloadList();
		WebView home = oneDoneOnePaused(done, paused);
		prompt(home, "FendeDexClient", "downloadApp", new JSONObject().put("jsonObj", gameJson(finishing)).put("callbackId", 3));
		waitState(app, finishing, 1);

		// The user ticks the running row; it finishes and moves to the done list with its tick.
		Device.waitFor("the running row", 5000, () -> row(list, finishing.pkg()).views != null);
		android.widget.CheckBox tick = row(list, finishing.pkg()).views.checkBox;
		// performClick does not press the view, so the press is set around it as a touch would.
		tick.setPressed(true);
		tick.performClick();
		tick.setPressed(false);
		server.bytesPerSecond = 0;
		waitState(app, finishing, 3);
		// Once finishing is done the list reads: running header, paused quest, done header,
		// finishing (the newest done) and blocks; so it lands at 3.
		Device.waitFor("the row to move", 5000, () -> list.getAdapter().getItem(3) == row(list, finishing.pkg()));
		activity.findViewById(R.id.btnDelete).performClick();
		Device.waitFor("the ticked row to go", 5000, () -> app.getDbHelper().getState(finishing.pkg(), finishing.versionCode()) == -1);
		// The delete left the unticked done and paused downloads as they were.
		assertEquals(3, app.getDbHelper().getState(done.pkg(), done.versionCode()));
		assertEquals(2, app.getDbHelper().getState(paused.pkg(), paused.versionCode()));
	}

	@Test
	public void aFinishedDownloadIsInstalledAndFollowsThePackage() throws Exception {
		Game game = StandInServer.game("com.fendedex.demo.blocks");
		ListView list = openDownloadList();
		WebView home = StartupTest.homeWebView(activity);
		prompt(home, "FendeDexClient", "downloadApp", new JSONObject().put("jsonObj", gameJson(game)).put("callbackId", 1));
		waitState(app, game, 3);
		// After the download completes, the app starts the package installer for the file.
		Device.waitFor("the installer", 10000, () -> {
			android.content.Intent next = shadowOf(app).peekNextStartedActivity();
			return next != null && android.content.Intent.ACTION_VIEW.equals(next.getAction());
		});
		android.content.Intent installer = shadowOf(app).getNextStartedActivity();
		// The installer gets a file URI to the apk and the Android package MIME type.
		assertEquals("file://" + apk(game).getPath(), installer.getDataString());
		assertEquals("application/vnd.android.package-archive", installer.getType());

		// The package is installed through the shadow package manager and announced with the
		// broadcast the system would send.
		install(game.pkg(), game.versionCode(), game.name());
		app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_PACKAGE_ADDED,
				android.net.Uri.parse("package:" + game.pkg())));
		ItemHolder row = row(list, game.pkg());
		Device.waitFor("the launch state", 5000, () -> "已安装".equals(row.views.subtitle.getText().toString()));
		// After the install the row's title tag becomes 4, and the page hears state 1 for the
		// package.
		assertEquals(4, row.views.title.getTag());
		assertTrue(RecordingWebView.urls(home).contains(stateChange(game.pkg(), game.versionCode(), 1)));

		// After removal the row returns to tag 3 and the page receives state 5.
		shadowOf(app.getPackageManager()).deletePackage(game.pkg());
		app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_PACKAGE_REMOVED,
				android.net.Uri.parse("package:" + game.pkg())));
		Device.waitFor("the install state", 5000, () -> "下载成功".equals(row.views.subtitle.getText().toString()));
		assertEquals(3, row.views.title.getTag());
		assertTrue(RecordingWebView.urls(home).contains(stateChange(game.pkg(), game.versionCode(), 5)));
	}

	/**
	 * A download host for the forms of answer that the stand-in server does not give: the answer to
	 * a request's head is a list of parts, written with a pause after each, and then the connection
	 * closes.
	 */
	static final class ScriptedHost {
		/**
		 * A socket on a free loopback port; each connection gets its own thread, so several
		 * downloads are served at once.
		 */
		final java.net.ServerSocket socket;
		final java.util.function.Function<String, byte[][]> answer;

		ScriptedHost(java.util.function.Function<String, byte[][]> answer) throws java.io.IOException {
			this.answer = answer;
			socket = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
			// The accept loop ends when closing the socket makes accept() throw.
			Thread accept = new Thread(() -> {
				while (true)
					try {
						java.net.Socket connection = socket.accept();
						new Thread(() -> serve(connection)).start();
					} catch (java.io.IOException e) {
						return;
					}
			});
			// Daemon, so a host left open cannot keep the test JVM alive.
			accept.setDaemon(true);
			accept.start();
		}

		String url(String path) {
			return "http://127.0.0.1:" + socket.getLocalPort() + path;
		}

		private void serve(java.net.Socket connection) {
			try (java.net.Socket c = connection) {
				StringBuilder head = new StringBuilder();
				// The head is read byte by byte up to the blank line, so none of what follows is
				// consumed. The cast to char reads each byte as ISO-8859-1.
				while (head.indexOf("\r\n\r\n") < 0) {
					int b = c.getInputStream().read();
					if (b < 0)
						return;
					head.append((char) b);
				}
				// Each part is flushed and followed by a 300 ms pause so the client sees it in a
				// separate read. The connection then closes, which ends a body that has no length.
				for (byte[] part : answer.apply(head.toString())) {
					c.getOutputStream().write(part);
					c.getOutputStream().flush();
					Thread.sleep(300);
				}
			} catch (Exception e) {
				// the client went away
			}
		}
	}

	/**
	 * ISO-8859-1 maps each char to one byte, so header text and lengths line up with the bytes
	 * sent.
	 */
	static byte[] bytes(String text) {
		return text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	static byte[] concat(byte[]... parts) {
		java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
		for (byte[] part : parts)
			all.writeBytes(part);
		return all.toByteArray();
	}

	/** A game of the store whose apk the given URL serves. */
	JSONObject gameAt(String pkg, String url) throws Exception {
		return new JSONObject().put("gameId", 1).put("packageName", pkg).put("gameName", pkg).put("versionName", "1.0")
				.put("versionCode", 1).put("downUrl", url).put("logoImagePath", server.base() + "/img/" + pkg + ".png")
				.put("fileSize", 20000).put("gameType", 1).put("category", "休闲益智");
	}

	File apk(String pkg) {
		return new File(AppUtil.getApkDir(app), pkg + ".1.apk");
	}

	@Test
	public void downloadsArriveWholeInEachFormAHostAnswersIn() throws Exception {
		// A fixed seed makes the body the same on every run.
		byte[] body = new byte[20000];
		new java.util.Random(7).nextBytes(body);
		java.io.ByteArrayOutputStream chunks = new java.io.ByteArrayOutputStream();
		// Four chunks of 5000 bytes, each headed by the hex size 1388 and followed by CRLF.
		for (int i = 0; i < body.length; i += 5000)
			chunks.writeBytes(concat(bytes(Integer.toHexString(5000) + "\r\n"), java.util.Arrays.copyOfRange(body, i, i + 5000), bytes("\r\n")));
		// The zero-length chunk ends the chunked body.
		chunks.writeBytes(bytes("0\r\n\r\n"));
		String length = "Content-Length: " + body.length + "\r\n";
		ScriptedHost host = new ScriptedHost(head -> {
			// The path sits between the first space and " HTTP/" of the request line, as in "GET
			// /split HTTP/1.1".
			String path = head.substring(head.indexOf(' ') + 1, head.indexOf(" HTTP/"));
			switch (path) {
			case "/split": // the headers come in two reads
				// The break falls inside the header name, so the client has to join the two reads
				// before parsing.
				return new byte[][] { bytes("HTTP/1.1 200 OK\r\nContent-Le"), concat(bytes("ngth: " + body.length + "\r\n\r\n"), body) };
			case "/cookie": // a header longer than 2048 characters
				return new byte[][] { concat(bytes("HTTP/1.1 200 OK\r\nSet-Cookie: s=" + "x".repeat(3000) + "\r\n" + length + "\r\n"), body) };
			case "/chunked": // the first chunk comes with the headers
				return new byte[][] { concat(bytes("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"), chunks.toByteArray()) };
			case "/closed": // no length: the body ends where the connection closes
				return new byte[][] { concat(bytes("HTTP/1.1 200 OK\r\n\r\n"), body) };
			case "/moved": // a redirect to a path on the same host
				return new byte[][] { bytes("HTTP/1.1 302 Found\r\nLocation: /split\r\nContent-Length: 0\r\n\r\n") };
			default: // the first try breaks off; the resume gets the whole file, as the host takes no Range
				// The first answer promises 20000 bytes but sends 8000 and closes, so the task
				// fails. The whole-body assertion below holds only if the resume replaces those
				// bytes rather than appending to them.
				return head.contains("Range:") ? new byte[][] { concat(bytes("HTTP/1.1 200 OK\r\n" + length + "\r\n"), body) }
						: new byte[][] { concat(bytes("HTTP/1.1 200 OK\r\n" + length + "\r\n"), java.util.Arrays.copyOf(body, 8000)) };
			}
		});
		WebView home = StartupTest.homeWebView(activity);
		String[] paths = { "/split", "/cookie", "/chunked", "/closed", "/moved" };
		// Package names come from the path with slashes turned into dots, so "/split" downloads
		// p.split. All five start before any is awaited.
		for (String path : paths)
			prompt(home, "FendeDexClient", "downloadApp", new JSONObject().put("jsonObj", gameAt("p" + path.replace('/', '.'), host.url(path))));
		for (String path : paths) {
			Device.waitFor(path + " to arrive", 20000, () -> app.getDbHelper().getState("p" + path.replace('/', '.'), 1) == 3);
			assertArrayEquals(path, body, Files.readAllBytes(apk("p" + path.replace('/', '.')).toPath()));
		}

		prompt(home, "FendeDexClient", "downloadApp", new JSONObject().put("jsonObj", gameAt("p.resumed", host.url("/resumed"))));
		Device.waitFor("the broken download", 20000, () -> app.getDbHelper().getState("p.resumed", 1) == 4);
		assertTrue(apk("p.resumed").length() > 0);
		prompt(home, "FendeDexClient", "resumeDownloadTask", new JSONObject().put("pkgName", "p.resumed").put("versionCode", "1").put("callbackId", 1));
		Device.waitFor("the resumed download", 20000, () -> app.getDbHelper().getState("p.resumed", 1) == 3);
		assertArrayEquals(body, Files.readAllBytes(apk("p.resumed").toPath()));
		// Closing the socket ends the accept thread.
		host.socket.close();
	}

	@Test
	public void anInstalledPackageWithAnotherSignatureIsOfferedForRemoval() {
		// The callback is given two different signatures for the installed and downloaded package.
		// Its message box's first button should start the system uninstall for that package.
		PackageScanTask scan = new PackageScanTask(activity, null, "/sdcard/x.apk", "com.fendedex.demo.blocks");
		new PackageScanCallback(scan, "sig-installed", "sig-download", "com.fendedex.demo.blocks", "/sdcard/x.apk").run();
		popupButton(R.id.messageBoxBtn1).performClick();
		android.content.Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.fendedex.demo.blocks", uninstall.getDataString());
	}

	@Test
	public void theListComesBackFromTheDatabaseWithItsIcons() throws Exception {
		Game done = StandInServer.game("com.fendedex.demo.blocks");
		Game paused = StandInServer.game("com.fendedex.demo.quest");
		openDownloadList();
		oneDoneOnePaused(done, paused);
		// Older finished downloads fill more than a screen.
		for (int i = 0; i < 30; i++)
			app.getDbHelper().getHelper().getWritableDatabase().execSQL("INSERT INTO download_list_new (game_id, pkg_name, app_name,"
					+ " version_code, app_dest_path, app_icon_dest_path, file_length, state, timestamp) VALUES (?, ?, ?, 1, ?, ?, 1000, 3, '2020-01-01')",
					new Object[] { i, "old.game" + i, "旧游戏" + i, "/none", new File(AppUtil.getImageDir(app), done.pkg() + ".png").getPath() });

		// A new activity reads the list back from the database rather than from the running one.
		activity = Device.launch().get();
		ListView list = openDownloadList();
		// The running section counts only the paused quest; the done section counts blocks plus
		// the thirty inserted rows.
		assertEquals("正在下载(1)", list.getAdapter().getItem(0));
		assertEquals("已下载(31)", list.getAdapter().getItem(2));
		Device.waitFor("the rows", 5000, () -> row(list, done.pkg()).views != null && row(list, paused.pkg()).views != null);
		assertEquals("已暂停", row(list, paused.pkg()).views.subtitle.getText().toString());
		assertEquals("下载成功", row(list, done.pkg()).views.subtitle.getText().toString());
		// The icon's tag is set once its image is loaded.
		assertNotNull(row(list, done.pkg()).views.icon.getTag());

		// A fling from mid-list defers the icons of the rows it passes until it stops.
		list.setSelection(5);
		Device.waitFor("mid-list", 2000, () -> list.getFirstVisiblePosition() == 5);
		list.smoothScrollToPosition(list.getAdapter().getCount() - 1);
		Device.waitFor("the end of the list", 10000, () -> {
			// Extra looper time inside the check moves the smooth scroll forward frame by frame.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return list.getLastVisiblePosition() == list.getAdapter().getCount() - 1;
		});
		// Only ItemHolder rows are checked; the header strings carry no icon.
		Device.waitFor("icons on the rows that show", 5000, () -> {
			for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++)
				if (list.getAdapter().getItem(i) instanceof ItemHolder && ((ItemHolder) list.getAdapter().getItem(i)).views.icon.getTag() == null)
					return false;
			return true;
		});
	}
}
