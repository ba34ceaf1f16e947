/*
 * Maps the device's active network, read from ConnectivityManager, to a NetType: Wi-Fi, 2G with or
 * without a WAP proxy, 3G, or unavailable.
 */
package cn.fendedex.gameclient.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetTypeDetector {
    /**
     * Returns UNAVAILABLE when there is no active network, when it is neither connected nor
     * roaming, or when its type is neither Wi-Fi nor mobile.
     */
    public static NetType getNetType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A roaming network counts even if isConnected is false.
        if (networkInfo != null && (networkInfo.isConnected() || networkInfo.isRoaming())) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetType.WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Only the 2G subtypes check for a WAP proxy. A newer subtype not listed here, such as
                // LTE, is a fast connection too.
                switch (networkInfo.getSubtype()) {
                    // The four 2G subtypes (1xRTT, CDMA, EDGE, GPRS) all return NET_2G_WAP when
                    // the extra info contains "wap", else NET_2G.
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return isWapProxy(networkInfo.getExtraInfo()) ? NetType.NET_2G_WAP : NetType.NET_2G;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return isWapProxy(networkInfo.getExtraInfo()) ? NetType.NET_2G_WAP : NetType.NET_2G;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return isWapProxy(networkInfo.getExtraInfo()) ? NetType.NET_2G_WAP : NetType.NET_2G;
                    // EVDO, UMTS and the HSPA subtypes return the same NET_3G that the default
                    // case would give them.
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return NetType.NET_3G;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return NetType.NET_3G;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return NetType.NET_3G;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return isWapProxy(networkInfo.getExtraInfo()) ? NetType.NET_2G_WAP : NetType.NET_2G;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return NetType.NET_3G;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return NetType.NET_3G;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return NetType.NET_3G;
                    default:
                        return NetType.NET_3G;
                }
            }
        }
        return NetType.UNAVAILABLE;
    }

    /**
     * The test is a case-sensitive substring match, e.g. "cmwap" gives true but "CMWAP" gives
     * false; null extra info gives false.
     */
    public static boolean isWapProxy(String extra) {
        boolean result = false;
        if (extra != null) {
            result = extra.contains("wap");
        }
        return result;
    }
}
