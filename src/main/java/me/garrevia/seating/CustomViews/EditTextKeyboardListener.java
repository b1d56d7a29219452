/*
 * A text field that reports when the back key is pressed while the input method is open, through
 * an optional ListenerKeyboard.
 */
package me.garrevia.seating.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextKeyboardListener extends EditText
{

	private ListenerKeyboard listenerKeyboard;

	public EditTextKeyboardListener(Context context)
	{
		super(context);
	}

	public EditTextKeyboardListener(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EditTextKeyboardListener(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{

		// The back event is passed through this view's own dispatchKeyEvent before the listener is
		// told. Returning false leaves the event unconsumed for the input method. The key action
		// is not checked, so the listener fires for both key down and key up.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			dispatchKeyEvent(event);
			if(listenerKeyboard != null) listenerKeyboard.onHideKeyboard();
			return false;
		}
		else return super.onKeyPreIme(keyCode, event);
	}

	public void setOnHideKeyBoardListener(ListenerKeyboard listenerKeyboard)
	{
		this.listenerKeyboard = listenerKeyboard;
	}

	public interface ListenerKeyboard
	{
		public void onHideKeyboard();
	}

}
