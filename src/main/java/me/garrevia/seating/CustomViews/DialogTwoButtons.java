/*
 * Wraps a non-cancelable dialog showing a title, a content text and OK and cancel buttons styled
 * with the app fonts. Both buttons run only the listeners passed in, so those listeners decide
 * when to call dismiss. show, dismiss and setOnDismissListener forward to the wrapped dialog.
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

import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class DialogTwoButtons
{
	Dialog dialog;
	public DialogTwoButtons(Context context, String title, String content, View.OnClickListener listener_ok, View.OnClickListener listener_cancel)
	{
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Because the dialog is not cancelable, the back key and outside touches leave it open.
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_double_button);

		((TextView)dialog.findViewById(R.id.dialog_double_buttons_title)).setTypeface(Utils.getFont1Regular());
		((TextView)dialog.findViewById(R.id.dialog_double_buttons_content)).setTypeface(Utils.getFont1Regular());
		((Button)dialog.findViewById(R.id.dialog_double_buttons_ok)).setTypeface(Utils.getFont1Regular());
		((Button)dialog.findViewById(R.id.dialog_double_buttons_cancel)).setTypeface(Utils.getFont1Light());

		((TextView)dialog.findViewById(R.id.dialog_double_buttons_title)).setText(title);
		((TextView)dialog.findViewById(R.id.dialog_double_buttons_content)).setText(content);

		((Button)dialog.findViewById(R.id.dialog_double_buttons_ok)).setOnClickListener(listener_ok);
		((Button)dialog.findViewById(R.id.dialog_double_buttons_cancel)).setOnClickListener(listener_cancel);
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
