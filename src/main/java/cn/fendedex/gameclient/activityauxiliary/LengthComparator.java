/*
 * Comparator that orders strings by length alone, shortest first, and is used to sort matching
 * search-history entries. Strings of equal length compare as 0.
 */
package cn.fendedex.gameclient.activityauxiliary;

import java.util.Comparator;

class LengthComparator implements Comparator {

	final SearchHistoryAdapter adapter;
	
	LengthComparator(SearchHistoryAdapter outer) {
		this.adapter = outer;
	}
			
	/**
	 * Example: "ab" against "abc" gives -1, and "abc" against "xyz" gives 0.
	 */
	public int compareByLength(String obj0, String obj1) {
		int result = 0;
		if(obj0.length() < obj1.length()) {
			result = -1;
		} else if(obj0.length() > obj1.length()) {
			result = 1;
		}
		return result;
	}
	
	@Override
	public int compare(Object obj0, Object obj1) {
		return this.compareByLength((String)obj0, (String)obj1);
	}		
}
