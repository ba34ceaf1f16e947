/*
 * Tests the update list on the download screen and the client's own upgrade, with the server's
 * game catalogue as the source of newer versions. Tests install games at chosen version codes,
 * open the update tab, wait for a "POST /SoftUpdate" request and the expected row count, then
 * drive rows by clicks and long presses and follow the download state in the database. Further
 * tests cover the mobile-data prompt, the notification raised after the splash, and the upgrade
 * offer shown at start or from settings. server.bytesPerSecond is raised to slow a download long
 * enough to read "下载中", then set back to 0.
 */
package cn.fendedex.gameclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.fendedex.gameclient.util.AppUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StandInServer;
import stub.StandInServer.Game;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTest {
	/**
	 * Names, versions and descriptions are read from these catalogue entries rather than
	 * hard-coded.
	 */
	static final Game BLOCKS = StandInServer.game("com.fendedex.demo.blocks");
	static final Game RACER = StandInServer.game("com.fendedex.demo.racer");
	static final Game QUEST = StandInServer.game("com.fendedex.demo.quest");

	/**
	 * Installs under the game's own package and name, at the version code the test chooses.
	 */
	void install(Game game, int versionCode) {
		install(game.pkg(), versionCode, game.name());
	}

	/** The download page's update tab, once the server's answer has arrived. */
	ListView openUpdates(int rows) {
		((RadioGroup) activity.findViewById(R.id.rgTopNav)).check(R.id.rbTopDownload);
		// The list fills in the background, so the wait needs both the request and the adapter
		// count; rows only get child views once the bottom tab shows the upgrade list, hence the
		// second wait on getChildCount.
		ListView updates = activity.findViewById(R.id.lvUpgradeList);
		Device.waitFor("the updates", 10000, () -> server.requests.stream().anyMatch(r -> r.startsWith("POST /SoftUpdate"))
				&& updates.getAdapter().getCount() == rows);
		((RadioGroup) activity.findViewById(R.id.rgBottomNav)).check(R.id.rbBottomNavUpgrade);
		Device.waitFor("the rows", 5000, () -> updates.getChildCount() == rows);
		return updates;
	}

	/**
	 * A ListView has children only for visible rows, indexed from the first visible one, so the
	 * adapter position is shifted by getFirstVisiblePosition.
	 */
	static View rowView(ListView list, int position, int id) {
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
	}

	static String text(ListView list, int position, int id) {
		return ((TextView) rowView(list, position, id)).getText().toString();
	}

	@Test
	public void newerGamesAreListedAndUpdated() throws Exception {
		// Blocks at 1 and racer at 3 are listed as older than the catalogue while quest at its
		// current version is not, giving two rows with blocks first.
		install(BLOCKS, 1);
		install(RACER, 3);
		install(QUEST, QUEST.versionCode());
		ListView updates = openUpdates(2);
		assertEquals(View.GONE, activity.findViewById(R.id.tvEmptyListNotice2).getVisibility());
		assertEquals(BLOCKS.name(), text(updates, 0, R.id.tvAppName));
		assertEquals("v0.1", text(updates, 0, R.id.tvCurVersion));
		assertEquals("v" + BLOCKS.versionName(), text(updates, 0, R.id.tvNewVersion));
		assertEquals(RACER.name(), text(updates, 1, R.id.tvAppName));

		// Each row explains itself, also after another row's text was read.
		rowView(updates, 0, R.id.btnUpgradeDiscription).performClick();
		PopupWindow about = shadowOf(app).getLatestPopupWindow();
		assertEquals(BLOCKS.description(), ((TextView) about.getContentView().findViewById(R.id.tvUpgradeDescription)).getText().toString());
		about.getContentView().findViewById(R.id.btnClosePopupWindow).performClick();
		assertFalse(about.isShowing());
		// After the popup closes the rows are rebound, and row 1's description button must still
		// be visible and open racer's text in the same popup.
		updates.invalidateViews();
		Device.waitFor("the rows again", 2000, () -> true);
		assertEquals(View.VISIBLE, rowView(updates, 1, R.id.btnUpgradeDiscription).getVisibility());
		rowView(updates, 1, R.id.btnUpgradeDiscription).performClick();
		assertEquals(RACER.description(), ((TextView) about.getContentView().findViewById(R.id.tvUpgradeDescription)).getText().toString());
		about.dismiss();

		// "更新" downloads the newer version: the row follows it to "安装".
		server.bytesPerSecond = 50000;
		// Throttling keeps the download running long enough to see "下载中"; the row then follows the
		// state through to "安装".
		rowView(updates, 0, R.id.btnUpgrade).performClick();
		Device.waitFor("downloading", 5000, () -> "下载中".equals(text(updates, 0, R.id.btnUpgrade)));
		server.bytesPerSecond = 0;
		waitState(app, BLOCKS, 3);
		Device.waitFor("install", 5000, () -> "安装".equals(text(updates, 0, R.id.btnUpgrade)));

		// A long press ticks a row; "一键更新" updates the ticked ones.
		View racerRow = updates.getChildAt(1 - updates.getFirstVisiblePosition());
		updates.getOnItemLongClickListener().onItemLongClick(updates, racerRow, 1, 1);
		assertTrue(((CheckBox) rowView(updates, 1, R.id.cbItemId)).isChecked());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llUpgradeViewEditButtons).getVisibility());
		activity.findViewById(R.id.btnUpgradeAll).performClick();
		waitState(app, RACER, 3);
		assertArrayEquals(server.file("/files/" + RACER.pkg() + "-" + RACER.versionCode() + ".apk"), Files.readAllBytes(apk(RACER).toPath()));
	}

	/**
	 * The apk is named package, dot, versionCode, dot apk in the apk folder.
	 */
	File apk(Game game) {
		return new File(AppUtil.getApkDir(app), game.pkg() + "." + game.versionCode() + ".apk");
	}

	@Test
	public void onMobileDataAnUpdateAsksFirst() throws Exception {
		install(RACER, 3);
		ListView updates = openUpdates(1);
		Device.setNetwork(ConnectivityManager.TYPE_MOBILE);
		Device.waitFor("the mobile network", 5000, () -> app.getNetType() == cn.fendedex.gameclient.net.NetType.NET_3G);
		// On mobile data the button asks first: the second button cancels, leaving "更新" and state
		// -1, and the first starts the download.
		rowView(updates, 0, R.id.btnUpgrade).performClick();
		popupButton(R.id.messageBoxBtn2).performClick();
		Device.waitFor("the row", 2000, () -> "更新".equals(text(updates, 0, R.id.btnUpgrade)));
		assertEquals(-1, app.getDbHelper().getState(RACER.pkg(), RACER.versionCode()));
		server.bytesPerSecond = 50000;
		rowView(updates, 0, R.id.btnUpgrade).performClick();
		popupButton(R.id.messageBoxBtn1).performClick();
		Device.waitFor("downloading", 5000, () -> "下载中".equals(text(updates, 0, R.id.btnUpgrade)));
		server.bytesPerSecond = 0;
		waitState(app, RACER, 3);
	}

	@Test
	public void noUpdateShowsTheNotice() throws Exception {
		// With no game installed by this test, the answer yields no rows and the empty notice
		// shows.
		openUpdates(0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmptyListNotice2).getVisibility());
	}

	@Test
	public void theRefreshAfterTheSplashNotifiesAndTheNotificationOpensTheTab() throws Exception {
		install(RACER, 3);
		// Advances the main looper ten seconds so the splash ends and the refresh after it can
		// post the notification.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Device.waitFor("the notification", 10000, () -> shadowOf(nm).getNotification(2249981) != null);
		Notification notice = shadowOf(nm).getNotification(2249981);
		assertEquals("您有1款游戏可以更新", notice.tickerText.toString());
		// The notification's saved intent is handed to the home activity via newIntent, which must
		// switch the pager to screen 2 and show the upgrade container.
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		Device.home().newIntent(open);
		assertEquals(2, ((cn.fendedex.gameclient.activityauxiliary.FendeDexPagerLayout) activity.findViewById(R.id.viewPager)).getCurrentScreen());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlUpgradeContainerView).getVisibility());
	}

	@Test
	public void aNewerClientIsOfferedAtStartAndInstalled() throws Exception {
		// The start only offers the client upgrade because auto_check_new_version is turned on
		// before the relaunch.
		app.getSharedPreferences("FendeDexClient", 0).edit().putBoolean("auto_check_new_version", true).commit();
		activity = Device.launch().get();
		Device.waitFor("the offer", 10000, () -> {
			PopupWindow offer = shadowOf(app).getLatestPopupWindow();
			return offer != null && offer.isShowing() && "版本升级".equals(((TextView) popupButton(R.id.tvTitle)).getText().toString());
		});
		assertEquals(StandInServer.CLIENT_DESCRIPTION, ((TextView) popupButton(R.id.tvMsg)).getText().toString());
		assertEquals("立即升级", ((Button) popupButton(R.id.messageBoxBtn1)).getText().toString());
		popupButton(R.id.messageBoxBtn1).performClick();
		// The client apk lands as _upgrade.apk in the upgrade folder; peek waits without
		// consuming, so getNextStartedActivity can then read the ACTION_VIEW intent's file URI.
		File upgrade = new File(AppUtil.getUpgradeDir(app), "_upgrade.apk");
		Device.waitFor("the installer", 15000, () -> {
			Intent next = shadowOf(app).peekNextStartedActivity();
			return next != null && Intent.ACTION_VIEW.equals(next.getAction());
		});
		assertEquals("file://" + upgrade.getPath(), shadowOf(app).getNextStartedActivity().getDataString());
		assertArrayEquals(server.file("/files/client-" + StandInServer.CLIENT_VERSION_CODE + ".apk"), Files.readAllBytes(upgrade.toPath()));
	}

	@Test
	public void settingsChecksForANewVersion() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btnCheckNewVersion).performClick();
		Device.waitFor("the offer", 10000, () -> popupButton(R.id.messageBoxBtn1) != null
				&& "立即升级".equals(((Button) popupButton(R.id.messageBoxBtn1)).getText().toString()));
		assertEquals(StandInServer.CLIENT_DESCRIPTION, ((TextView) popupButton(R.id.tvMsg)).getText().toString());
		popupButton(R.id.messageBoxBtn2).performClick();

		// Once this client is the newest, it says so.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = StandInServer.CLIENT_VERSION_CODE;
		settings.findViewById(R.id.btnCheckNewVersion).performClick();
		Device.waitFor("the answer", 10000, () -> popupButton(R.id.messageBoxBtn1) != null
				&& ((TextView) popupButton(R.id.tvMsg)).getText().toString().startsWith("当前版本是最新版本"));
	}
}
