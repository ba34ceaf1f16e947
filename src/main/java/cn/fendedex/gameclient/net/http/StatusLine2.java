package cn.fendedex.gameclient.net.http;

public class StatusLine2 {
    private int code;
    String reason;

    public StatusLine2(int code, String reason){
    	this.code = code;
    	this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
