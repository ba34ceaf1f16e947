/*
 * Network kinds, each with a short code; both 2G kinds share the code "2g".
 */
package cn.fendedex.gameclient.net;

public enum NetType {
    WIFI("wifi"),
    NET_2G("2g"),
    NET_2G_WAP("2g"),
    NET_3G("3g"),
    UNAVAILABLE("unavailable"),
    ;

    private String code;

    NetType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
