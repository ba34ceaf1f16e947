/*
 * Base for the helper objects of HomeActivity: the constructor keeps the activity and a CustomView
 * and takes the application and PackageManager from that activity, all for subclasses to use. The
 * lifecycle hooks do nothing here, the package added and removed hooks return -1, and
 * shouldShowMenu returns true, so a subclass overrides only what it needs.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.content.pm.PackageManager;

import cn.fendedex.gameclient.HomeActivity;
import cn.fendedex.gameclient.FendeDexClientApplication;

public abstract class AuxiliaryBase {
    protected HomeActivity activity;
    protected CustomView view;
    protected FendeDexClientApplication application;
    protected PackageManager packageManager;

    public AuxiliaryBase(HomeActivity activity, CustomView view) {
        this.activity = activity;
        this.view = view;
        // Throws ClassCastException unless the application is a FendeDexClientApplication.
        this.application = (FendeDexClientApplication) this.activity.getApplication();
        this.packageManager = activity.getPackageManager();
    }

    public void onPause() {
    }

    public void onDetach() {
    }

    public void onDestroy() {
    }

    public int onPackageRemoved(String pkgName, int versionCode) {
        return -1;
    }

    public int onPackageAdded(String pkgName, int versionCode) {
        return -1;
    }

    public boolean shouldShowMenu() {
        return true;
    }

    public void onAttach() {
    }

}
