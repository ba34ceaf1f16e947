/*
 * Drives the settings screen and the home screen's menu and keys through Robolectric, checking
 * what each setting writes to the "FendeDexClient" preferences and what the app then does with it.
 * The first test flips the two checkboxes, then shows a mobile-data download that starts with no
 * prompt, a relaunch that sends no further "GET /Upgrade?" request, and the cache button clearing
 * three kinds of stored data. The second test walks the menu, the about popup and the back key's
 * fallbacks in order: page history, pager, then the exit prompt. Both lean on AppTest for app,
 * activity, server, prompt, gameJson, waitState and popupButton.
 */
package cn.fendedex.gameclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.fendedex.gameclient.activityauxiliary.FendeDexPagerLayout;
import cn.fendedex.gameclient.util.AppUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StandInServer;
import stub.StandInServer.Game;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest extends AppTest {
	/**
	 * Mode 0 is Context.MODE_PRIVATE, the same file the settings screen writes.
	 */
	SharedPreferences prefs() {
		return app.getSharedPreferences("FendeDexClient", 0);
	}

	@Test
	public void settingsWriteWhatDownloadsAndTheSplashRead() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBox wifiAlert = settings.findViewById(R.id.cbNoneWifiAlertSetting);
		CheckBox autoCheck = settings.findViewById(R.id.cbAutoCheckNewVersion);
		// The wifi alert starts checked and auto-check unchecked, so one click flips each; every
		// getBoolean default is the opposite of the expected value, so a key that was never
		// written fails the assert.
		assertTrue(wifiAlert.isChecked());
		wifiAlert.performClick();
		assertFalse(prefs().getBoolean("none_wifi_alert", true));
		autoCheck.performClick();
		assertTrue(prefs().getBoolean("auto_check_new_version", false));
		// The second click shows the box writes false as well, and leaves the version check off
		// for the relaunch below.
		autoCheck.performClick();
		assertFalse(prefs().getBoolean("auto_check_new_version", true));

		// Without the alert, a download on mobile data starts without asking.
		Game game = StandInServer.game("com.fendedex.demo.quest");
		// The network switch lands asynchronously, so the test waits for the app's own net type to
		// read NET_3G before the page asks for a download.
		Device.setNetwork(ConnectivityManager.TYPE_MOBILE);
		Device.waitFor("the mobile network", 5000, () -> app.getNetType() == cn.fendedex.gameclient.net.NetType.NET_3G);
		// Calls the home page's JavaScript bridge the way a page would; no popup is answered, so
		// the row can only reach state 3 if the download started without asking.
		prompt(StartupTest.homeWebView(activity), "FendeDexClient", "downloadApp",
				new JSONObject().put("jsonObj", gameJson(game)).put("callbackId", 1));
		waitState(app, game, 3);

		// Without the check, a start asks nothing of the server.
		long asked = server.requests.stream().filter(r -> r.startsWith("GET /Upgrade?")).count();
		HomeActivity again = Device.launch().get();
		Device.waitFor("the splash", 10000, () -> again.findViewById(R.id.splash).getVisibility() == View.GONE);
		// The splash hiding is not enough: a further second must pass with the upgrade request
		// count, taken before the relaunch, unchanged, so a check fired on a delay would still be
		// caught.
		long splashGone = System.currentTimeMillis();
		Device.waitFor("a second", 3000, () -> System.currentTimeMillis() - splashGone > 1000);
		assertEquals(asked, server.requests.stream().filter(r -> r.startsWith("GET /Upgrade?")).count());

		// "清除缓存" empties the search history, the image folder and the WebView databases.
		prefs().edit().putString("search_history", "赛车").commit();
		// Seeds one item of each kind the clearing must remove: a search_history key, a one-byte
		// image file and a database named webview.db.
		File image = new File(AppUtil.getImageDir(app), "x.png");
		Files.write(image.toPath(), new byte[] { 1 });
		app.openOrCreateDatabase("webview.db", 0, null).close();
		settings.findViewById(R.id.btnClearCache).performClick();
		// While the clearing runs the button stays disabled; it is enabled again once the "清除缓存完成"
		// toast has shown.
		assertEquals("开始清除缓存...", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.findViewById(R.id.btnClearCache).isEnabled());
		Device.waitFor("the end of the clearing", 5000, () -> "清除缓存完成".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(settings.findViewById(R.id.btnClearCache).isEnabled());
		assertFalse(prefs().contains("search_history"));
		assertFalse(image.exists());
		assertFalse(app.getDatabasePath("webview.db").exists());

		settings.findViewById(R.id.btnBack).performClick();
		assertTrue(settings.isFinishing());
	}

	/**
	 * Sends the key straight to onKeyDown, bypassing view dispatch, and returns whether the
	 * activity consumed it.
	 */
	boolean key(int keyCode) {
		return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	View menu() {
		return activity.findViewById(R.id.llMenu);
	}

	@Test
	public void theMenuAndTheKeys() throws Exception {
		activity.findViewById(R.id.btnMainMenu).performClick();
		assertEquals(View.VISIBLE, menu().getVisibility());
		// The about button hides the menu before its popup opens, and back then dismisses the
		// popup.
		activity.findViewById(R.id.btnAbout).performClick();
		assertEquals(View.GONE, menu().getVisibility());
		PopupWindow about = shadowOf(app).getLatestPopupWindow();
		assertEquals(activity.getString(R.string.about), ((TextView) popupButton(R.id.tvMsg)).getText().toString());
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(about.isShowing());

		key(KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, menu().getVisibility());
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, menu().getVisibility());
		key(KeyEvent.KEYCODE_MENU);
		activity.findViewById(R.id.btnSettings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		WebView page = StartupTest.homeWebView(activity);
		// With history in the page, back goes back inside the WebView instead of leaving;
		// canGoBack is reset so the later steps fall through to the pager.
		shadowOf(page).setCanGoBack(true);
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		shadowOf(page).setCanGoBack(false);

		// From the download screen, back returns the pager to screen 1, the home screen, rather
		// than asking to quit.
		FendeDexPagerLayout pager = activity.findViewById(R.id.viewPager);
		((RadioGroup) activity.findViewById(R.id.rgTopNav)).check(R.id.rbTopDownload);
		PageTest.settle(pager);
		key(KeyEvent.KEYCODE_BACK);
		PageTest.settle(pager);
		assertEquals(1, pager.getCurrentScreen());

		// Only on screen 1 with no page history does back open the exit prompt; its first button
		// confirms and finishes the activity.
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(((TextView) popupButton(R.id.tvMsg)).getText().toString().startsWith("确定退出"));
		popupButton(R.id.messageBoxBtn1).performClick();
		assertTrue(activity.isFinishing());
	}
}
