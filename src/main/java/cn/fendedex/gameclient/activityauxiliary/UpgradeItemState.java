/*
 * Per-row state for the upgrade list: a download-state byte read by UpgradeListAdapter and the
 * checkbox flag. The boolean constructor leaves the state at 0.
 */
package cn.fendedex.gameclient.activityauxiliary;

public class UpgradeItemState {
		
	final UpgradeListController host;
	
	byte state;
	boolean checked;
	
	UpgradeItemState(UpgradeListController outer, byte state) {
		this.host = outer;
		this.state = state;
	}

	UpgradeItemState(UpgradeListController outer, boolean checked) {
		this.host = outer;
		this.checked = checked;
	}
}
