package cn.fendedex.gameclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import stub.StandInServer;
import stub.StandInServer.Game;

/**
 * The app launched past its splash on a booted device, with the stand-in server, and what a page
 * and a user do with it.
 */
public abstract class AppTest {
	StandInServer server;
	HomeActivity activity;
	FendeDexClientApplication app;

	@BeforeClass
	public static void startServer() {
		Device.server();
	}

	@Before
	public void launch() {
		server = Device.server();
		server.bytesPerSecond = 0;
		Device.boot();
		// No client-update dialog over the screen: these tests look at the popups they open.
		RuntimeEnvironment.getApplication().getSharedPreferences("FendeDexClient", 0).edit()
				.putBoolean("auto_check_new_version", false).commit();
		activity = Device.launch().get();
		app = (FendeDexClientApplication) RuntimeEnvironment.getApplication();
		Device.waitFor("the home page", 15000, () -> activity.findViewById(R.id.splash).getVisibility() == View.GONE
				&& new File(StartupTest.pageDir(), "index.html").exists());
		// After the splash, the launch intent is handled 200 ms later; it picks the home screen.
		long splashGone = System.currentTimeMillis();
		Device.waitFor("the launch intent", 2000, () -> System.currentTimeMillis() - splashGone > 500);
	}

	JSONObject gameJson(Game game) throws Exception {
		return new JSONObject().put("gameId", game.gameId()).put("packageName", game.pkg()).put("gameName", game.name())
				.put("versionName", game.versionName()).put("versionCode", game.versionCode())
				.put("downUrl", server.apkUrl(game)).put("logoImagePath", server.iconUrl(game))
				.put("fileSize", game.size()).put("gameType", game.gameType()).put("category", game.category());
	}

	/** Calls native code as a page does: prompt() through the WebView's chrome client. */
	static String prompt(WebView webView, String clz, String method, JSONObject args) throws Exception {
		JSONObject call = new JSONObject().put("clz", clz).put("method", method);
		if (args != null)
			call.put("args", args);
		JsPromptResult result = new JsPromptResult(r -> {
		});
		shadowOf(webView).getWebChromeClient().onJsPrompt(webView, webView.getUrl(), call.toString(), "", result);
		return result.getStringResult();
	}

	static void waitState(FendeDexClientApplication app, Game game, int state) {
		Device.waitFor("state " + state + " of " + game.pkg(), 20000,
				() -> app.getDbHelper().getState(game.pkg(), game.versionCode()) == state);
	}

	static View popupButton(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** The game detail popup, opened from a home page link, after its page handed over the game. */
	WebView openDetail(Game game) throws Exception {
		WebView home = StartupTest.homeWebView(activity);
		shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home,
				"file://" + StartupTest.pageDir() + "/game_detail.html?pkg=" + game.pkg());
		ViewGroup wrapper = (ViewGroup) popupButton(R.id.webviewWrapper);
		WebView detail = (WebView) wrapper.getChildAt(0);
		prompt(detail, "FendeDexClient", "setCurrentDownloadInfo", new JSONObject().put("info", gameJson(game).toString()));
		assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
		return detail;
	}

	/** Installs a package as the system would: the version name is "0.<versionCode>". */
	void install(String pkg, int versionCode, String label) {
		android.content.pm.PackageInfo installed = new android.content.pm.PackageInfo();
		installed.packageName = pkg;
		installed.versionCode = versionCode;
		installed.versionName = "0." + versionCode;
		installed.applicationInfo = new android.content.pm.ApplicationInfo();
		installed.applicationInfo.packageName = pkg;
		installed.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(installed);
	}

	static String stateChange(String pkg, int versionCode, int state) {
		return "javascript:if(FendeDexClient && FendeDexClient.onDownloadStateChange) FendeDexClient.onDownloadStateChange('"
				+ pkg + "','" + versionCode + "'," + state + ");";
	}
}
