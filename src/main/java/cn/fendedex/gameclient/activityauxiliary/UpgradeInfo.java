/*
 * Pairs an installed package's PackageInfo with its ResourceInfo detail, plus a count that starts
 * at zero; all three fields are public and mutable.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.content.pm.PackageInfo;

import cn.fendedex.gameclient.model.ResourceInfo;

public class UpgradeInfo {
    public PackageInfo packageInfo;
    public ResourceInfo detail;
    public int count = 0;

    public UpgradeInfo(PackageInfo packageInfo, ResourceInfo detail) {
        this.packageInfo = packageInfo;
        this.detail = detail;
    }

}
