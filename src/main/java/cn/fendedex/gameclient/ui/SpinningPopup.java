/*
 * A full-screen PopupWindow, inflated from the spinning_popup_window layout, that shows a message
 * and a cancel button inside a button layout. Only the caller's listener is attached to the cancel
 * button. showPopup shows the popup centred when it is not already showing and can hide the whole
 * button layout; dismiss closes it when it is showing. Both return whether anything changed.
 */
package cn.fendedex.gameclient.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fendedex.gameclient.R;

/**
 * 弹窗旋转动画，点击取消按钮加关闭提示框
 * 
 */
public class SpinningPopup {

	private TextView messageView;
	private Button cancelButton;

	private Activity activity;
	private PopupWindow popup;

	public SpinningPopup(Activity activity,
			View.OnClickListener onCancelButtonClickListener, String buttonText) {
		// The message passed on is null, so the message view starts empty until setMessage is
		// called.
		this(activity, onCancelButtonClickListener, null, buttonText);
	}

	public SpinningPopup(Activity activity,
			View.OnClickListener onCancelButtonClickListener, String message,
			String buttonText) {
		this.activity = activity;
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		View pop = layoutInflater.inflate(R.layout.spinning_popup_window, null);
		this.popup = new PopupWindow(pop, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		this.popup.setAnimationStyle(R.style.alpha_transform_popup);

		this.buttonLayout = pop.findViewById(R.id.llButtonLayout);
		// The button is looked up inside buttonLayout, so hiding that layout in showPopup also
		// hides the button.
		this.cancelButton = (Button) this.buttonLayout
				.findViewById(R.id.btnSpinningPopupCancel);
		this.cancelButton.setOnClickListener(onCancelButtonClickListener);
		if (buttonText != null)
			this.cancelButton.setText(buttonText);
		this.messageView = (TextView) pop.findViewById(R.id.tvMsg);
		this.messageView.setText(message);
	}

	private View buttonLayout;

	public void setMessage(String text) {
		this.messageView.setText(text);
	}

	public boolean show() {
		return this.showPopup(true);
	}

	public boolean showPopup(boolean twoButton) {
		boolean ret = false;

		if (!this.popup.isShowing()) {
			// The twoButton flag shows or hides the single button layout with the cancel button in
			// it.
			if (twoButton)
				this.buttonLayout.setVisibility(View.VISIBLE);
			else
				this.buttonLayout.setVisibility(View.GONE);

			this.popup.showAtLocation(
					this.activity.getWindow().getDecorView().getRootView(),
					Gravity.CENTER, 0, 0);
			ret = true;
		}

		return ret;
	}

	public boolean dismiss() {
		boolean ret = false;

		if (this.popup.isShowing()) {
			this.popup.dismiss();
			ret = true;
		}

		return ret;
	}
}
