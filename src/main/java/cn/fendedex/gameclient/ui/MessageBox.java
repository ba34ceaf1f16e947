/*
 * Wraps a full-screen PopupWindow, inflated from the message_box layout, that shows a title, a
 * message and two buttons. Both buttons share the caller's click listener and carry this
 * MessageBox as their view tag, so the listener can tell which box was clicked. The title and
 * message views can also hold caller tags. showPopup shows the box centred only when it is not
 * already showing and the activity window is attached, and can hide the second button; dismiss
 * hides it only when it is showing.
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
 * 消息提示框，可以通过setTitle设定抬头文字，设定两个按钮文字，setMessage设定提示文字。
 * 
 */
public class MessageBox {

	private TextView titleView;
	private Button button1;
	private Button button2;
	private TextView messageView;

	private PopupWindow popup;
	private Activity activity;

	public MessageBox(Activity activity,
			View.OnClickListener onButtonClickListener) {
		// Null texts leave the title and button labels from the layout unchanged.
		this(activity, onButtonClickListener, null, null, null);
	}

	public MessageBox(Activity activity,
			View.OnClickListener onButtonClickListener, String title,
			String button1Text, String button2Text) {
		this.activity = activity;
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		View pop = layoutInflater.inflate(R.layout.message_box, null);
		this.popup = new PopupWindow(pop, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		this.popup.setAnimationStyle(R.style.alpha_transform_popup);

		this.titleView = (TextView) pop.findViewById(R.id.tvTitle);
		if (title != null)
			this.titleView.setText(title);

		this.button1 = (Button) pop.findViewById(R.id.messageBoxBtn1);
		this.button1.setOnClickListener(onButtonClickListener);
		// The listener can call getTag on the clicked view to get back this MessageBox.
		this.button1.setTag(this);
		if (button1Text != null)
			this.button1.setText(button1Text);

		this.button2 = (Button) pop.findViewById(R.id.messageBoxBtn2);
		this.button2.setOnClickListener(onButtonClickListener);
		this.button2.setTag(this);
		if (button2Text != null)
			this.button2.setText(button2Text);

		this.messageView = (TextView) pop.findViewById(R.id.tvMsg);
	}

	/**
	 * The message view's tag holds whatever context the caller stored with setMessageTag.
	 */
	public Object getMessageTag() {
		return this.messageView.getTag();
	}

	public void setMessageTag(Object tag) {
		this.messageView.setTag(tag);
	}

	public void setButton1Text(String text) {
		this.button1.setText(text);
	}

	public boolean showPopup(boolean twoButton) {
		boolean ret = false;

		// A null window token means the activity's decor view is not attached to a window, and
		// showing a popup then is not possible, so false is returned instead.
		if (!this.popup.isShowing()
				&& this.activity.getWindow().getDecorView().getWindowToken() != null) {
			// GONE rather than INVISIBLE, so a hidden second button takes up no space in the
			// layout.
			if (twoButton)
				this.button2.setVisibility(View.VISIBLE);
			else
				this.button2.setVisibility(View.GONE);

			this.popup.showAtLocation(
					this.activity.getWindow().getDecorView().getRootView(),
					Gravity.CENTER, 0, 0);
			ret = true;
		}

		return ret;
	}

	public Object getTitleTag() {
		return this.titleView.getTag();
	}

	public void setTitleTag(Object tag) {
		this.titleView.setTag(tag);
	}

	public void setButton2Text(String text) {
		this.button2.setText(text);
	}

	public void setTitle(String title) {
		this.titleView.setText(title);
	}

	/**
	 * Always shows both buttons.
	 */
	public boolean show() {
		return showPopup(true);
	}

	public void setMessage(String text) {
		this.messageView.setText(text);
	}

	/**
	 * Returns true only if the popup was showing and has now been closed.
	 */
	public boolean dismiss() {
		boolean ret = false;

		if (this.popup.isShowing()) {
			this.popup.dismiss();
			ret = true;
		}

		return ret;
	}
}
