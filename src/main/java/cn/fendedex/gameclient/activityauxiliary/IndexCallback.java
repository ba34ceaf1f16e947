/*
 * Callback that hands a listener the integer index of a selected item.
 */
package cn.fendedex.gameclient.activityauxiliary;

public interface IndexCallback {
	void onIndexSelected(int index);
}
