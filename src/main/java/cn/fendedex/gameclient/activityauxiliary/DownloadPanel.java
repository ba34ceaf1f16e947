/*
 * Drives a download screen with two containers, a task list and an upgrade list, switched by a
 * bottom radio group. Adapter positions 1 to n hold the n downloading tasks and positions from n+2
 * on hold the completed ones. Download service callbacks locate the matching ItemHolder, by
 * scanning downloadingTasks or through taskMap, and repaint its row through the show*State
 * methods; each of these stores an action code in the title view's tag. A click on the row button
 * reads that code back, and performAction pauses, resumes, installs or launches. Long clicks and
 * checkboxes fill checkedStates and checkedCount, which drive the delete bar and deleteSelected.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.fendedex.gameclient.HomeActivity;
import cn.fendedex.gameclient.R;
import cn.fendedex.gameclient.download.DownloadTask;
import cn.fendedex.gameclient.image.ItemHolder;
import cn.fendedex.gameclient.image.DownloadStateListener;
import cn.fendedex.gameclient.net.NetService;
import cn.fendedex.gameclient.net.NetType;
import cn.fendedex.gameclient.service.DownloadService;
import cn.fendedex.gameclient.util.AppUtil;
import cn.fendedex.gameclient.util.ExecutorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPanel extends AuxiliaryBase implements
		View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemLongClickListener,
		CompoundButton.OnCheckedChangeListener,
		RadioGroup.OnCheckedChangeListener, DownloadStateListener {
	/**
	 * Entry 0 is the downloading-tab label and entry 1 the downloaded-tab label; both hold a count
	 * in parentheses.
	 */
	List<String> tabTitles = new ArrayList<String>();
	List downloadingTasks;
	List completedTasks;
	ListView listView;

	public View downloadContainer;
	public View upgradeContainer;
	private View currentContainer;

	/**
	 * Its positions are the ones that removeTaskAt, isPositionVisible and checkedStates index by.
	 */
	HomeDownloadAdapter listAdapter;
	/**
	 * True only while a scroll is in progress away from both ends of the list; set in
	 * onScrollStateChanged.
	 */
	boolean scrolling;
	/**
	 * Number of true entries in checkedStates; the delete bar is shown exactly while it is above
	 * zero.
	 */
	int checkedCount;

	private View deleteBar;
	/**
	 * One Boolean per row, kept in step with the lists: addTask inserts at 0 and the removal paths
	 * remove at the same index.
	 */
	List checkedStates;
	private RadioGroup bottomNav;
	

	/**
	 * Keyed by pkgName concatenated with versionCode as a string, e.g. "a.b" and 12 give "a.b12";
	 * removeTaskByKey and deleteSelected remove the matching entry.
	 */
	protected Map taskMap = new HashMap();
	NotificationManager notificationManager;
	PendingIntent pendingIntent;

	DownloadService downloadService;
	View loadingWheel;
	UpgradeListController upgradeController;

	Map appsByCategory;
	List sortedCategories;
	/**
	 * Maps a package name to an object whose "versionCode" is the newest version offered;
	 * hasVersionInfo and onPackageAdded read it.
	 */
	JSONObject versionJson;

	public DownloadPanel(HomeActivity parent, CustomView view) {
		super(parent, view);

		initViews();
		initDownloadService();
	}

	/**
	 * Maps an adapter position to a list index, skipping the header at 0 and the one at n+1. With
	 * 3 downloading tasks, position 2 removes downloading index 1, and position 5 becomes 5 - 4 =
	 * 1 and removes completed index 0.
	 */
	private void removeTaskAt(int position) {
		if (position < downloadingTasks.size() + 1)
			downloadingTasks.remove(position - 1);
		else {
			position -= downloadingTasks.size() + 1;
			completedTasks.remove(position - 1);
		}
	}

	/**
	 * Posts the icon refresh to the UI thread only when the row is on screen; off-screen rows pick
	 * up the new icon when they are bound again.
	 */
	private void refreshVisibleTask(int position, ItemHolder task) {
		if (isPositionVisible(position))
			application.runOnUiThread(new ShowIconAction(this, task));
	}

	void updateTaskIcon(ItemHolder holder,
			ListItemViews views) {
		// loadLocalIcon clears iconDestFile when the file won't decode, so the second check then
		// falls through to the installed package's icon.
		try {
			if (holder.downloadTask.iconDestFile != null)
				loadLocalIcon(holder, views);

			if (holder.downloadTask.iconDestFile == null) {
				PackageInfo packageInfo = packageManager.getPackageInfo(
						holder.downloadTask.pkgName, 0);
				views.icon.setImageDrawable(packageInfo.applicationInfo
						.loadIcon(packageManager));
			}
		} catch (Exception e) {
			// Any failure, including NameNotFoundException for a package that isn't installed,
			// leaves the default icon.
			views.icon.setImageResource(R.drawable.default_icon);
		}
	}

	void showDisconnectedState(ListItemViews views) {
		if (views == null)
			return;

		views.actionButton.setVisibility(View.VISIBLE);
		views.progressBar.setVisibility(View.VISIBLE);
		views.subtitle.setText("已断开连接");
		views.subtitle.setTextColor(0xffea5018);
		views.actionButton.setBackgroundResource(R.drawable.btn_resume_selector);
		// Tag 2 makes a button click resume the task in performAction.
		views.title.setTag(Integer.valueOf(2));
	}

	void showProgress(ListItemViews views, long cur, long max) {
		if (views == null)
			return;

		views.progressBar.setVisibility(View.VISIBLE);

		if (max > 0) {
			// Float division: 256 of 1024 bytes gives 25.0. When max is zero, only the bar is
			// reset and the texts keep their old values.
			float progress = cur * 100f / max;
			views.status.setText(AppUtil.decimalFormat.format(progress) + "%");
			views.progressBar.setProgress((int) progress);
			views.subtitle.setText(AppUtil.formatFileSize(cur) + "/"
					+ AppUtil.formatFileSize(max));
		} else
			views.progressBar.setProgress(0);

		views.actionButton.setBackgroundResource(R.drawable.btn_stop_selector);
		// Tag 1 makes a button click pause the task.
		views.title.setTag(Integer.valueOf(1));
	}

	/**
	 * Searches only the downloading list and stops at the first match; the index passed on is the
	 * list index, not the adapter position.
	 */
	void findTaskAndApply(String pkgName, int versionCode,
			ItemBinder bindItem) {
		if (downloadingTasks != null) {
			for (int i = 0; i < downloadingTasks.size(); i++) {
				ItemHolder holder = (ItemHolder) downloadingTasks.get(i);
				if (pkgName.equals(holder.downloadTask.pkgName)
						&& versionCode == holder.downloadTask.versionCode) {
					bindItem.bindItem(holder, i);
					break;
				}
			}
		}
	}

	private void deleteFiles(String destFile, String destIcon) {
		if (destFile != null) {
			File file = new File(destFile);
			if (file.exists() && file.isFile())
				file.delete();
		}

		if (destIcon != null) {
			File file = new File(destIcon);
			if (file.exists() && file.isFile())
				file.delete();
		}
	}

	/**
	 * The bar slides in only on the 0 to 1 transition and out only on 1 to 0, so the intermediate
	 * counts don't replay the animation.
	 */
	private void updateSelectionBar(boolean add) {
		if (add) {
			checkedCount++;
			if (checkedCount == 1) {
				deleteBar.setVisibility(View.VISIBLE);
				deleteBar.startAnimation(AppUtil.slideInFromBottom);
			}
		} else {
			checkedCount--;
			if (checkedCount == 0) {
				deleteBar.setVisibility(View.GONE);
				deleteBar.startAnimation(AppUtil.slideOutToBottom);
			}
		}
	}

	private boolean hasVersionInfo(String pkgName) {
		return versionJson != null && versionJson.has(pkgName);
	}

	private void loadLocalIcon(ItemHolder task,
			ListItemViews dtListItemViews) {
		if (dtListItemViews != null) {
			Bitmap bitmap = BitmapFactory.decodeFile(task.downloadTask.iconDestFile);
			// A null bitmap means the file is missing or not an image; clearing the path keeps
			// later binds from retrying it.
			if (bitmap != null) {
				dtListItemViews.icon.setImageBitmap(bitmap);
				dtListItemViews.icon.setTag(bitmap);
			} else
				task.downloadTask.iconDestFile = null;
		}
	}

	/**
	 * Inclusive on both ends, compared against adapter positions.
	 */
	final boolean isPositionVisible(int position) {
		return position >= listView.getFirstVisiblePosition()
				&& position <= listView.getLastVisiblePosition();
	}

	void showDownloadingState(ItemHolder task,
			ListItemViews views) {
		if (views == null || downloadService == null)
			return;

		views.actionButton.setVisibility(View.VISIBLE);
		views.progressBar.setVisibility(View.VISIBLE);
		views.subtitle.setTextColor(0xff6ca82f);
		// Live figures from the service win; the stored downloadedBytes and fileLength are used
		// only when the service has no total for the task.
		long[] progress = downloadService.getTaskProgress(task.downloadTask.pkgName,
				task.downloadTask.versionCode);

		if (progress != null && progress[1] > 0) {
			// The product and quotient are long, so the percentage is whole before it becomes a
			// float: 700 of 1000 bytes gives 70.
			float current = progress[0] * 100 / progress[1];
			views.status.setText(AppUtil.decimalFormat.format(current) + "%");
			views.progressBar.setProgress((int) current);
			views.subtitle.setText(AppUtil.formatFileSize(progress[0]) + "/"
					+ AppUtil.formatFileSize(progress[1]));
		} else if (task.downloadTask.fileLength > 0) {
			// Same long arithmetic as above; neither branch runs when no total is known, so the
			// row keeps its previous texts.
			float current = task.downloadTask.downloadedBytes * 100
					/ task.downloadTask.fileLength;
			views.status.setText(AppUtil.decimalFormat.format(current) + "%");
			views.progressBar.setProgress((int) current);
			views.subtitle.setText(AppUtil.formatFileSize(task.downloadTask.downloadedBytes)
					+ "/" + AppUtil.formatFileSize(task.downloadTask.fileLength));
		}

		views.actionButton.setBackgroundResource(R.drawable.btn_stop_selector);
		views.title.setTag(Integer.valueOf(1));
	}

	private void showInstalledState(ItemHolder task,
			ListItemViews views) {
		if (views == null)
			return;

		views.subtitle.setText("下载成功");
		views.subtitle.setTextColor(0xff6ca82f);
		views.status.setText(AppUtil.formatFileSize(task.downloadTask.fileLength));
		views.progressBar.setVisibility(View.GONE);

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					task.downloadTask.pkgName, 0);
			// An installed version at least as new as the download shows the launch button (tag
			// 4). An older installed version gets the upgrade button with tag 3, so the click
			// installs the downloaded file.
			if (task.downloadTask.versionCode <= packageInfo.versionCode) {
				views.subtitle.setText("已安装");
				views.title.setTag(Integer.valueOf(4));
				views.actionButton
						.setBackgroundResource(R.drawable.btn_startup_selector);
				views.actionButton.setVisibility(View.VISIBLE);
			} else {
				views.actionButton.setVisibility(View.VISIBLE);
				views.actionButton
						.setBackgroundResource(R.drawable.btn_upgrade_selector);
				views.title.setTag(Integer.valueOf(3));
			}
		} catch (PackageManager.NameNotFoundException e) {
			views.actionButton.setVisibility(View.VISIBLE);
			views.actionButton
					.setBackgroundResource(R.drawable.btn_install_selector);
			views.title.setTag(Integer.valueOf(3));
		}
	}

	void showPausedState(ItemHolder holder,
			ListItemViews views) {
		if (views == null)
			return;

		views.actionButton.setVisibility(View.VISIBLE);
		views.progressBar.setVisibility(View.VISIBLE);

		// With a known size the paused row shows the percentage; with bytes but no size it shows
		// only the paused label; with nothing downloaded it says the download is paused.
		if (holder != null && holder.downloadTask.fileLength > 0) {
			views.subtitle.setText("已暂停");
			float current = holder.downloadTask.downloadedBytes * 100
					/ holder.downloadTask.fileLength;
			views.status.setText(AppUtil.decimalFormat.format(current) + "%");

			views.progressBar.setProgress((int) current);
		} else if (holder != null && holder.downloadTask.downloadedBytes > 0)
			views.subtitle.setText("已暂停");
		else
			views.subtitle.setText("暂停下载");

		views.subtitle.setTextColor(0xffea5018);
		views.actionButton.setBackgroundResource(R.drawable.btn_resume_selector);
		views.title.setTag(Integer.valueOf(2));
	}

	void showWaitingState(ItemHolder task,
			ListItemViews views) {
		if (views == null)
			return;

		views.actionButton.setVisibility(View.VISIBLE);
		views.progressBar.setVisibility(View.VISIBLE);

		// The bar reflects bytes already on disk from an earlier run, while the status text always
		// reads 0.0%.
		if (task != null && task.downloadTask.fileLength > 0)
			views.progressBar.setProgress((int) (task.downloadTask.downloadedBytes
					* 100 / task.downloadTask.fileLength));
		else
			views.progressBar.setProgress(0);

		views.subtitle.setText("等待下载...");
		views.subtitle.setTextColor(0xff6ca82f);
		views.status.setText("0.0%");
		views.actionButton.setBackgroundResource(R.drawable.btn_stop_selector);
		views.title.setTag(Integer.valueOf(1));
	}

	void bindTaskState(ItemHolder holder,
			ListItemViews views) {
		// Download states 0 to 4 are waiting, downloading, paused, completed and disconnected; any
		// other value leaves the row as it was bound.
		switch (holder.downloadTask.state) {
		case 0:
			showWaitingState(holder, views);
			break;
		case 1:
			showDownloadingState(holder, views);
			break;
		case 2:
			showPausedState(holder, views);
			break;
		case 3:
			showInstalledState(holder, views);
			break;
		case 4:
			showDisconnectedState(views);
			break;
		}
	}

	private void removeFromTaskMap(String pkgName, int versionCode) {
		taskMap.remove(pkgName + versionCode);
	}

	private ItemHolder findTask(String pkgName, int versionCode) {
		return (ItemHolder) taskMap.get(pkgName + versionCode);
	}

	/**
	 * currentContainer starts as the download container, so switchContainer and handleBackPressed
	 * assume the task list is showing first.
	 */
	private void initViews() {
		loadingWheel = view.findViewById(R.id.spinningWheelDownload);
		bottomNav = (RadioGroup) view.findViewById(R.id.rgBottomNav);
		bottomNav.setOnCheckedChangeListener(this);

		downloadContainer = view.findViewById(R.id.rlDownloadContainerView);
		upgradeContainer = view.findViewById(R.id.rlUpgradeContainerView);
		upgradeController = new UpgradeListController(activity, upgradeContainer);
		currentContainer = downloadContainer;
	}

	private void loadData() {
		// Only the first call shows the loading wheel and loads categories; when the installed
		// apps aren't cached yet, they load in the background before refreshConfig runs. Later
		// calls go straight to refreshConfig.
		if (sortedCategories == null) {
			loadingWheel.setVisibility(View.VISIBLE);
			sortedCategories = application.getSortedCategories();
			appsByCategory = application.getInstalledApps(false);
			if (appsByCategory == null)
				ExecutorUtil.execute(new LoadInstalledAppsTask(this));
			else
				refreshConfig();
		} else
			refreshConfig();
	}

	final void initListView() {
		listView = (ListView) this.view.findViewById(R.id.lvDownload);
		listView.setLongClickable(true);
		listView.setOnItemLongClickListener(this);
		listView.setOnScrollListener(this);

		deleteBar = view.findViewById(R.id.llDeleteWrapper);
		view.findViewById(R.id.btnDelete).setOnClickListener(this);

		// Registers for callbacks before the background load, so tasks reported while it runs
		// still reach the listener.
		downloadService.addListener(this);
		loadLocalTasks();
	}

	final void updateTabTitles() {
		// List.set needs the list to hold both entries already, so tabTitles must be filled before
		// this runs.
		if (tabTitles == null || completedTasks == null)// 数据未加载时
			return;

		tabTitles.set(0, "正在下载(" + downloadingTasks.size() + ")");
		tabTitles.set(1, "已下载(" + completedTasks.size() + ")");
	}

	private void initDownloadService() {
		DownloadService ds = application.getDownloadService();
		// With no service yet, registration is deferred to BindServiceAction once the service is
		// ready.
		if (ds == null)
			application.runWhenServiceReady(new BindServiceAction(this));
		else
			ds.addListener(this);
	}

	@Override
	public int onPackageAdded(String pkgName, int versionCode) {
		// Stays -1 when the package isn't found or the installed-app data isn't loaded; that value
		// is returned and also used as the taskMap lookup key.
		int installedVersionCode = -1;
		if (this.appsByCategory != null && application.getInstalledApps(false) != null) {
			// 删除已安装游戏的更新信息
			try {
				PackageInfo packageInfo = this.packageManager.getPackageInfo(
						pkgName, 0);
				installedVersionCode = packageInfo.versionCode;
				if (hasVersionInfo(pkgName)) {
					int newVersionCode = this.versionJson.getJSONObject(pkgName)
							.getInt("versionCode");
					// Dropping the entry once the installed version catches up removes the package
					// from the upgrade list.
					if (newVersionCode <= packageInfo.versionCode) {// 已经更新
						versionJson.remove(pkgName);
						upgradeController.removeItem(pkgName);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		try {
			ItemHolder holder = findTask(pkgName, installedVersionCode);
			if (holder != null) {
				// Completed rows start at adapter position n+2. The loop skips rows above the
				// screen and stops below it, so only a visible row is changed.
				int startIndex = downloadingTasks.size() + 2;
				int firstVisibleItem = listView.getFirstVisiblePosition();
				int lastVisibleItem = listView.getLastVisiblePosition();
				for (int i = 0; i < completedTasks.size(); i++) {
					if (startIndex + i < firstVisibleItem)
						continue;

					if (startIndex + i > lastVisibleItem)
						break;

					if (pkgName
							.equals(((ItemHolder) completedTasks.get(i)).downloadTask.pkgName)) {
						// The views changed are those of the holder found in taskMap, not of the
						// completed-list entry that matched.
						holder.views.subtitle.setText("已安装");
						holder.views.title.setTag(Integer.valueOf(4));
						holder.views.actionButton
								.setBackgroundResource(R.drawable.btn_startup_selector);
						holder.views.actionButton
								.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return installedVersionCode;
	}

	/**
	 * listView is null only before the first attach, so the setup below runs once. A later attach
	 * registers for download callbacks again, which onPause removed.
	 */
	@Override
	public void onAttach() {
		if (listView == null) {
			loadingWheel.setVisibility(View.VISIBLE);
			downloadService = application.getDownloadService();
			if (downloadService == null)
				application.runWhenServiceReady(new ServiceConnectedListener(
						this));
			else
				initListView();

			loadData();
		} else if (downloadService != null)
			downloadService.addListener(this);
	}

	/**
	 * bottomNav.check fires onCheckedChanged, which calls back here with the same container; that
	 * radio button is then already checked, so the cycle ends there.
	 */
	public void switchContainer(View container) {
		currentContainer.setVisibility(View.GONE);
		container.setVisibility(View.VISIBLE);
		currentContainer = container;
		switch (container.getId()) {

		case R.id.rlDownloadContainerView:
			bottomNav.check(R.id.rbBottomNavDownload);
			break;
		case R.id.rlUpgradeContainerView:
			bottomNav.check(R.id.rbBottomNavUpgrade);
			upgradeController.updateEmptyNotice();
			break;
		default:
			break;
		}
	}

	/**
	 * state is the action code from the title tag: 1 pauses, 2 resumes, 3 installs and 4 launches
	 * the installed app.
	 */
	protected void performAction(ItemHolder task, int state) {
		switch (state) {
		case 1:
			downloadService
					.pauseTask(task.downloadTask.pkgName, task.downloadTask.versionCode,
							true);
			break;
		case 2:
			NetType networkState = application.getNetType();
			if (networkState == NetType.UNAVAILABLE) {
				Toast.makeText(activity, "请确认开启网络连接后重试",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// On a non-Wi-Fi network, and while the "none_wifi_alert" preference is on (default
			// true), the user is asked first and ResumeTaskCallback carries the resume.
			if (networkState != NetType.WIFI
					&& AppUtil.getPrefBoolean(activity,
							"none_wifi_alert", true)) {
				activity.askDownloadOnMobile(0,
						new ResumeTaskCallback(this, task));
			} else {
				downloadService.resumeTask(task.downloadTask.pkgName,
						task.downloadTask.versionCode, true);
			}
			break;
		case 3:
			if (!AppUtil.isExternalStorageMounted()) {
				Toast.makeText(activity, "未找到存储卡,请启用后重试",
						Toast.LENGTH_SHORT).show();
				return;
			}
			activity.installPendingPackage(task.downloadTask.pkgName,
					task.downloadTask.destFile);
			break;
		case 4:
			Intent intent = packageManager
					.getLaunchIntentForPackage(task.downloadTask.pkgName);
			// A package with no launchable activity returns null, and nothing happens.
			if (intent != null)
				activity.startActivity(intent);
			break;
		default:
			break;
		}
	}

	public void addTask(DownloadTask task) {
		// Before the list is built there are no lists to insert into, so the task is not added
		// here.
		if (listView != null) {
			ItemHolder item = new ItemHolder(task);
			taskMap.put(task.pkgName + task.versionCode, item);
			// New tasks go to the top. checkedStates gets a false at the same index so that later
			// checks keep lining up with their rows.
			downloadingTasks.add(0, item);
			tabTitles.set(0, "正在下载(" + downloadingTasks.size() + ")");
			checkedStates.add(0, Boolean.valueOf(false));
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDownloadTotalKnown(String pkgName, int versionCode, long fileLength) {
		findTaskAndApply(pkgName, versionCode, new TotalKnownStep(this,
				fileLength));
	}

	@Override
	public void onDownloadProgress(String pkgName, int versionCode,
			long downloadedBytes, long fileLength) {
		findTaskAndApply(pkgName, versionCode, new ProgressStep(this,
				downloadedBytes, fileLength));
	}

	@Override
	public void onIconDownloaded(String pkgName, int versionCode, String iconDestFile) {
		// A null completedTasks means the local task list hasn't loaded yet.
		if (completedTasks == null)
			return;

		boolean binded = false;
		for (int j = 0; j < downloadingTasks.size(); j++) {// 查正在下载的任务
			ItemHolder task = (ItemHolder) downloadingTasks.get(j);
			if (pkgName.equals(task.downloadTask.pkgName)
					&& versionCode == task.downloadTask.versionCode) {
				task.downloadTask.iconDestFile = iconDestFile;
				// Downloading index j sits at adapter position j+1; completed index j sits at
				// n+2+j.
				refreshVisibleTask(j + 1, task);
				binded = true;
				break;
			}
		}
		if (!binded) {// 查已经下载完成的任务
			int index = downloadingTasks.size() + 2;
			for (int j = 0; j < completedTasks.size(); j++) {
				ItemHolder task = (ItemHolder) completedTasks.get(j);
				if (pkgName.equals(task.downloadTask.pkgName)
						&& versionCode == task.downloadTask.versionCode) {
					task.downloadTask.iconDestFile = iconDestFile;
					refreshVisibleTask(index + j, task);
					break;
				}
			}
		}
	}

	/**
	 * Returns the installed version code, or -1 when not installed, as after a removal. Visible
	 * completed rows of pkgName go back to the install state.
	 */
	@Override
	public int onPackageRemoved(String pkgName, int versionCode) {
		int installedVersionCode = -1;
		try {
			try {
				installedVersionCode = packageManager.getPackageInfo(pkgName, 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
			// Same visible-window scan as in onPackageAdded. The matching row returns to "download
			// succeeded" with the install button and tag 3.
			int startIndex = downloadingTasks.size() + 2;
			int firstVisibleItem = listView.getFirstVisiblePosition();
			int lastVisibleItem = listView.getLastVisiblePosition();
			for (int i = 0; i < completedTasks.size(); i++) {
				if (startIndex + i < firstVisibleItem)
					continue;

				if (startIndex + i > lastVisibleItem)
					break;
				ItemHolder task = (ItemHolder) completedTasks.get(i);
				if (pkgName.equals(task.downloadTask.pkgName)) {
					task.views.actionButton.setVisibility(View.VISIBLE);
					task.views.subtitle.setText("下载成功");
					task.views.actionButton
							.setBackgroundResource(R.drawable.btn_install_selector);
					task.views.title.setTag(Integer.valueOf(3));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return installedVersionCode;
	}

	public void refreshConfig() {
		// Version data is fetched in the background only when none is held or the network cache
		// has expired.
		if (versionJson == null || NetService.isCacheExpired())
			ExecutorUtil.execute(new CheckUpdateNotificationTask(this));
	}

	@Override
	public void onPause() {
		if (downloadService != null)
			downloadService.removeListener(this);
	}

	public void removeTaskByKey(String pkgName, int versionCode) {
		// The adapter index i is handed to removeTaskAt and checkedStates as a position.
		if (listAdapter != null && listAdapter.getCount() > 0) {
			for (int i = 0; i < listAdapter.getCount(); i++) {
				if (!(listAdapter.getItem(i) instanceof ItemHolder))
					continue;

				ItemHolder task = (ItemHolder) listAdapter.getItem(i);
				if (pkgName.equals(task.downloadTask.pkgName)
						&& versionCode == task.downloadTask.versionCode) {
					deleteFiles(task.downloadTask.destFile, task.downloadTask.iconDestFile);
					removeFromTaskMap(task.downloadTask.pkgName,
							task.downloadTask.versionCode);
					removeTaskAt(i);
					// The row's check goes with it, so later checks stay on their rows.
					if (i < checkedStates.size()
							&& ((Boolean) checkedStates.remove(i)).booleanValue())
						updateSelectionBar(false);
				}
			}

			updateTabTitles();
			listAdapter.notifyDataSetChanged();
		} else {
			// With no list to update, the task is looked up in the database so that its files and
			// map entry can still be removed.
			DownloadTask task = application.getDbHelper().findByPkgAndVersion(pkgName,
					versionCode);
			deleteFiles(task.destFile, task.iconDestFile);
			removeFromTaskMap(task.pkgName, task.versionCode);
		}
	}

	public void loadLocalTasks() {
		ExecutorUtil.execute(new LoadListTask(this));
	}

	/**
	 * Returns true when back was consumed: selections were cleared in the task list, or the
	 * upgrade list left edit mode.
	 */
	public boolean handleBackPressed() {
		boolean handled = false;
		if (currentContainer == downloadContainer) {
			if (checkedCount > 0) {
				for (int i = 0; i < checkedStates.size(); i++)
					checkedStates.set(i, false);

				checkedCount = 0;
				// Redraws the bound rows so their checkboxes show the cleared states.
				listView.invalidateViews();
				deleteBar.setVisibility(View.GONE);
				deleteBar.startAnimation(AppUtil.slideOutToBottom);

				handled = true;
			}
		} else if (currentContainer == upgradeContainer) {
			if (upgradeController != null)
				handled = upgradeController.dismissEditMode();
		}

		return handled;
	}

	public void deleteSelected() {
		deleteBar.setVisibility(View.GONE);
		deleteBar.startAnimation(AppUtil.slideOutToBottom);

		for (int i = 0; i < checkedStates.size(); i++) {
			if (!((Boolean) checkedStates.get(i)).booleanValue())
				continue;

			ItemHolder task = (ItemHolder) listAdapter.getItem(i);
			// Cancellation in the service runs on the executor, while the files are deleted on
			// this thread right away.
			ExecutorUtil.execute(new CancelItemTask(this, task));

			deleteFiles(task.downloadTask.destFile, task.downloadTask.iconDestFile);
			removeFromTaskMap(task.downloadTask.pkgName, task.downloadTask.versionCode);

			removeTaskAt(i);
			checkedStates.remove(i);
			// Removing at i shifts the next entry down to i, so i is stepped back to check it too.
			i--;
		}

		// Every checked row has been removed, so the count is reset rather than decremented.
		checkedCount = 0;
		updateTabTitles();
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDownloadPaused(String pkgName, int versionCode) {
		findTaskAndApply(pkgName, versionCode, new DownloadPausedStep(
				this));
	}

	@Override
	public void onDownloadStarted(String pkgName, int versionCode) {
		findTaskAndApply(pkgName, versionCode, new DownloadStartedStep(
				this));
	}

	@Override
	public void onDownloadCancelled(String pkgName, int versionCode) {
		upgradeController.markNotDownloaded(pkgName);
	}

	public void refreshAsync() {
		ExecutorUtil.execute(new VisibleItemsRefresher(this));
	}

	@Override
	public void onDownloadComplete(String pkgName, int versionCode) {
		// Moving the row between lists touches the views, so it is posted to the UI thread.
		application.runOnUiThread(new MoveToDoneAction(this, pkgName, versionCode));
		upgradeController.markDownloaded(pkgName);
	}

	@Override
	public void onDownloadFailed(String pkgName, int versionCode) {
		findTaskAndApply(pkgName, versionCode, new DownloadFailedStep(
				this));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only presses by the user change the count; checks set from code during binding or by
		// onItemLongClick only record the state. The checkbox's tag holds its row index.
		if (buttonView.isPressed())
			updateSelectionBar(isChecked);

		checkedStates.set(((Integer) buttonView.getTag()).intValue(),
				Boolean.valueOf(isChecked));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rbBottomNavDownload:
			switchContainer(downloadContainer);
			break;
		case R.id.rbBottomNavUpgrade:
			switchContainer(upgradeContainer);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnItemButton: {
			ItemHolder task = (ItemHolder) v.getTag();
			// Reads the action code written by the show*State method that last bound this row.
			int state = ((Integer) task.views.title.getTag()).intValue();
			performAction(task, state);
			break;
		}
		case R.id.btnDelete:
			deleteSelected();
			break;
		default:
			break;
		}
	}

	/*
	 * 长按列表项时切换其选中状态，并更新删除栏；
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		ListItemViews listItem = (ListItemViews) view.getTag();
		// Toggling from code doesn't count as a press, so the count is updated explicitly here.
		listItem.checkBox.setChecked(!listItem.checkBox.isChecked());
		updateSelectionBar(listItem.checkBox.isChecked());
		checkedStates.set(position, Boolean.valueOf(listItem.checkBox
				.isChecked()));
		return true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalCount) {
	}

	/*
	 * 滚动状态改变时触发，未处于中间滚动时刷新可见项；
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int newState) {
		// Example: a fling that reaches the top (first visible 0) counts as not scrolling, so the
		// visible rows are refreshed even while the list still moves.
		scrolling = (newState != SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() + 1 < view.getAdapter()
						.getCount() && view.getFirstVisiblePosition() > 0);

		if (!scrolling) {
			refreshAsync();
		}
	}

}
