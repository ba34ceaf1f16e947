/*
 * Binds the controller's package names to upgrade rows that show an icon, the installed and new
 * versions, an action button and a description button. Row data comes from shared fields on
 * UpgradeListController: pkgNames gives the order, upgradeJson gives the new version and
 * description keyed by package name, and the app's installed-package map gives the icon, label and
 * current version. items holds one UpgradeItemState per row and grows as rows are bound. Checkbox
 * changes are written back to items, and user taps also make the controller refresh its edit
 * buttons. The upgrade and description buttons report to the controller, with the row position in
 * their tags.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fendedex.gameclient.R;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

class UpgradeListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	
	final UpgradeListController host;
	
	UpgradeListAdapter(UpgradeListController outer) {
		this.host = outer;
	}
	
	@Override
	public int getCount() {
		return host.pkgNames.size();
	}

	@Override
	public Object getItem(int position) {
		return host.pkgNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UpgradeItemViewHolder holder = null;
		// A new row gets its views and listeners wired once; a recycled row reuses them through
		// the holder in its tag.
		if(convertView == null) {						    		
			convertView = host.activity.getLayoutInflater().inflate(R.layout.home_mygame_upgrade_listview_item, null);
			holder = new UpgradeItemViewHolder(this);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.cbItemId);
			holder.divider = convertView.findViewById(R.id.vertical_divider);
			holder.icon = (ImageView)convertView.findViewById(R.id.ivAppIcon);
			holder.nameText = (TextView)convertView.findViewById(R.id.tvAppName);
			holder.currentVersionText = (TextView)convertView.findViewById(R.id.tvCurVersion);
			holder.newVersionText = (TextView)convertView.findViewById(R.id.tvNewVersion);
			holder.upgradeButton = (Button)convertView.findViewById(R.id.btnUpgrade);
			holder.upgradeButton.setOnClickListener(host);
			holder.descriptionButton = (Button)convertView.findViewById(R.id.btnUpgradeDiscription);
			holder.descriptionButton.setOnClickListener(host);
			holder.checkBox.setOnCheckedChangeListener(this);			
			convertView.setTag(holder);
		} else {			
			holder = (UpgradeItemViewHolder)convertView.getTag();
		}		
		
		// This appends at the end rather than at position, so items must already hold entries up
		// to position - 1. That holds when rows are first bound in ascending order; for example,
		// size 3 with position 3 appends index 3.
		if(position >= host.items.size()) {
			host.items.add(new UpgradeItemState(host, false));
		}

		UpgradeItemState state = (UpgradeItemState)host.items.get(position);
		// The position tag lets onCheckedChanged find the state. It is set before setChecked, so
		// the listener that setChecked fires on a recycled view updates the right entry.
		holder.checkBox.setTag(position);
		holder.checkBox.setChecked(state.checked);
						
		try {
			String pkgName = (String)getItem(position);    			
			// getJSONObject throws JSONException for a package with no entry; the exception is
			// caught below, and the row's views are then not updated.
			JSONObject info = host.upgradeJson.getJSONObject(pkgName);					
															
			if(info != null) {	
				PackageInfo pkgInfo = (PackageInfo)host.app.getInstalledPackageMap().get(pkgName);
				holder.icon.setImageDrawable(pkgInfo.applicationInfo.loadIcon(host.packageManager));
				holder.nameText.setText(host.packageManager.getApplicationLabel(pkgInfo.applicationInfo));

				holder.currentVersionText.setText("v"+pkgInfo.versionName);
				holder.newVersionText.setText("v"+info.getString("versionName"));							
				
				// state 0: not yet downloaded, 2: downloaded and ready to install, otherwise downloading
				if(state.state == 0) {

					holder.upgradeButton.setTag(position);
					holder.upgradeButton.setText("更新");	
					holder.upgradeButton.setEnabled(true);
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.divider.setVisibility(View.VISIBLE);
				} else if(state.state == 2) {
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.divider.setVisibility(View.VISIBLE);
					holder.upgradeButton.setTag(position);
					holder.upgradeButton.setText("安装");		
					holder.upgradeButton.setEnabled(true);
				} else {
					holder.upgradeButton.setText("下载中");		
					holder.upgradeButton.setEnabled(false);
					holder.checkBox.setVisibility(View.GONE);
					holder.divider.setVisibility(View.GONE);
				}
				// The description is URL-decoded before its length is tested, so the button shows
				// only for non-empty decoded text.
				if(URLDecoder.decode(info.getString("description")).length() > 0) {
					holder.descriptionButton.setVisibility(View.VISIBLE);
				}
				else {
					holder.descriptionButton.setVisibility(View.GONE);
				}
				holder.descriptionButton.setTag(position);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton btn, boolean checked) {
		// isPressed separates user taps from the setChecked call in getView, so only taps refresh
		// the controller. Both paths store the new value.
		if(btn.isPressed()) {		
			host.updateEditButtons(checked);
		}
		((UpgradeItemState)host.items.get((Integer)btn.getTag())).checked = checked;
	}
}
