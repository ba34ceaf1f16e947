package cn.fendedex.gameclient.bridge.xhr;

/**
 * The final state of a page's XMLHttpRequest, sent back through XMLHttpRequest.setProperties.
 */
class XhrResult {
	final int readyState;
	final int status;
	final String statusText;
	final String responseText;

	XhrResult(int readyState, int status, String statusText, String responseText) {
		this.readyState = readyState;
		this.status = status;
		this.statusText = statusText;
		this.responseText = responseText;
	}
}
