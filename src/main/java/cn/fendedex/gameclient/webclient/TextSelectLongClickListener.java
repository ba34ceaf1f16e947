/*
 * Turns a long press into text selection by dispatching a left-Shift key-down event to the view
 * and showing a hint toast. The press is consumed only when that succeeds; on an exception it
 * returns false and the default handling applies.
 */
package cn.fendedex.gameclient.webclient;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

public class TextSelectLongClickListener implements View.OnLongClickListener {

	private boolean triggerTextSelection(View view){
		try{
			// 模拟按下 Shift 键，进入文字选择模式
			KeyEvent keyEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
			keyEvent.dispatch(view);
			Toast.makeText(view.getContext(), "划屏选中文字。", Toast.LENGTH_SHORT).show();
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
		}		
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		return triggerTextSelection(v);
	}

}
