/*
 * A non-cancelable dialog that shows a message above a coloured circular spinner. The constructor
 * inflates the message layout and appends a ProgressBar whose indeterminate drawable cycles the
 * three app colours. Callers set the text with setMessage and must dismiss the dialog themselves.
 */
package me.garrevia.seating.CustomViews;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class CustomProgressDialog extends Dialog
{
	TextView message;
	public CustomProgressDialog(Context context)
	{
		super(context, R.style.TransparentProgressDialog);

		// Centres the dialog window horizontally.
		WindowManager.LayoutParams wlmp = getWindow().getAttributes();
		wlmp.gravity = Gravity.CENTER_HORIZONTAL;
		getWindow().setAttributes(wlmp);

		setTitle(null);
		// Back and outside touches cannot close the dialog, so only an explicit dismiss removes
		// it.
		setCancelable(false);
		setOnCancelListener(null);

		ViewGroup layout = (ViewGroup)View.inflate(context, R.layout.custom_progress_dialog, null);
		message = (TextView)layout.findViewById(R.id.custom_progress_dialog_message);
		message.setTypeface(Utils.getFont1Regular());


		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		ProgressBar progress = new ProgressBar(context);
		// The spinner cycles through these three colours while sweeping.
		final int[] colors = new int[] {
				context.getResources().getColor(R.color.secondary_color_gradient),
				context.getResources().getColor(R.color.primary_color_gradient),
				context.getResources().getColor(R.color.text_color)
		};
		progress.setIndeterminateDrawable(new CircularProgressDrawable
				.Builder(context)
				.colors(colors)
				.sweepSpeed(1f)
				.strokeWidth(Utils.dpToPx(5))
				.style(CircularProgressDrawable.Style.NORMAL)
				.build());


		// The spinner is added after the inflated layout's existing children, so it follows the
		// message view.
		layout.addView(progress);
		addContentView(layout, params);
	}

	/**
	 * Does nothing. The spinner is always indeterminate.
	 */
	public void setIndeterminate(boolean indeterminate)
	{

	}

	public void setMessage(String messageText)
	{
		message.setText(messageText);
	}

}
