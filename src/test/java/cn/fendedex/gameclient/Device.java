package cn.fendedex.gameclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import cn.fendedex.gameclient.net.NetService;
import cn.fendedex.gameclient.service.DownloadService;
import cn.fendedex.gameclient.service.UpgradeService;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.StandInServer;

/**
 * The host's part of a device for the tests: what Android itself would do for the app, and the
 * stand-in API server it talks to.
 */
public final class Device {
	private static StandInServer server;
	private static DownloadService downloadService;
	private static UpgradeService upgradeService;
	private static ActivityController<HomeActivity> home;

	private Device() {
	}

	/** The stand-in server on the port that api_domin names, started once for all tests. */
	public static synchronized StandInServer server() {
		try {
			if (server == null)
				server = new StandInServer(StandInServer.PORT).start();
			return server;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new stand-in server in place of one that a test stopped. */
	public static synchronized void restartServer() {
		server = null;
		server();
	}

	/**
	 * A device as a user has it: the manifest's permissions granted at install, Wi-Fi up, external
	 * storage mounted, and DownloadService ready to be bound.
	 */
	public static DownloadService boot() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		home = null;
		upgradeService = null;
		resetNetServiceCache();
		return downloadService = bindDownloadService();
	}

	/** A new process: NetService's four-hour cache of update answers starts empty. */
	private static void resetNetServiceCache() {
		try {
			java.lang.reflect.Field lastCheckTime = NetService.class.getDeclaredField("lastCheckTime");
			lastCheckTime.setAccessible(true);
			lastCheckTime.setLong(null, 0);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The launcher Activity that Device.launch() started last. */
	public static ActivityController<HomeActivity> home() {
		return home;
	}

	/** Starts the launcher Activity, which then gets the intents sent to it, as singleTop. */
	public static ActivityController<HomeActivity> launch() {
		return home = Robolectric.buildActivity(HomeActivity.class).setup();
	}

	/** What the system does meanwhile: started services get their intents, HomeActivity its new ones. */
	static void runSystem() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent; (intent = app.getNextStartedService()) != null;) {
			if (downloadService != null && intent.getComponent().getClassName().equals(DownloadService.class.getName()))
				downloadService.onStartCommand(intent, 0, 0);
			if (intent.getComponent().getClassName().equals(UpgradeService.class.getName())) {
				if (upgradeService == null || shadowOf(upgradeService).isStoppedBySelf())
					upgradeService = Robolectric.setupService(UpgradeService.class);
				upgradeService.onStartCommand(intent, 0, 0);
			}
		}
		Intent next = app.peekNextStartedActivity();
		if (home != null && next != null && next.getComponent() != null
				&& next.getComponent().getClassName().equals(HomeActivity.class.getName()))
			home.newIntent(app.getNextStartedActivity());
	}

	/** Makes the given network type the connected one; -1 leaves the device offline. */
	public static void setNetwork(int type) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(type == ConnectivityManager.TYPE_WIFI
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, type == ConnectivityManager.TYPE_WIFI);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(type == -1 ? null : type == ConnectivityManager.TYPE_WIFI ? wifi
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
						android.telephony.TelephonyManager.NETWORK_TYPE_LTE, true, true));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Creates DownloadService and hands its binder to the app's bindService, as the system does. */
	public static DownloadService bindDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		DownloadService service = Robolectric.setupService(DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
				new ComponentName(app, DownloadService.class), service.onBind(null));
		return service;
	}

	/** Runs the main looper until the condition holds; background threads run meanwhile. */
	public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// The main thread's clock moves as the real one does, so frames and delayed work run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			runSystem();
			if (condition.getAsBoolean())
				return;
			List<String> requests = server().requests;
			assertTrue("timed out waiting for " + what + "; the server's last requests: "
					+ requests.stream().skip(Math.max(0, requests.size() - 8)).collect(Collectors.toList()),
					System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
