/*
 * Holds recent search words, most recent first, and feeds a filtered subset of them to a list that
 * ends with one extra row for clearing the history. The popup restores the words from preferences
 * through restoreHistory. addHistory moves an existing word to the front or inserts a new one
 * there, and filter rebuilds the shown rows from the history whenever the typed text changes.
 * serializeHistory joins the words with backticks so SearchHistorySaver can store them.
 * clearHistory also removes the stored preference key.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fendedex.gameclient.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.StringTokenizer;

class SearchHistoryAdapter extends BaseAdapter {
	
	final SearchPopupWindow popup;
	
	LinkedList<String> history = new LinkedList<String>();
	/**
	 * These are the rows the list shows; getCount, getItem and getView read this list and never
	 * read history.
	 */
	ArrayList<String> filtered = new ArrayList<String>();
	Comparator comparator = new LengthComparator(this);
		
	SearchHistoryAdapter(SearchPopupWindow outer) {
		this.popup = outer;
	}	
			
	public String serializeHistory() {
		// An empty history returns null rather than an empty string, so the saver writes nothing.
		// For example, [a, b] gives "a`b".
		if(this.history.size() > 0) {
			StringBuilder sb = new StringBuilder();
			int index = 0;
			for(String word : this.history) {
				sb.append(word);		
				index++;
				if(index < this.history.size()) {
					sb.append('`');
				}
			}	
			return sb.toString();
		}
		return null;
	}
	
	public void restoreHistory(String strHistory) {
		// StringTokenizer skips empty tokens, so "a``b" restores as [a, b].
		StringTokenizer tokenizer = new StringTokenizer(strHistory, "`");
		
		while(tokenizer.hasMoreTokens()) {
			this.history.add(tokenizer.nextToken());
		}
		this.notifyDataSetChanged();
	}
	
	public void clearHistory() {		
		this.history.clear();
		this.filtered.clear();
		this.notifyDataSetChanged();
		this.popup.activity.getSharedPreferences("FendeDexClient", Activity.MODE_PRIVATE).edit()
		.remove("search_history").commit();
	}
	
	public void addHistory(String word) {
		// An existing word moves to the front instead of being duplicated. Otherwise, once 20
		// words are held, the oldest (last) word is dropped before the new word goes first.
		int index = this.history.indexOf(word);
		if(index != -1) {
			this.history.addFirst(this.history.remove(index));
		} else {
			if(this.history.size() >= 20) {
				this.history.removeLast();
			} 		
			this.history.addFirst(word);
		}		
		
		this.notifyDataSetChanged();
	}
	
	public void filter(String word) {
		if(this.history.size() <= 0) {
			return;
		}
		if(word == null || word.length() == 0) {
			// The full list is rebuilt only when filtered holds fewer rows than history, which
			// avoids redundant refreshes.
			if(this.filtered.size() < this.history.size()) {
				this.filtered.clear();
				for(String str : history) {
					this.filtered.add(str);
				}
				this.notifyDataSetChanged();
			}				
		} else {
			if(this.filtered.size() > 0) {
				this.filtered.clear();
			}		
			
			for(String str : history) {
				if(str.contains(word)) {
					this.filtered.add(str);
				}
			}
			
			// Matches are put shortest first. Collections.sort is stable, so words of equal length
			// keep their recency order.
			if(this.filtered.size() > 1) {
				Collections.sort(this.filtered, this.comparator);
			}
			
			this.notifyDataSetChanged();
		}	
	}

	// one extra row at the end for the "clear history" entry
	@Override
	public int getCount() {		
		// This returns zero when nothing matches, so the clear row is hidden as well.
		return this.filtered.size() > 0 ? this.filtered.size() + 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return this.filtered.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = this.popup.activity.getLayoutInflater().inflate(R.layout.home_search_history_listview_item, null);
		}
		// The one position past the last match shows the clear-history label. getItem is not
		// called for that position, because filtered has no such index.
		if(position < this.filtered.size()) {
			((TextView)convertView).setText((String)this.getItem(position));
		} else {
			((TextView)convertView).setText("\uf8ff清空搜索记录");
		}				

		return convertView;
	}
	
}
