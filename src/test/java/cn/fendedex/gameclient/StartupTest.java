/*
 * Checks what a cold start does: the splash, the three pager screens, unpacking the HTML template
 * into the app's files, the databases, device registration and fetching a newer template from the
 * server. Tests that need a fresh start call Device.boot(), build HomeActivity with Robolectric
 * and then wait with Device.waitFor until the background work shows up in files, preferences or
 * the server's request log. The server is started once for the class, and homeWebView is also used
 * by SettingsMenuTest.
 */
package cn.fendedex.gameclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;

import cn.fendedex.gameclient.activityauxiliary.FendeDexPagerLayout;
import cn.fendedex.gameclient.err.CrashHandler;
import cn.fendedex.gameclient.net.NetService;
import cn.fendedex.gameclient.service.DownloadService;
import cn.fendedex.gameclient.util.AppUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

import org.apache.http.client.methods.HttpGet;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	/**
	 * Runs once before all tests so the requests made during each start have a server to reach.
	 */
	@BeforeClass
	public static void startServer() {
		Device.server();
	}

	/**
	 * The home screen is the pager's child 1 and its WebView is the first child of webviewWrapper,
	 * so any caller breaks if that layout changes.
	 */
	static WebView homeWebView(HomeActivity activity) {
		ViewGroup pager = activity.findViewById(R.id.viewPager);
		return (WebView) ((ViewGroup) pager.getChildAt(1).findViewById(R.id.webviewWrapper)).getChildAt(0);
	}

	/** In the app's own files, out of other apps' reach. */
	static String pageDir() {
		return RuntimeEnvironment.getApplication().getFilesDir() + "/html";
	}

	static FendeDexClientApplication app() {
		return (FendeDexClientApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void launchShowsSplashThenUnpackedHomePage() throws Exception {
		Device.boot();
		long start = System.currentTimeMillis();
		// setup() runs create, start, resume and visible, so the service start and the visible
		// splash can be checked straight away.
		ActivityController<HomeActivity> launch = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity activity = launch.get();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
		FendeDexPagerLayout pager = activity.findViewById(R.id.viewPager);
		// The pager holds the search, home and download screens in that order and opens on index
		// 1.
		assertEquals(3, pager.getChildCount());
		assertNotNull(pager.getChildAt(0).findViewById(R.id.searchwebview));
		assertNotNull(pager.getChildAt(1).findViewById(R.id.rgBottomNavLocal));
		assertNotNull(pager.getChildAt(2).findViewById(R.id.lvDownload));
		assertEquals(1, pager.getCurrentScreen());
		assertTrue(((RadioButton) activity.findViewById(R.id.rbTopFendeDex)).isChecked());

		Device.waitFor("the splash to end", 10000,
				() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE);
		// The splash must stay at least three seconds even if unpacking finishes sooner.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		Device.waitFor("index.html in the home tab", 10000,
				() -> ("file://" + pageDir() + "/index.html").equals(shadowOf(homeWebView(activity)).getLastLoadedUrl()));
		assertTrue(new File(pageDir(), "game_detail.html").exists());
		assertTrue(app().getDatabasePath("pkgs.db").exists());
		// A lookup by package name shows pkgs.db holds rows, not only that the file exists.
		assertEquals("休闲益智", app().getPkgsDb(false).getPackageInfo("com.fendedex.demo.blocks").category);
		// The crash handler is installed off the test thread, hence the wait rather than a direct
		// check.
		Device.waitFor("the crash handler", 5000, () -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

		// A relaunch loads the unpacked pages at once.
		launch.pause().stop().destroy();
		// No wait here: the second start must load index.html during setup() because the pages are
		// already on disk.
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals("file://" + pageDir() + "/index.html", shadowOf(homeWebView(again)).getLastLoadedUrl());
	}

	/** A newer template whose zip breaks off inside index.html. */
	static byte[] damagedTemplate() throws Exception {
		// The version entry reads 99 so the template counts as newer; 20000 bytes from Random
		// seeded with 1 barely compress and are the same on every run, so cutting the zip to 10000
		// bytes always ends it inside index.html with no central directory.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
			zip.putNextEntry(new java.util.zip.ZipEntry("version"));
			zip.write("99\n".getBytes("UTF-8"));
			zip.putNextEntry(new java.util.zip.ZipEntry("index.html"));
			byte[] page = new byte[20000];
			new java.util.Random(1).nextBytes(page);
			zip.write(page);
		}
		return java.util.Arrays.copyOf(bytes.toByteArray(), 10000);
	}

	@Test
	public void aDamagedNewerTemplateLeavesWorkingPages() throws Exception {
		Device.boot();
		FendeDexClientApplication app = app();
		// The downloaded template is kept in this hidden file until a later start unpacks it.
		File latest = new File(app.getFilesDir(), ".latest_template.zip");
		ActivityController<HomeActivity> launch = Robolectric.buildActivity(HomeActivity.class).setup();
		// Waiting for both the file and pref_cur_version_code of 1 lets the first unpacking finish
		// before the file is overwritten, so only the next start sees the damaged zip.
		Device.waitFor("the newer template and the first unpacking", 10000, () -> latest.exists() && app
				.getSharedPreferences("FendeDexClient", Context.MODE_PRIVATE).getInt("pref_cur_version_code", 0) == 1);
		Files.write(latest.toPath(), damagedTemplate());
		launch.pause().stop().destroy();

		// The next start keeps the pages it has.
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// That start must still load the old pages instead of leaving the home tab empty after a
		// failed unpack.
		Device.waitFor("index.html", 5000,
				() -> ("file://" + pageDir() + "/index.html").equals(shadowOf(homeWebView(again)).getLastLoadedUrl()));
		assertTrue(new File(pageDir(), "game_detail.html").exists());

		// A start without pages unpacks the bundled template instead.
		assertTrue(new File(pageDir(), "index.html").delete());
		// With index.html gone the pages are incomplete, so this start unpacks the bundled
		// template, whose version file must equal src/main/pages/version byte for byte rather than
		// the damaged 99.
		HomeActivity third = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Device.waitFor("index.html", 10000,
				() -> ("file://" + pageDir() + "/index.html").equals(shadowOf(homeWebView(third)).getLastLoadedUrl()));
		assertArrayEquals(Files.readAllBytes(new File("src/main/pages/version").toPath()),
				Files.readAllBytes(new File(pageDir(), "version").toPath()));
		assertTrue(new File(pageDir(), "index.html").exists());
	}

	@Test
	public void startupMarksMissingFilesAndCleansOldImages() throws Exception {
		Device.boot();
		FendeDexClientApplication app = app();
		// The row is in state 3 but its apk path names a file that was never written.
		app.getDbHelper().getHelper().getWritableDatabase().execSQL(
				"INSERT INTO download_list_new (game_id, pkg_name, version_code, app_dest_path, state) VALUES (1001, 'com.fendedex.demo.blocks', 3, ?, 3)",
				new Object[] { new File(AppUtil.getApkDir(app), "gone.apk").getPath() });
		File old = new File(AppUtil.getImageDir(app), "old.png");
		File fresh = new File(AppUtil.getImageDir(app), "fresh.png");
		Files.write(old.toPath(), new byte[] { 1 });
		Files.write(fresh.toPath(), new byte[] { 1 });
		// The old image's access time is set four days back while fresh.png keeps the current
		// time, so the cleanup must choose by age rather than empty the folder.
		Files.setAttribute(old.toPath(), "lastAccessTime",
				FileTime.fromMillis(System.currentTimeMillis() - 4L * 24 * 3600 * 1000));

		// Runs the task on the test thread so its effects can be asserted on the next line.
		new AppStartupTask(app).run();

		// Finding the file missing moves the row from state 3 to 2.
		assertEquals(2, app.getDbHelper().getState("com.fendedex.demo.blocks", 3));
		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}

	@Test
	public void anOlderDatabaseIsUpgradedInPlace() throws Exception {
		Device.boot();
		FendeDexClientApplication app = app();
		// The start's own task marks the row below as missing its file if it runs after the insert.
		Device.waitFor("the startup task", 10000, () -> app.prefs.getBoolean("pref_exits_unexpectedly_mark", false));
		// Rebuilds the version 1 layout: an extra download_list table, a row in download_list_new,
		// and the schema version set back to 1 so the next helper opening it upgrades.
		android.database.sqlite.SQLiteDatabase db = app.getDbHelper().getHelper().getWritableDatabase();
		db.execSQL("CREATE TABLE download_list (pkg_name text)");
		db.execSQL("INSERT INTO download_list_new (game_id, pkg_name, version_code, state) VALUES (1001, 'com.fendedex.demo.blocks', 3, 3)");
		db.setVersion(1);

		// The schema of version 1 already holds the bookmarks table and its index.
		new cn.fendedex.gameclient.database.DatabaseHelper(app).getWritableDatabase();
		// The upgrade must leave the existing row in state 3 and set
		// pref_need_upgrade_download_list_table.
		assertEquals(3, app.getDbHelper().getState("com.fendedex.demo.blocks", 3));
		assertTrue(app.getSharedPreferences("FendeDexClient", Context.MODE_PRIVATE)
				.getBoolean("pref_need_upgrade_download_list_table", false));
	}

	@Test
	public void serverErrorsLeaveTheConnectionsFree() throws Exception {
		Device.boot();
		StandInServer server = Device.server();
		// Ignores every event, since only downloadFile's return value is checked.
		cn.fendedex.gameclient.net.DownloadCallback ignored = new cn.fendedex.gameclient.net.DownloadCallback() {
			public void onComplete() {
			}

			public void onProgress(long downloadedBytes, long totalBytes) {
			}

			public void onError(Exception e) {
			}
		};
		// The requests run on one worker thread, and the 20-second bound on get turns a hang into
		// a failed test; an assertion failing inside the task comes back through get as an
		// ExecutionException.
		java.util.concurrent.ExecutorService caller = java.util.concurrent.Executors.newSingleThreadExecutor();
		java.util.concurrent.Future<org.json.JSONObject> answer = caller.submit(() -> {
			// Three rounds of a 400 and a 404 come before the valid request, so getUpgrade only
			// answers in time if the failed calls gave their connections back.
			for (int i = 0; i < 3; i++) {
				// 400: the common parameters are missing; 404: no such file.
				assertEquals(null, NetService.requestJson(server.base() + "/Upgrade", new HttpGet()));
				assertFalse(NetService.downloadFile(server.base() + "/files/none.apk", new java.io.ByteArrayOutputStream(), ignored));
			}
			return NetService.getUpgrade("1.0", "u", "c", "35", 1, new HttpGet());
		});
		assertTrue(answer.get(20, java.util.concurrent.TimeUnit.SECONDS).has("appUrl"));
		caller.shutdown();
	}

	@Test
	public void deviceRegistersOncePerInstallUntilAccepted() throws Exception {
		StandInServer server = Device.server();
		FendeDexClientApplication app = app();
		// Waits for the process's own start to set pref_posted_device_specs, then counts the
		// registrations the server has seen so far.
		Device.waitFor("the first start's registration", 10000, () -> app.getSharedPreferences("FendeDexClient",
				Context.MODE_PRIVATE).getBoolean("pref_posted_device_specs", false));
		int registrations = server.registrations.size();

		// A new install whose server is down registers on a later start, then no more.
		app.getSharedPreferences("FendeDexClient", Context.MODE_PRIVATE).edit().clear().commit();
		// With the server stopped the post fails and the cleared flag must stay false; finally
		// restarts the server even if the call throws.
		server.stop();
		try {
			app.postDeviceSpecsIfNeeded();
		} finally {
			Device.restartServer();
		}
		assertFalse(app.getSharedPreferences("FendeDexClient", Context.MODE_PRIVATE)
				.getBoolean("pref_posted_device_specs", true));
		// The restarted server must record one registration from two calls: the first sets the
		// flag and the second posts nothing.
		app.postDeviceSpecsIfNeeded();
		app.postDeviceSpecsIfNeeded();
		assertEquals(1, Device.server().registrations.size());
		// registrations came from the first server, which saw the start's own post.
		assertTrue(registrations >= 1);
	}

	@Test
	public void newerTemplateIsFetchedOnceAndSwappedInOnTheNextStart() throws Exception {
		Device.boot();
		StandInServer server = Device.server();
		FendeDexClientApplication app = app();
		File latest = new File(app.getFilesDir(), ".latest_template.zip");
		// Requests from earlier tests stay in the server's log, so only those after this index are
		// counted.
		int before = server.requests.size();
		ActivityController<HomeActivity> launch = Robolectric.buildActivity(HomeActivity.class).setup();
		Device.waitFor("the newer template", 10000, latest::exists);
		// The start's check reports tv=1, the version unpacked from the bundle.
		assertTrue(server.requests.stream().skip(before)
				.anyMatch(r -> r.startsWith("GET /UpgradeTemplates?") && r.endsWith("&tv=1")));

		// The next check reports the downloaded version and fetches nothing.
		app.checkTemplateUpdate();
		// The direct check must report the downloaded version in tv and fetch no second file, so
		// exactly one template download appears.
		String newest = "&tv=" + server.templateVersion();
		assertTrue(server.requests.stream().skip(before)
				.anyMatch(r -> r.startsWith("GET /UpgradeTemplates?") && r.endsWith(newest)));
		assertEquals(1, server.requests.stream().skip(before)
				.filter(r -> r.startsWith("GET /files/template-")).count());

		Device.waitFor("the first unpacking", 10000, () -> app.getSharedPreferences("FendeDexClient",
				Context.MODE_PRIVATE).getInt("pref_cur_version_code", 0) == 1);
		// The activity is torn down only after the first unpacking; the next setup() must then
		// install the downloaded template, as its version file shows.
		launch.pause().stop().destroy();
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertEquals(server.templateVersion() + "\n",
				new String(Files.readAllBytes(new File(pageDir(), "version").toPath()), "UTF-8"));
	}
}
