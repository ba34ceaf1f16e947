/*
 * Controls the upgrade list, a ListView of packages that have an upgrade. Each row can be upgraded
 * or installed or show its description in a popup, and long presses tick rows for a batch upgrade.
 * Upgrade data arrives as a JSON object keyed by package name. refreshList turns it into two
 * parallel lists, pkgNames and items, whose positions match the list rows. The ticked count drives
 * the edit buttons, and while any row is ticked, new data waits until the selection ends. Download
 * state changes set an item's state and post a redraw to the UI thread.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fendedex.gameclient.HomeActivity;
import cn.fendedex.gameclient.FendeDexClientApplication;
import cn.fendedex.gameclient.R;
import cn.fendedex.gameclient.database.DownloadDao;
import cn.fendedex.gameclient.download.DownloadTask;
import cn.fendedex.gameclient.util.AppUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeListController implements View.OnClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Download records: gives the state for a package and version code, and the finished
     * DownloadTask to install.
     */
    private DownloadDao dataManager;
    HomeActivity activity;
    /**
     * 升级列表json {packageName : json对象}
     */
    JSONObject upgradeJson;
    /**
     * 升级包名列表
     */
    List pkgNames = new ArrayList<>();
    /**
     * 升级item的状态,可以迅速的查询item的状态
     */
    List items;
    UpgradeListAdapter adapter;
    FendeDexClientApplication app;
    PackageManager packageManager;
    ListView listView;
    /**
     * 升级列表为空时的提示
     */
    TextView emptyNotice;
    /**
     * Created in showDescription the first time a non-empty description is shown, and reused after
     * that.
     */
    private PopupWindow descriptionPopup;
    private TextView descriptionText;
    private View editButtons;
    /**
     * Set to listView in the constructor; updateEmptyNotice makes it visible, and dismissEditMode
     * acts only when it is the list.
     */
    private View currentView;
    /**
     * Set by setUpgradeData while rows are ticked; refreshIfPending clears it and runs the
     * rebuild.
     */
    private boolean pendingRefresh;
    /**
     * Number of ticked rows: the edit buttons show when it goes from 0 to 1 and hide when it
     * returns to 0.
     */
    private int checkedCount;

    public UpgradeListController(HomeActivity activity, View page) {
        this.activity = activity;
        this.app = (FendeDexClientApplication) activity.getApplication();
        this.packageManager = app.getPackageManager();
        this.dataManager = app.getDbHelper();
        listView = (ListView) page.findViewById(R.id.lvUpgradeList);
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(this);
        emptyNotice = (TextView) page.findViewById(R.id.tvEmptyListNotice2);
        editButtons = page.findViewById(R.id.llUpgradeViewEditButtons);
        editButtons.findViewById(R.id.btnUpgradeAll).setOnClickListener(this);
        currentView = listView;
        adapter = new UpgradeListAdapter(this);
        listView.setAdapter(adapter);
    }

    /**
     * Finds the row's package JSON by position and shows its URL-decoded description in a
     * full-screen popup centred on the window; any failure is logged and nothing shows.
     */
    private void showDescription(int position) {
        try {
            String pkgName = (String) pkgNames.get(position);
            JSONObject pkgJson = upgradeJson.getJSONObject(pkgName);
            if (descriptionPopup == null && URLDecoder.decode(pkgJson.getString("description")).length() > 0) {
                LayoutInflater layoutInflater = LayoutInflater.from(activity);
                View view = layoutInflater.inflate(R.layout.message_box_upgrade_description, null);
                descriptionText = (TextView) view.findViewById(R.id.tvUpgradeDescription);
                view.findViewById(R.id.btnClosePopupWindow).setOnClickListener(this);
                descriptionPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                descriptionPopup.setAnimationStyle(R.style.alpha_transform_popup);
            }
            descriptionText.setText(URLDecoder.decode(pkgJson.getString("description")));
            descriptionPopup.showAtLocation(activity.getWindow().getDecorView().getRootView(), Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts one tick up or down. Only the steps from 0 to 1 and from 1 to 0 animate the buttons,
     * and the drop to 0 also applies a refresh that was held back.
     */
    void updateEditButtons(boolean checked) {
        if (checked) {
            if (++checkedCount == 1) {
                editButtons.setVisibility(View.VISIBLE);
                editButtons.startAnimation(AppUtil.slideInFromBottom);
            }
        } else {
            if (--checkedCount == 0) {
                editButtons.setVisibility(View.GONE);
                editButtons.startAnimation(AppUtil.slideOutToBottom);
                refreshIfPending();
            }
        }
    }

    /**
     * When this is the last ticked row, the change goes through updateEditButtons so the buttons
     * hide and any held refresh runs; otherwise the count just drops. A row that is not ticked is
     * left alone.
     */
    private void uncheckItem(int position) {
        UpgradeItemState item = (UpgradeItemState) items.get(position);
        if (item.checked) {
            item.checked = false;
            if (checkedCount == 1) {
                updateEditButtons(false);
            } else {
                checkedCount--;
            }
        }
    }

    /**
     * 更新pkgNames和items
     */
    private void refreshList() {
        // Rebuilds both lists from upgradeJson in key order and writes each key into its object as
        // pkgName. Download state maps to row state: no record (-1) gives 0, record state 3 gives
        // 2, and anything else gives 1. New UpgradeItemState objects replace the old ones along
        // with their checked flags, which is why setUpgradeData defers this while rows are ticked.
        pkgNames.clear();
        Iterator pkgNameKeys = upgradeJson.keys();
        items = new ArrayList<>(upgradeJson.length());
        while (pkgNameKeys.hasNext()) {
            String pkgName = (String) pkgNameKeys.next();
            try {
                JSONObject pkgJson = upgradeJson.getJSONObject(pkgName);
                pkgJson.put("pkgName", pkgName);
                pkgNames.add(pkgName);
                int versionCode = pkgJson.getInt("versionCode");
                int itemState = dataManager.getState(pkgName, versionCode);
                UpgradeItemState state;
                if (itemState == -1) {
                    state = new UpgradeItemState(this, (byte) 0);
                } else if (itemState == 3) {
                    state = new UpgradeItemState(this, (byte) 2);
                } else {
                    state = new UpgradeItemState(this, (byte) 1);
                }
                items.add(state);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The notice and adapter update are posted to the UI thread, and only while the list is
        // visible.
        if (listView.getVisibility() == View.VISIBLE) {
            app.runOnUiThread(new EmptyNoticeUpdater(this));
        }
    }

    /**
     * Starts a network-checked download for every ticked row and clears each flag. It then resets
     * the count directly rather than through updateEditButtons, so the held refresh is run here.
     */
    private void upgradeAll() {
        editButtons.setVisibility(View.GONE);
        editButtons.startAnimation(AppUtil.slideOutToBottom);
        for (int i = 0; i < items.size(); i++) {
            if (((UpgradeItemState) items.get(i)).checked) {
                String packageName = (String) adapter.getItem(i);
                try {
                    JSONObject jsonObject = upgradeJson.getJSONObject(packageName);
                    PackageInfo packageInfo = (PackageInfo) app.getInstalledPackageMap().get(packageName);
                    activity.startDownloadWithNetworkCheck(this, (UpgradeItemState) items.get(i), packageInfo, jsonObject, packageName);
                    ((UpgradeItemState) items.get(i)).checked = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        checkedCount = 0;
        refreshIfPending();
        listView.invalidateViews();
    }

    public void updateEmptyNotice() {
        // 更新当前页面为适当的View
        currentView.setVisibility(View.VISIBLE);
        // 当前页面为Empty时显示提示信息
        boolean isEmpty = false;
        // The notice shows only when the list is the current view and has no packages; any other
        // view hides it.
        switch (currentView.getId()) {
            case R.id.lvUpgradeList:
                isEmpty = pkgNames == null || pkgNames.size() == 0;
                break;
            default:
                isEmpty = false;
        }
        if (isEmpty) {
            emptyNotice.setVisibility(View.VISIBLE);
        } else {
            emptyNotice.setVisibility(View.GONE);
        }
    }

    /**
     * 设置某条item的状态
     */
    public void setItemState(UpgradeItemState item, byte state) {
        item.state = state;
        // Redraws rows directly, unlike markDownloaded and markNotDownloaded, which post the
        // redraw to the UI thread.
        listView.invalidateViews();
    }

    /**
     * Removes the first row whose package equals key from both lists at the same index, keeping
     * them aligned; an unknown key changes nothing but still notifies the adapter.
     */
    public void removeItem(String key) {
        for (int i = 0; i < pkgNames.size(); i++) {
            if (((String) pkgNames.get(i)).equals(key)) {
                pkgNames.remove(i);
                items.remove(i);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The refresh that setUpgradeData put off while rows were ticked.
     */
    private void refreshIfPending() {
        if (pendingRefresh) {
            pendingRefresh = false;
            refreshList();
        }
    }

    public void setUpgradeData(JSONObject pkgs) {
        // upgradeJson is replaced at once; only the rebuild of pkgNames and items waits.
        upgradeJson = pkgs;
        if (checkedCount > 0) {// 用户有选中的条目时，刷新推迟到编辑模式结束之后
            pendingRefresh = true;
        } else {
            refreshList();
        }
    }

    /**
     * Sets the matching row to state 2, the state refreshList gives a record in state 3, and posts
     * the redraw through the UI thread; unknown packages are ignored.
     */
    public void markDownloaded(String pkgName) {
        for (int i = 0; i < pkgNames.size(); i++) {
            if (((String) pkgNames.get(i)).equals(pkgName)) {
                UpgradeItemState item = (UpgradeItemState) items.get(i);
                item.state = 2;
                app.runOnUiThread(new InvalidateViewsTask(this));
                break;
            }
        }
    }


    /**
     * 关闭描述弹窗或退出编辑模式，有处理时返回true
     */
    public boolean dismissEditMode() {
        if (descriptionPopup != null && descriptionPopup.isShowing()) {
            descriptionPopup.dismiss();
            return true;
        } else {
            // Clearing the selection here resets the count, runs any held refresh and hides the
            // buttons.
            if (currentView == listView && checkedCount > 0) {
                for (int i = 0; i < items.size(); i++) {
                    ((UpgradeItemState) items.get(i)).checked = false;
                }
                checkedCount = 0;
                refreshIfPending();
                listView.invalidateViews();
                editButtons.setVisibility(View.GONE);
                editButtons.startAnimation(AppUtil.slideOutToBottom);
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the matching row to state 0, the same as a package with no download record.
     */
    public void markNotDownloaded(String pkgName) {
        for (int i = 0; i < pkgNames.size(); i++) {
            if (((String) pkgNames.get(i)).equals(pkgName)) {
                UpgradeItemState item = (UpgradeItemState) items.get(i);
                item.state = 0;
                app.runOnUiThread(new InvalidateViewsTask(this));
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each clicked view is disabled while its case runs, and enabled again afterwards.
        v.setEnabled(false);
        switch (v.getId()) {
            case R.id.btnClosePopupWindow:
                descriptionPopup.dismiss();
                break;
            case R.id.btnUpgradeDiscription: {
                // Row buttons carry their list position as an Integer tag.
                showDescription(((Integer) v.getTag()).intValue());
                break;
            }
            case R.id.btnUpgrade: {
                try {
                    int position = ((Integer) v.getTag()).intValue();
                    String packageName = (String) pkgNames.get(position);
                    JSONObject jsonObject = upgradeJson.getJSONObject(packageName);
                    // The button text picks the action: 更新 starts a network-checked download and
                    // unticks the row, and any other text installs the finished download found for
                    // this package and version code.
                    if ("更新".equals(((Button) v).getText())) {
                        PackageInfo packageInfo = (PackageInfo) app.getInstalledPackageMap().get(packageName);
                        activity.startDownloadWithNetworkCheck(this, (UpgradeItemState) items.get(position), packageInfo, jsonObject, packageName);
                        uncheckItem(position);
                    } else {
                        DownloadTask task = dataManager.findByPkgAndVersion(
                                packageName, jsonObject.getInt("versionCode"));
                        activity.installPendingPackage(task.pkgName, task.destFile);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.btnUpgradeAll:
                upgradeAll();
                break;
        }
        v.setEnabled(true);
    }

    @Override
    public boolean onItemLongClick(AdapterView a, View v, int position, long id) {
        if (a == listView) {
            UpgradeItemViewHolder holder = (UpgradeItemViewHolder) v.getTag();
            CheckBox itemCbx = holder.checkBox;
            // A disabled checkbox leaves the long click unconsumed, and the row stays unticked.
            if (!itemCbx.isEnabled()) {
                return false;
            }
            // Toggles the row's checkbox and counts the change, then copies it into the row's item
            // state, which upgradeAll and dismissEditMode read.
            itemCbx.setChecked(!itemCbx.isChecked());
            updateEditButtons(itemCbx.isChecked());
            ((UpgradeItemState) items.get(position)).checked = itemCbx.isChecked();
        }
        return true;
    }
}
