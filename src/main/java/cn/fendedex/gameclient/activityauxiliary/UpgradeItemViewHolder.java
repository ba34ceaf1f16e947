/*
 * Holds the views of one upgrade-list row, so UpgradeListAdapter.getView reaches them through the
 * row's tag instead of looking them up on every bind.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class UpgradeItemViewHolder {
	final UpgradeListAdapter adapter;
	TextView nameText;
	TextView currentVersionText;
	TextView newVersionText;
	Button upgradeButton;
	ImageView icon;
	CheckBox checkBox;    		
	View divider;
	Button descriptionButton;
	
	UpgradeItemViewHolder(UpgradeListAdapter outer) {
		this.adapter = outer;
	}
}
