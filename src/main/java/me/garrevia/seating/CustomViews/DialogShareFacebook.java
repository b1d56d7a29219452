/*
 * Wraps a non-cancelable dialog for sharing to Facebook. It shows a title, a rounded image and an
 * editable text prefilled with content. The caller supplies the OK and cancel click handlers, and
 * can read the possibly edited text with getTextContent, for example from within the OK handler.
 * show, dismiss and setOnDismissListener forward to the wrapped dialog.
 */
package me.garrevia.seating.CustomViews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class DialogShareFacebook
{
	Dialog dialog;
	EditText contentText;

	public DialogShareFacebook(Context context, String title, Bitmap bitmapPhoto, String content, View.OnClickListener listener_ok, View.OnClickListener listener_cancel)
	{
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Back and outside touches do not close it, so the caller's listeners must call dismiss.
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_share_facebook);

		((TextView)dialog.findViewById(R.id.dialog_share_facebook_title)).setTypeface(Utils.getFont1Regular());
		((Button)dialog.findViewById(R.id.dialog_share_facebook_ok)).setTypeface(Utils.getFont1Regular());
		((Button)dialog.findViewById(R.id.dialog_share_facebook_cancel)).setTypeface(Utils.getFont1Light());

		((TextView)dialog.findViewById(R.id.dialog_share_facebook_title)).setText(title);

		// The text field is editable, so the user can change the prefilled content before sharing.
		contentText = (EditText)dialog.findViewById(R.id.dialog_share_facebook_text);
		contentText.setTypeface(Utils.getFont1Regular());

		RoundedImageView imageShare = (RoundedImageView)dialog.findViewById(R.id.dialog_share_facebook_image);

		contentText.setText(content);

		imageShare.setImageBitmap(bitmapPhoto);

		((Button)dialog.findViewById(R.id.dialog_share_facebook_ok)).setOnClickListener(listener_ok);
		((Button)dialog.findViewById(R.id.dialog_share_facebook_cancel)).setOnClickListener(listener_cancel);
	}

	/**
	 * Returns the field's current text, including any edits made by the user, not the original
	 * content argument.
	 */
	public String getTextContent()
	{
		return contentText.getText().toString();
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
