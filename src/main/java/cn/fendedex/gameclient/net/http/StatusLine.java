/*
 * Holds a response's code and reason. reason is package-visible and is read directly by
 * HttpResponse.toString.
 */
package cn.fendedex.gameclient.net.http;

public class StatusLine {
    private int code;
    String reason;

    public StatusLine(int code, String reason){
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
