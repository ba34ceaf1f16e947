/*
 * On each connectivity broadcast, detects the current network type and stores it on the
 * application. It then tells the web controller whether a network is available, which means any
 * type except UNAVAILABLE.
 */
package cn.fendedex.gameclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.fendedex.gameclient.net.NetType;
import cn.fendedex.gameclient.net.NetTypeDetector;

class NetworkStateReceiver extends BroadcastReceiver {
    final HomeActivity activity;

    NetworkStateReceiver(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetType netType = NetTypeDetector.getNetType(context);
        activity.app.setNetType(netType);
        activity.fendedexController.setNetworkAvailable(netType != NetType.UNAVAILABLE);
    }
}
