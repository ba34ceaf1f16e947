/*
 * Settings screen with two saved toggles, a cache clear and a manual update check. Slow work goes
 * to ExecutorUtil tasks that report back on the UI thread. ClearCacheTask ends by enabling the
 * clear button again, and UpdateCheckTask ends by closing progressDialog and opening
 * messageDialog. updateRequest is shared with UpdateCheckTask so that the cancel button or the
 * back key can abort a check in flight. messageDialog serves both the upgrade offer and the
 * up-to-date notice, and its title tag tells onClick which one is open.
 */
package cn.fendedex.gameclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import cn.fendedex.gameclient.service.UpgradeService;
import cn.fendedex.gameclient.ui.MessageBox;
import cn.fendedex.gameclient.ui.SpinningPopup;
import cn.fendedex.gameclient.util.AppUtil;
import cn.fendedex.gameclient.util.ExecutorUtil;

import org.apache.http.client.methods.HttpGet;

public class SettingsActivity extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	
	/**
	 * Private preferences file "FendeDexClient", loaded in onCreate; ClearCacheTask also uses it
	 * to remove search_history.
	 */
	SharedPreferences prefs;
	Button clearCacheButton;
	SpinningPopup progressDialog;
	private MessageBox messageDialog;

	/**
	 * Set by UpdateCheckTask on the worker thread and cleared by cancelUpdateRequest on the UI
	 * thread; null means there is no check to abort.
	 */
	HttpGet updateRequest;
	
	final void showLatestVersionDialog() {
		if (null == messageDialog) {
			messageDialog = new MessageBox(this,this);
		}
		messageDialog.setTitle("版本升级");
		messageDialog.setButton1Text("取消");
		messageDialog.setMessage("当前版本是最新版本,不需要更新.");
		// A null tag marks this as the notice, so onClick only closes it when the first button is
		// pressed.
		messageDialog.setTitleTag(null);
		messageDialog.showPopup(false);
	}
	
	final void showUpgradeDialog(String message,String url) {
		if (null == messageDialog) {
			messageDialog = new MessageBox(this,this);
		}
		messageDialog.setTitle("版本升级");
		messageDialog.setButton1Text("立即升级");
		messageDialog.setButton2Text("取消升级");
		messageDialog.setMessage(message);
		// The download URL is carried on the title tag and read back when the first button is
		// pressed.
		messageDialog.setTitleTag(url);
		messageDialog.show();
	}
	
	/**
	 * Runs on a worker thread from ClearCacheTask. It deletes the image directory through AppUtil
	 * and both web view database files named here.
	 */
	final void clearCache() {
		AppUtil.deleteDirectory(AppUtil.getImageDir(SettingsActivity.this),false);
		deleteDatabase("webview.db");
		deleteDatabase("webviewCache.db");
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		switch (button.getId()) {
		case R.id.cbNoneWifiAlertSetting:
			prefs.edit().putBoolean("none_wifi_alert", isChecked).commit();
			break;
		case R.id.cbAutoCheckNewVersion:			
			prefs.edit().putBoolean("auto_check_new_version", isChecked).commit();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
			
		case R.id.messageBoxBtn1:
			messageDialog.dismiss();
			// Only the upgrade offer carries a URL, and the service receives it as the appUrl
			// extra.
			if (messageDialog.getTitleTag() != null) {
				//启动服务
				Intent intent = new Intent(this, UpgradeService.class);
				intent.putExtra("appUrl", (String)messageDialog.getTitleTag());
				startService(intent);
				Toast.makeText(this, "启动后台下载...", Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.messageBoxBtn2:
			messageDialog.dismiss();
			break;
			
		case R.id.btnClearCache:
			Toast.makeText(this, "开始清除缓存...", Toast.LENGTH_SHORT).show();
			// Stays disabled until ClearCacheCallback enables it, so a second tap cannot start a
			// clear that overlaps the first.
			clearCacheButton.setEnabled(false);
			ExecutorUtil.execute(new ClearCacheTask(this));
			break;
			
		case R.id.btnCheckNewVersion:
			//检测服务运行
			if (AppUtil.isServiceRunning(this,UpgradeService.class.getCanonicalName())) {
				Toast.makeText(this, "已启动后台下载,请稍候...", Toast.LENGTH_SHORT).show();
			} else {
				checkForUpdate();
			}			
			break;
			
		case R.id.btnSpinningPopupCancel:
			if (null != updateRequest) {
				cancelUpdateRequest();
			}
			progressDialog.dismiss();
			break;
		}
	}

	/**
	 * The caller must make sure updateRequest is non-null. UpdateCheckTask checks the nulled field
	 * after its request returns, so a cancelled check is never offered as an upgrade.
	 */
	private void cancelUpdateRequest() {

		if (!updateRequest.isAborted()) {
			updateRequest.abort();
		}
		updateRequest = null;
	}

	private void checkForUpdate() {

		showProgress("正在检查更新,请稍候...");
		ExecutorUtil.execute(new UpdateCheckTask(this));
	}

	/**
	 * Listeners are attached before prefs is loaded, but setChecked runs afterwards. So a listener
	 * call caused by restoring a value finds prefs set and writes the same value back. Both
	 * toggles default to true.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_main);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnCheckNewVersion).setOnClickListener(this);
		//缓存
		clearCacheButton = (Button) findViewById(R.id.btnClearCache);
		clearCacheButton.setOnClickListener(this);
		((CheckBox)findViewById(R.id.cbNoneWifiAlertSetting)).setOnCheckedChangeListener(this);
		((CheckBox)findViewById(R.id.cbAutoCheckNewVersion)).setOnCheckedChangeListener(this);
		
		prefs = getSharedPreferences("FendeDexClient",Context.MODE_PRIVATE);
		
		((CheckBox)findViewById(R.id.cbNoneWifiAlertSetting)).setChecked(prefs.getBoolean("none_wifi_alert", true));
		((CheckBox)findViewById(R.id.cbAutoCheckNewVersion)).setChecked(prefs.getBoolean("auto_check_new_version", true));		
	}

	/**
	 * Checks by calling dismiss(), so a true result also means the dialog has just been closed.
	 */
	private boolean isMessageDialogShowing() {

		if (messageDialog != null && messageDialog.dismiss()) {
			return true;
		}
		return false;
	}
	
	private boolean isProgressDialogShowing() {

		if (progressDialog != null && progressDialog.dismiss()) {
			return true;
		}
		return false;
	}

	/**
	 * Back closes the progress dialog first, aborting any pending check, and then the message
	 * dialog. Either one consumes the key; the activity handles it normally only when neither was
	 * dismissed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isProgressDialogShowing()){
				if (null != updateRequest) {
					cancelUpdateRequest();
				}
				return true;
			}	
			if (isMessageDialogShowing()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created once and reused; later calls only replace the message before showing the popup
	 * again.
	 */
	public void showProgress(String message){

		if (progressDialog == null) {
			progressDialog = new SpinningPopup(this,this,"取消");	
		}
		progressDialog.setMessage(message);
		progressDialog.show();
	}
}
