/*
 * Callback with one hook for a popup opening and one for it closing.
 */
package cn.fendedex.gameclient.ui;

public interface PopupCallback {

	void onOpen();
	
	void onClose();
}
