package me.garrevia.seating.CustomViews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

/**
 * A non-cancelable dialog with a title, a page loaded from a URL and accept and decline buttons.
 * As in DialogTwoButtons, the listeners are attached as given and must call dismiss themselves.
 */
public class DialogWebview
{
	Dialog dialog;
	public DialogWebview(Context context, String title, String url, View.OnClickListener listener_accept, View.OnClickListener listener_decline)
	{
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_webview);

		((TextView)dialog.findViewById(R.id.dialog_webview_title)).setTypeface(Utils.getFont1Regular());
		((Button)dialog.findViewById(R.id.dialog_webview_accept)).setTypeface(Utils.getFont1Regular());
		((Button)dialog.findViewById(R.id.dialog_webview_decline)).setTypeface(Utils.getFont1Light());

		((TextView)dialog.findViewById(R.id.dialog_webview_title)).setText(title);
		// Links inside the page open in the same view rather than in a browser.
		WebView webview = (WebView)dialog.findViewById(R.id.dialog_webview_content);
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(url);

		((Button)dialog.findViewById(R.id.dialog_webview_accept)).setOnClickListener(listener_accept);
		((Button)dialog.findViewById(R.id.dialog_webview_decline)).setOnClickListener(listener_decline);
	}

	public void show()
	{
		dialog.show();
	}
	public void dismiss()
	{
		dialog.dismiss();
	}
}
