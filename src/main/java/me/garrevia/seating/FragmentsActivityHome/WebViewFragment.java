/*
 * Shows a page in a WebView, built from a fixed base address plus a path, under a title bar and a
 * progress spinner. setUrl and setTitle only store values that onCreateView later uses.
 * refreshUrlAndtitle also stores them and, once the view exists, reloads the page in place. The
 * WebView stays hidden until loading passes 95 percent.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class WebViewFragment extends Fragment{

    WebView webview;
    ProgressBar progressBar;
    TextView titleTexView;
    /**
     * Every path given is appended to this prefix, so setUrl and refreshUrlAndtitle take a path
     * relative to it.
     */
    String baseUrl = Utils.linkAssetsWebview;
    public WebViewFragment() {}

    String url = "";
    String title = "";
    public void setTitle(String t){
        this.title = t;

    }

    public void setUrl(String u){
        this.url = u;
    }

    /**
     * Before the view exists, only the stored values change and onCreateView loads them later.
     * Afterwards the page reloads hidden, with the spinner shown until progress passes 95.
     */
    public void refreshUrlAndtitle(String u_title, String u){
        this.url = u;
        this.title = u_title;
        if(webview!=null){
            webview.setVisibility(View.GONE);
            webview.loadUrl(baseUrl+u);
            if(titleTexView!=null){
                titleTexView.setText(u_title);
            }
            if(progressBar!=null){
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be Home, since the next two lines cast the activity to it to restyle the
        // action bar and hide the menu.
        View v = inflater.inflate(R.layout.webview_fragment,container,false);
        ((Home) getActivity()).coloredBgActionBar();
        ((Home)getActivity()).hideMenu();
        progressBar = (ProgressBar) v.findViewById(R.id.webview_fragment_progress);
        titleTexView = (TextView) v.findViewById(R.id.webview_fragment_title);
        titleTexView.setTypeface(Utils.getFont1Regular());
        titleTexView.setText(title);
        webview = (WebView) v.findViewById(R.id.webview_fragment_webview);
        webview.setVisibility(View.GONE);
        // Cache and history are cleared each time the view is built, so the page is not served
        // from the WebView cache.
        webview.clearCache(true);
        webview.clearHistory();
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(baseUrl+url);
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // show the page only once it has almost finished loading
                if(newProgress > 95){
                    webview.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });


        return v;
    }
}
