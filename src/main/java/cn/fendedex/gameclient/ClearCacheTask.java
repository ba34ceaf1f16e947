/*
 * Clears the cache on a worker thread: it removes saved search history, deletes cached images and
 * web view databases, then posts ClearCacheCallback.
 */
package cn.fendedex.gameclient;

class ClearCacheTask implements Runnable {
	final SettingsActivity activity;

	ClearCacheTask(SettingsActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.prefs.edit().remove("search_history").commit();
		activity.clearCache();
		FendeDexClientApplication.getInstance().runOnUiThread(new ClearCacheCallback(this));
	}
}
