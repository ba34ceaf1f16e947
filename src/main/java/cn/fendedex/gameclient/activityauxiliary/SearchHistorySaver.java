/*
 * Runnable that stores the popup's serialized search history in the private preferences under
 * search_history. The popup's dismiss hands it to ExecutorUtil. An empty history writes nothing.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.app.Activity;

class SearchHistorySaver implements Runnable {
	
	final SearchPopupWindow popup;
	
	SearchHistorySaver(SearchPopupWindow w) {
		this.popup = w;
	}

	@Override
	public void run() {
		String strHistory = this.popup.historyAdapter.serializeHistory();
		if(strHistory != null) {
			this.popup.activity.getSharedPreferences("FendeDexClient", Activity.MODE_PRIVATE).edit()
			.putString("search_history", 
					strHistory).commit();
		}
	}
}
