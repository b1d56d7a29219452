/*
 * Wraps a non-cancelable dialog that asks where to share, with one toggle each for Facebook and
 * Twitter. The caller passes the title and the OK and cancel click handlers. The handlers can read
 * the toggles through getToogleFacebook and getToogleTwitter. show, dismiss and
 * setOnDismissListener forward to the wrapped dialog.
 */
package me.garrevia.seating.CustomViews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class DialogShareSocial
{
	Dialog dialog;
	ToggleButton toggle_facebook;
	ToggleButton toggle_twitter;

	/**
	 * Reads the toggle's live state, so the result reflects the user's choice at the moment of the
	 * call. The toggle fields are set in the constructor.
	 */
	public boolean getToogleTwitter()
	{
		return  toggle_twitter.isChecked();
	}
	public boolean getToogleFacebook()
	{
		return  toggle_facebook.isChecked();
	}

	public DialogShareSocial(Context context, String title, View.OnClickListener listener_ok, View.OnClickListener listener_cancel)
	{
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Back and outside touches do not close it, so only the caller's handlers can dismiss it.
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_share);

		((TextView)dialog.findViewById(R.id.dialog_share_title)).setTypeface(Utils.getFont1Regular());
		((Button)dialog.findViewById(R.id.dialog_share_ok)).setTypeface(Utils.getFont1Regular());
		((Button)dialog.findViewById(R.id.dialog_share_cancel)).setTypeface(Utils.getFont1Light());

		((TextView)dialog.findViewById(R.id.dialog_share_title)).setText(title);

		toggle_facebook = (ToggleButton)dialog.findViewById(R.id.dialog_share_toggle_facebook);
		toggle_twitter = (ToggleButton)dialog.findViewById(R.id.dialog_share_toggle_twitter);

		((Button)dialog.findViewById(R.id.dialog_share_ok)).setOnClickListener(listener_ok);
		((Button)dialog.findViewById(R.id.dialog_share_cancel)).setOnClickListener(listener_cancel);
	}

	public void show()
	{
		dialog.show();
	}
	public void dismiss()
	{
		dialog.dismiss();
	}
	public void setOnDismissListener(DialogInterface.OnDismissListener listener_dismiss)
	{
		dialog.setOnDismissListener(listener_dismiss);
	}
}
