/*
 * Robolectric tests that drive HomeActivity through its bottom tabs, its three-screen top pager,
 * the detail and search popups and the JavaScript bridge. They use activity, app, server and
 * helpers such as prompt, install, openDetail, popupButton, waitState, gameJson and stateChange
 * from AppTest. A page's call into native code is played with prompt(page, object, method, args),
 * and native answers are read back from the javascript: URLs that RecordingWebView records for a
 * page. Device.waitFor polls for effects that arrive on other threads, such as network changes,
 * downloads and saved preferences.
 */
package cn.fendedex.gameclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.fendedex.gameclient.activityauxiliary.FendeDexPagerLayout;
import cn.fendedex.gameclient.cache.CacheManager;
import cn.fendedex.gameclient.util.AppUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StandInServer;
import stub.StandInServer.Game;

@RunWith(RobolectricTestRunner.class)
public class PageTest extends AppTest {
	String dir() {
		return "file://" + StartupTest.pageDir();
	}

	/** The home page's tab that shows. */
	WebView currentTab() {
		ViewGroup pager = activity.findViewById(R.id.viewPager);
		// Child 1 of the pager holds the bottom tabs; the first child of its wrapper is taken as
		// the tab that shows, so the WebView returned changes when another bottom tab is checked.
		return (WebView) ((ViewGroup) pager.getChildAt(1).findViewById(R.id.webviewWrapper)).getChildAt(0);
	}

	void back() {
		// Only a key-down event is sent, straight to onKeyDown; nothing goes through dispatch or a
		// key-up.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Lets the pager's scroll animation run to its end, as the frames of a device do. */
	static void settle(FendeDexPagerLayout pager) {
		// Two seconds of virtual time on the main looper run the posted scroll frames; the one
		// computeScroll afterwards finishes the scroller so getCurrentScreen reads the final
		// screen.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		pager.computeScroll();
	}

	/** A quick swipe to the left over the pager. */
	static void swipeLeft(FendeDexPagerLayout pager) {
		// Samples at x 300, 250, 200 and 150, 10 ms apart at y 100: down, two moves, up, a 150 px
		// move to the left in 30 ms. Only onInterceptTouchEvent is fed, so the pager has to act on
		// the gesture there.
		int[] x = { 300, 250, 200, 150 };
		for (int i = 0; i < x.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == x.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			pager.onInterceptTouchEvent(MotionEvent.obtain(0, i * 10, action, x[i], 100, 0));
		}
	}

	@Test
	public void homeTabsLoadTheirPagesAndBackLeadsHome() throws Exception {
		// The home tab is kept here so later checks can show that BACK and notification intents
		// act on this same WebView.
		WebView index = currentTab();
		activity.findViewById(R.id.rbBottomCategories).performClick();
		assertEquals(dir() + "/category.html", shadowOf(currentTab()).getLastLoadedUrl());
		activity.findViewById(R.id.rbBottomNeeded).performClick();
		assertEquals(dir() + "/bb.html", shadowOf(currentTab()).getLastLoadedUrl());
		activity.findViewById(R.id.rbBottomNews).performClick();
		WebView news = currentTab();
		assertEquals(dir() + "/notice.html", shadowOf(news).getLastLoadedUrl());
		// Clicking the News tab while it is already checked must reload its page, so the reload
		// count has to grow.
		int reloads = shadowOf(news).getReloadInvocations();
		activity.findViewById(R.id.rbBottomNews).performClick();
		assertTrue(shadowOf(news).getReloadInvocations() > reloads);

		// From another bottom tab, BACK shows the home tab again and checks its radio button.
		back();
		assertEquals(index, currentTab());
		assertTrue(((RadioButton) activity.findViewById(R.id.rbBottomHome)).isChecked());

		// A notification's action opens a page of the template, or of the web, in the home tab.
		Device.home().newIntent(new Intent(app, HomeActivity.class).putExtra("action", "{\"param\":\"bb.html\"}"));
		// The relative param bb.html was resolved against the page folder and loaded into the home
		// tab itself.
		assertEquals(dir() + "/bb.html", shadowOf(index).getLastLoadedUrl());
		Device.home().newIntent(new Intent(app, HomeActivity.class).putExtra("action", "{\"param\":\"https://example.com/news\"}"));
		// An absolute URL in param is loaded as it is.
		assertEquals("https://example.com/news", shadowOf(index).getLastLoadedUrl());
		// With canGoBack forced true, BACK steps back once inside the home page instead of leaving
		// the tab.
		shadowOf(index).setCanGoBack(true);
		back();
		assertEquals(1, shadowOf(index).getGoBackInvocations());

		FendeDexPagerLayout pager = activity.findViewById(R.id.viewPager);
		RadioGroup top = activity.findViewById(R.id.rgTopNav);
		// Each top button scrolls the pager to one screen: search is 0, the home screen 1 and
		// downloads 2; settle must run before getCurrentScreen shows it.
		top.check(R.id.rbTopSearch);
		settle(pager);
		assertEquals(0, pager.getCurrentScreen());
		// The search screen's own WebView holds search.html once it is shown.
		assertTrue(shadowOf((WebView) activity.findViewById(R.id.searchwebview)).getLastLoadedUrl().endsWith("/search.html"));
		top.check(R.id.rbTopDownload);
		settle(pager);
		assertEquals(2, pager.getCurrentScreen());
		top.check(R.id.rbTopFendeDex);
		settle(pager);
		assertEquals(1, pager.getCurrentScreen());

		// A page that takes sideways swipes for itself turns the pager's off, and on again.
		prompt(index, "FendeDexClient", "setEnableTouchScrollForWebView", new JSONObject().put("flag", false));
		// With the flag false the swipe leaves the pager on screen 1; after the flag is set true
		// the same swipe reaches screen 2 without settle, and the downloads button in the top bar
		// becomes checked, so the pager and the radio group stay in step.
		swipeLeft(pager);
		settle(pager);
		assertEquals(1, pager.getCurrentScreen());
		prompt(index, "FendeDexClient", "setEnableTouchScrollForWebView", new JSONObject().put("flag", true));
		swipeLeft(pager);
		assertEquals(2, pager.getCurrentScreen());
		assertTrue(((RadioButton) activity.findViewById(R.id.rbTopDownload)).isChecked());
	}

	@Test
	public void linksOpenByKindAndThePopupRecoversFromErrors() throws Exception {
		WebView home = currentTab();
		WebViewClient client = shadowOf(home).getWebViewClient();
		// A detail link handed to the home tab's client checks the categories tab and loads the
		// link there rather than in the home tab.
		client.shouldOverrideUrlLoading(home, dir() + "/ablum_detail.html?id=1");
		assertTrue(((RadioButton) activity.findViewById(R.id.rbBottomCategories)).isChecked());
		WebView categories = currentTab();
		assertEquals(dir() + "/ablum_detail.html?id=1", shadowOf(categories).getLastLoadedUrl());
		// BACK walks the 分类 tab back to its root, where a plain link opens in the tab; BACK at the root goes home.
		back();
		// Trace: ablum_detail.html?id=1, then ablum.html, then category.html, so the tab's root is
		// reached after two presses.
		assertEquals(dir() + "/ablum.html", shadowOf(categories).getLastLoadedUrl());
		back();
		assertEquals(dir() + "/category.html", shadowOf(categories).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(home, dir() + "/ablum.html");
		assertEquals(dir() + "/ablum.html", shadowOf(categories).getLastLoadedUrl());
		// The first press takes the tab from ablum.html to category.html; the second, at the root,
		// returns to the home tab.
		back();
		back();
		assertEquals(home, currentTab());

		// A notice detail link opens a popup that shows the news navigation bar and hides the game
		// one.
		client.shouldOverrideUrlLoading(home, dir() + "/notice_detail.html?id=1");
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(View.VISIBLE, popupButton(R.id.llBrowserNewsDetailPageNavLocal).getVisibility());
		assertEquals(View.GONE, popupButton(R.id.llBrowserGameDetailPageNavLocal).getVisibility());
		WebView inPopup = (WebView) ((ViewGroup) popupButton(R.id.webviewWrapper)).getChildAt(0);
		// The popup's title is filled in only when its page finishes, so onPageFinished has to be
		// played before the title is checked.
		shadowOf(inPopup).getWebViewClient().onPageFinished(inPopup, dir() + "/notice_detail.html?id=1");
		assertEquals("资讯详情", ((TextView) popupButton(R.id.tvBrowserDetailPageTitle)).getText().toString());
		// The news bar's back button dismisses the popup.
		popupButton(R.id.btnBrowserNewsDetailPageBack).performClick();
		assertFalse(popup.isShowing());

		Game game = StandInServer.game("com.fendedex.demo.racer");
		WebView detail = openDetail(game);
		WebViewClient popupClient = shadowOf(detail).getWebViewClient();
		popupClient.onPageFinished(detail, dir() + "/game_detail.html?pkg=" + game.pkg());
		assertEquals(game.name(), ((TextView) popupButton(R.id.tvBrowserDetailPageTitle)).getText().toString());
		// A link to a server page is not loaded in the popup; it goes out as an ACTION_VIEW intent
		// carrying the same URL.
		popupClient.shouldOverrideUrlLoading(detail, server.base() + "/about");
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.base() + "/about", browser.getDataString());

		// A server error shows the error view; its button reloads the page.
		String failing = dir() + "/game_detail.html?pkg=" + game.pkg();
		// The connect error comes while the network is up, so the error view shows the
		// server-error text and a retry button.
		popupClient.onReceivedError(detail, WebViewClient.ERROR_CONNECT, "refused", failing);
		assertEquals(View.VISIBLE, popupButton(R.id.llWebErrorView).getVisibility());
		assertEquals("服务器错误!", ((TextView) popupButton(R.id.tvWebError)).getText().toString());
		Button retry = (Button) popupButton(R.id.btnWebError);
		assertEquals("重试", retry.getText().toString());
		retry.performClick();
		assertEquals(View.GONE, popupButton(R.id.llWebErrorView).getVisibility());
		// Retrying hides the error view and loads the failing URL again in the wrapper's WebView.
		assertEquals(failing, shadowOf((WebView) ((ViewGroup) popupButton(R.id.webviewWrapper)).getChildAt(0)).getLastLoadedUrl());

		// Offline, the retry finds no network and its button opens the network settings.
		popupClient.onReceivedError(detail, WebViewClient.ERROR_CONNECT, "refused", failing);
		// setNetwork(-1) takes the network away; the app learns of it on another thread, hence the
		// wait for NetType.UNAVAILABLE before the retry.
		Device.setNetwork(-1);
		Device.waitFor("no network", 5000, () -> app.getNetType() == cn.fendedex.gameclient.net.NetType.UNAVAILABLE);
		// With no network the retry does not reload: it changes the message and the button's
		// label, and the next click opens the wireless settings.
		retry.performClick();
		assertEquals("没有网络连接!", ((TextView) popupButton(R.id.tvWebError)).getText().toString());
		assertEquals("设置网络", retry.getText().toString());
		retry.performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		// Back online after another page was opened, the failed page is not loaded over it.
		String other = dir() + "/game_detail.html?pkg=com.fendedex.demo.quest";
		// Another page is opened before the network returns; once on Wi-Fi the last loaded URL is
		// still that page, so the failed page is not reloaded over it.
		popupClient.shouldOverrideUrlLoading(detail, other);
		Device.setNetwork(ConnectivityManager.TYPE_WIFI);
		Device.waitFor("the network", 5000, () -> app.getNetType() == cn.fendedex.gameclient.net.NetType.WIFI);
		assertEquals(other, shadowOf((WebView) ((ViewGroup) popupButton(R.id.webviewWrapper)).getChildAt(0)).getLastLoadedUrl());
		// The game bar's back button closes the popup.
		popupButton(R.id.btnBrowserDetailPageBack).performClick();
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
	}

	PopupWindow openSearch() throws Exception {
		// showSearchDialog takes no arguments; the newest popup window is the search popup.
		prompt(currentTab(), "FendeDexClient", "showSearchDialog", null);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	static int historyRows(PopupWindow popup) {
		// The assertions below take the count as the history entries plus one extra row while any
		// entry shows, and 0 once none is left.
		return ((ListView) popup.getContentView().findViewById(R.id.lvSearchHistory)).getAdapter().getCount();
	}

	@Test
	public void searchUsesItsHistoryAndVoice() throws Exception {
		WebView results = activity.findViewById(R.id.searchwebview);
		PopupWindow popup = openSearch();
		EditText input = popup.getContentView().findViewById(R.id.etSearch);
		Button go = popup.getContentView().findViewById(R.id.btnSearchOrCancel);
		input.setText("赛车");
		assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.btnClearSearchBox).getVisibility());
		assertEquals("搜索", go.getText().toString());
		// The search button dismisses the popup and loads the results page in the search screen's
		// WebView, with the typed key percent-encoded and type=0.
		go.performClick();
		assertFalse(popup.isShowing());
		assertTrue(shadowOf(results).getLastLoadedUrl().endsWith("/search_srhout.html?key=%E8%B5%9B%E8%BD%A6&type=0"));

		// The loop keeps the views of the first popup, so it depends on showSearchDialog showing
		// the same popup each time. With 赛车 and k1 to k21, 22 searches are made, and the history
		// keeps 20.
		for (int i = 1; i <= 21; i++) {
			openSearch();
			input.setText("k" + i);
			input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		}
		openSearch();
		assertEquals(20 + 1, historyRows(popup));
		input.setText("k2");
		// k2, k20 and k21 match what is typed, giving 3 rows plus one, with k2 first.
		assertEquals(3 + 1, historyRows(popup));
		ListView history = popup.getContentView().findViewById(R.id.lvSearchHistory);
		assertEquals("k2", history.getAdapter().getItem(0));
		// Clicking position 3, the row after the three matches, leaves the list with no rows.
		history.performItemClick(null, 3, 3);
		assertEquals(0, historyRows(popup));

		// A search is remembered across starts.
		input.setText("勇者");
		go.performClick();
		// The history is saved to the FendeDexClient preferences on another thread; only the new
		// search is stored, since the list was emptied, and the wait lets it land before the
		// relaunch.
		Device.waitFor("the saved history", 5000, () -> "勇者".equals(app.getSharedPreferences("FendeDexClient", 0)
				.getString("search_history", "")));
		// The relaunched activity replaces the field, so prompt and findViewById below act on the
		// new instance.
		activity = Device.launch().get();
		popup = openSearch();
		assertEquals(1 + 1, historyRows(popup));

		// Voice: the recognizer's words show as a list; one of them searches.
		ResolveInfo recognizer = new ResolveInfo();
		// A resolver for ACTION_RECOGNIZE_SPEECH is registered so the voice button finds a
		// recognizer and starts it for a result.
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.voice";
		recognizer.activityInfo.name = "com.example.voice.Recognizer";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		popup.getContentView().findViewById(R.id.btnVoice).performClick();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		ArrayList<String> words = new ArrayList<String>(List.of("极速", "急速"));
		// Two words come back; the voice list shows them plus one row, and picking position 0
		// searches the first word with type=1.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, words));
		assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.flVoiceSearch).getVisibility());
		ListView voice = popup.getContentView().findViewById(R.id.lvVoiceSearch);
		assertEquals(2 + 1, voice.getAdapter().getCount());
		voice.performItemClick(null, 0, 0);
		assertTrue(shadowOf((WebView) activity.findViewById(R.id.searchwebview)).getLastLoadedUrl()
				.endsWith("/search_srhout.html?key=%E6%9E%81%E9%80%9F&type=1"));
	}

	void storeDownload(String pkg, int versionCode, int state, long downloaded) {
		// Writes a download row straight into download_list_new with game_id 1, a file_length of
		// 5000 and the package as both name and apk file name under /sdcard. As the test uses it,
		// state 1 is running, 2 stopped and 3 complete.
		app.getDbHelper().getHelper().getWritableDatabase().execSQL("INSERT INTO download_list_new (game_id, pkg_name, app_name,"
				+ " version_code, app_dest_path, downloaded_bytes, file_length, state) VALUES (1, ?, ?, ?, ?, ?, 5000, ?)",
				new Object[] { pkg, pkg, versionCode, "/sdcard/" + pkg + ".apk", downloaded, state });
	}

	/** What native code hands back to the page for a callback id. */
	static String callback(WebView page, int id) {
		// The id must be followed by a comma or by the closing parenthesis, so asking for id 10
		// never matches a call for 100.
		String prefix = "javascript:JSBridge.onCallback(" + id;
		java.util.function.Predicate<String> mine = u -> u.startsWith(prefix + ",") || u.equals(prefix + ")");
		Device.waitFor("callback " + id, 10000, () -> RecordingWebView.urls(page).stream().anyMatch(mine));
		String call = RecordingWebView.urls(page).stream().filter(mine).findFirst().get();
		// Removes the prefix and the final parenthesis, then a leading comma and an optional
		// space: a call for id 5 with argument {"a":1} gives {"a":1}, and a call with no argument
		// gives an empty string.
		return call.substring(prefix.length(), call.length() - 1).replaceFirst("^, ?", "");
	}

	@Test
	public void bridgeMethodsAnswerThePage() throws Exception {
		WebView page = currentTab();
		// getPackageState for each state: 0 none, 1 installed, 2 update, 3 downloading, 4 stopped,
		// 5 downloaded, 6 update downloaded.
		install("p.installed", 2, "p.installed");
		install("p.update", 1, "p.update");
		storeDownload("p.running", 2, 1, 0);
		storeDownload("p.stopped", 2, 2, 1234);
		storeDownload("p.ready", 2, 3, 5000);
		install("p.upready", 1, "p.upready");
		storeDownload("p.upready", 2, 3, 5000);
		String[] pkgs = { "p.none", "p.installed", "p.update", "p.running", "p.stopped", "p.ready", "p.upready" };
		// All seven questions go out before any answer is read; the callback id is 100 plus the
		// expected state.
		for (int state = 0; state < pkgs.length; state++)
			prompt(page, "FendeDexClient", "getPackageState", new JSONObject().put("pkgName", pkgs[state])
					.put("versionCode", "2").put("callbackId", 100 + state));
		for (int state = 0; state < pkgs.length; state++)
			assertEquals(String.valueOf(state), new JSONObject(callback(page, 100 + state)).getString("state"));
		// A stopped download also reports its downloaded bytes, 1234 here, as cursize.
		assertEquals("1234", new JSONObject(callback(page, 104)).getString("cursize"));

		String imageDir = "file://" + AppUtil.getImageDir(app).getAbsolutePath();
		// With no callbackId the value is what prompt returns; with one, it comes back through
		// onCallback as a JSON-quoted string.
		assertEquals(imageDir, prompt(page, "FendeDexClient", "getImgCacheDir", new JSONObject()));
		prompt(page, "FendeDexClient", "getImgCacheDir", new JSONObject().put("callbackId", 1));
		assertEquals(JSONObject.quote(imageDir), callback(page, 1));
		// The width is returned as plain text; the height, asked with a callback, arrives as a
		// quoted JSON string.
		assertEquals(String.valueOf(AppUtil.getScreenWidthDp(activity)), prompt(page, "FendeDexClient", "getScreenWidth", new JSONObject()));
		prompt(page, "FendeDexClient", "getScreenHeight", new JSONObject().put("callbackId", 2));
		assertEquals("\"" + AppUtil.getScreenHeightDp(activity) + "\"", callback(page, 2));

		prompt(page, "FendeDexClient", "setSessionString", new JSONObject().put("key", "tab").put("value", "news"));
		assertEquals("news", prompt(page, "FendeDexClient", "getSessionString", new JSONObject().put("key", "tab")));
		// With clearCache true the value is returned once and then removed, so the next read gives
		// an empty string.
		prompt(page, "FendeDexClient", "getSessionString", new JSONObject().put("key", "tab").put("clearCache", true).put("callbackId", 3));
		assertEquals("\"news\"", callback(page, 3));
		assertEquals("", prompt(page, "FendeDexClient", "getSessionString", new JSONObject().put("key", "tab")));

		// installApp for a complete download starts an activity on the stored apk path as a file
		// URI.
		prompt(page, "FendeDexClient", "installApp", new JSONObject().put("pkgName", "p.ready").put("versionCode", "2"));
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals("file:///sdcard/p.ready.apk", installer.getDataString());

		ComponentName launcher = new ComponentName("p.installed", "p.installed.Main");
		// A MAIN and LAUNCHER activity is registered for p.installed so startupApp can find it; a
		// confirm dialog comes first, and its first button starts it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
		prompt(page, "FendeDexClient", "startupApp", new JSONObject().put("pkgName", "p.installed"));
		assertTrue(((TextView) popupButton(R.id.tvMsg)).getText().toString().startsWith("确定运行"));
		popupButton(R.id.messageBoxBtn1).performClick();
		assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
		// A package without a launcher activity starts nothing.
		prompt(page, "FendeDexClient", "startupApp", new JSONObject().put("pkgName", "p.update"));
		popupButton(R.id.messageBoxBtn1).performClick();
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		prompt(page, "FendeDexClient", "showMessage", new JSONObject().put("msg", "已收藏"));
		assertEquals("已收藏", ShadowToast.getTextOfLatestToast());

		// The progress of the tasks in the service: a paused download.
		Game game = StandInServer.game("com.fendedex.demo.racer");
		// The server is throttled to 30000 bytes a second so the download is still running when it
		// is stopped.
		server.bytesPerSecond = 30000;
		prompt(page, "FendeDexClient", "downloadApp", new JSONObject().put("jsonObj", gameJson(game)).put("callbackId", 4));
		waitState(app, game, 1);
		prompt(page, "FendeDexClient", "stopDownloadTask", new JSONObject().put("pkgName", game.pkg()).put("versionCode", "5"));
		prompt(page, "FendeDexClient", "getCurDownloadingTasksAsync", new JSONObject().put("callbackId", 5));
		// Tasks are keyed by package, underscore and versionCode; the paused task keeps the full
		// file length and a progress above zero.
		JSONObject task = new JSONObject(callback(page, 5)).getJSONObject(game.pkg() + "_5");
		assertEquals(game.size(), task.getLong("fileLength"));
		assertTrue(task.getLong("progress") > 0);
	}

	/** setProperties calls for one request, oldest first. */
	static List<JSONObject> xhrAnswers(WebView page, int id) throws Exception {
		// Walks every recorded URL in order and parses the JSON between the prefix and the final
		// parenthesis; answers to other ids are skipped.
		List<JSONObject> answers = new ArrayList<JSONObject>();
		String prefix = "javascript:XMLHttpRequest.setProperties(";
		for (String url : RecordingWebView.urls(page))
			if (url.startsWith(prefix)) {
				JSONObject properties = new JSONObject(url.substring(prefix.length(), url.length() - 1));
				if (properties.getInt("id") == id)
					answers.add(properties);
			}
		return answers;
	}

	static JSONObject xhr(WebView page, int id, String method, String url, String data, String... header) throws Exception {
		prompt(page, "XMLHttpRequest", "open", new JSONObject().put("id", id).put("method", method).put("url", url));
		// header holds names and values in turn: "jycache-time", "600" sets one header.
		for (int i = 0; i < header.length; i += 2)
			prompt(page, "XMLHttpRequest", "setRequestHeader", new JSONObject().put("id", id).put("name", header[i]).put("value", header[i + 1]));
		// The data key is left out when data is null.
		prompt(page, "XMLHttpRequest", "send", data == null ? new JSONObject().put("id", id) : new JSONObject().put("id", id).put("data", data));
		// The wait ends when the newest answer has readyState 4. JSON errors are wrapped because
		// the condition cannot throw checked exceptions.
		Device.waitFor("the answer to request " + id, 10000, () -> {
			try {
				List<JSONObject> answers = xhrAnswers(page, id);
				return !answers.isEmpty() && answers.get(answers.size() - 1).getInt("readyState") == 4;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		List<JSONObject> answers = xhrAnswers(page, id);
		return answers.get(answers.size() - 1);
	}

	@Test
	public void xmlHttpRequestsGoThroughNativeCodeAndItsCache() throws Exception {
		WebView page = currentTab();
		String url = server.base() + "/Upgrade?platform=android&version=1.0&uuid=u&ch=c&vc=1&from=it's";
		JSONObject first = xhr(page, 1, "GET", url, null, "jycache-time", "600");
		List<JSONObject> answers = xhrAnswers(page, 1);
		// The first answer for a request has readyState 2 and carries the headers, before the
		// final one.
		assertEquals(2, answers.get(0).getInt("readyState"));
		assertTrue(answers.get(0).has("headers"));
		assertEquals(200, first.getInt("status"));
		assertTrue(first.getString("responseText").contains("client-2.apk"));
		int asked = server.requests.size();

		JSONObject again = xhr(page, 2, "GET", url, null, "jycache-time", "600");
		assertEquals(first.getString("responseText"), again.getString("responseText"));
		// An unchanged request count shows that the second answer came from the cache and not from
		// the server.
		assertEquals(asked, server.requests.size());
		// The cache outlives the process: a new cache reads it from the database.
		assertEquals(first.getString("responseText"), new CacheManager(app.getDbHelper()).getCachedValue(url));

		JSONObject posted = xhr(page, 3, "POST", server.base() + "/SoftUpdate?platform=android&version=1.0&uuid=u&ch=c",
				"[{\"pkgName\":\"com.fendedex.demo.quest\",\"versionCode\":1}]");
		assertEquals(200, posted.getInt("status"));
		assertTrue(new JSONObject(posted.getString("responseText")).has("com.fendedex.demo.quest"));
		// A form body that is not percent-encoded goes out as UTF-8.
		xhr(page, 6, "POST", server.base() + "/ClientLog?platform=android&version=1.0&uuid=u&ch=c", "msg=页面出错");
		assertTrue(server.clientLogs.contains("页面出错"));

		// At 20000 bytes a second the apk is still arriving when the abort is sent, right after
		// the first answer.
		server.bytesPerSecond = 20000;
		prompt(page, "XMLHttpRequest", "open", new JSONObject().put("id", 4).put("method", "GET").put("url", server.base() + "/files/client-2.apk"));
		prompt(page, "XMLHttpRequest", "send", new JSONObject().put("id", 4));
		Device.waitFor("the headers", 10000, () -> {
			try {
				return !xhrAnswers(page, 4).isEmpty();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		prompt(page, "XMLHttpRequest", "abort", new JSONObject().put("id", 4));
		Device.waitFor("the aborted end", 10000, () -> {
			try {
				List<JSONObject> end = xhrAnswers(page, 4);
				return end.get(end.size() - 1).getInt("readyState") == 4;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The aborted request ends with readyState 4 and no responseText.
		assertFalse(xhrAnswers(page, 4).get(xhrAnswers(page, 4).size() - 1).has("responseText"));

		// A HEAD reply has no body.
		JSONObject head = xhr(page, 5, "HEAD", server.base() + "/files/client-2.apk", null);
		assertEquals(200, head.getInt("status"));
		assertEquals("", head.getString("responseText"));
	}

	@Test
	public void aMissingPageImageIsFetchedAndThePageToldOfIt() throws Exception {
		WebView page = currentTab();
		File image = new File(AppUtil.getImageDir(app), "banner.png");
		// A load of a file in the image folder with a url parameter makes the app fetch that URL
		// into the file, then tell the page with onSetImage and the file's name.
		shadowOf(page).getWebViewClient().onLoadResource(page, "file://" + image.getPath() + "?url=" + server.base() + "/img/banner.png");
		Device.waitFor("the image", 10000, () -> RecordingWebView.urls(page).contains("javascript:FendeDexClient.onSetImage('/banner.png')"));
		assertArrayEquals(server.file("/img/banner.png"), Files.readAllBytes(image.toPath()));
	}

	@Test
	public void everyPageHearsOfDownloadStates() throws Exception {
		// Four pages are collected: the home tab, the categories tab, the game detail popup and
		// the search screen; each must hear the same state change.
		WebView index = currentTab();
		activity.findViewById(R.id.rbBottomCategories).performClick();
		WebView categories = currentTab();
		Game game = StandInServer.game("com.fendedex.demo.quest");
		WebView detail = openDetail(game);
		RadioGroup top = activity.findViewById(R.id.rgTopNav);
		top.check(R.id.rbTopSearch);
		WebView search = activity.findViewById(R.id.searchwebview);
		top.check(R.id.rbTopFendeDex);

		popupButton(R.id.btnBrowserDetailPageDownload).performClick();
		waitState(app, game, 3);
		// stateChange builds the javascript: URL that announces state 3 for this package and
		// version.
		String started = stateChange(game.pkg(), game.versionCode(), 3);
		// The start is told from the thread that starts the download, which the download itself can overtake.
		Device.waitFor("every page to hear of the start", 5000, () -> java.util.Arrays.stream(new WebView[] { index, categories, detail, search })
				.allMatch(page -> RecordingWebView.urls(page).contains(started)));
	}
}
