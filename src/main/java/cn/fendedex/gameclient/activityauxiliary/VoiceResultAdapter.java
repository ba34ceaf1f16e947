/*
 * Lists up to six recognizer results for the search popup, followed by a cancel row.
 * SearchPopupWindow fills it from showVoiceResults and empties it on cancel and on dismiss.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fendedex.gameclient.R;

import java.util.ArrayList;

class VoiceResultAdapter extends BaseAdapter {

	final SearchPopupWindow popup;
	ArrayList<String> results = new ArrayList<String>();
	
	VoiceResultAdapter(SearchPopupWindow outer) {
		this.popup = outer;
	}

	public void clearResults() {
		// A fresh list replaces the current one, so the list passed to setResults is not emptied
		// here.
		this.results = new ArrayList<String>();
		this.notifyDataSetChanged();
	}
	
	public void setResults(ArrayList<String> results) {
		this.results = results;
		// The caller's list itself is trimmed from the end. For example, 9 results keep the first
		// 6, which gives 7 rows including cancel.
		while(this.results.size() > 6) {
			this.results.remove(this.results.size() - 1);
		}
		this.notifyDataSetChanged();
	}
	
	// one extra row at the end for the "cancel" entry
	@Override
	public int getCount() {
		// This returns zero when there are no results, which hides the cancel row as well.
		return this.results.size() > 0 ? this.results.size() + 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return this.results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = this.popup.activity.getLayoutInflater().inflate(R.layout.home_search_voice_listview_item, null);
		}
		// Positions past the results are the cancel row; getItem is not called for it.
		if(position < this.results.size()) {
			((TextView)convertView).setText((String)this.getItem(position));
			// The layout's colour, which a recycled cancel row had changed.
			((TextView)convertView).setTextColor(0xFF222222);
		} else {
			((TextView)convertView).setText("取消本次搜索");
			((TextView)convertView).setTextColor(Color.WHITE);
		}				

		return convertView;
	}
}
