/*
 * Shows a PayPal payment page for the pay key passed in the "paycode" extra, then asks PayPal for
 * the payment details to choose the result returned to the caller. onCreate loads the page in a
 * WebView kept hidden until progress passes 90. The close button, the back button and any
 * navigation to a URL containing "closewindow" all call controlPayment. controlPayment posts the
 * pay key as JSON on an AsyncTask and finishes with BuyEventFragment.STATUS_SUCCESS or
 * STATUS_ERROR based on the response's ack and status.
 */
package me.garrevia.seating.Activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import me.garrevia.seating.CustomViews.CustomProgressDialog;
import me.garrevia.seating.FragmentsActivityHome.BuyEventFragment;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPalPaymentActivity extends Activity {
    /**
     * Set from the intent in onCreate. While non-null, back runs a payment check instead of
     * closing directly.
     */
    String paycode;
    /**
     * Spinner shown during each navigation and hidden together with the progress bar once progress
     * passes 90.
     */
    ProgressBar progress_loading_web;

    @Override
    public void onBackPressed() {
        // With a pay key, back goes through controlPayment, so the caller receives a status result
        // instead of a plain cancel.
        if(paycode!=null){
            controlPayment(paycode);
        }else {
            super.onBackPressed();
        }

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,android.R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.enter_from_right, android.R.anim.fade_out);
        super.onCreate(savedInstanceState);
        Utils.isTablet(this);
        setContentView(R.layout.activity_paypal_payment);

        progress_loading_web=(ProgressBar) findViewById(R.id.paypal_payment_progress_internal);
        // getExtras returns null for an intent without extras, which would throw here; the caller
        // must supply "paycode".
        paycode=getIntent().getExtras().getString("paycode");
        getIntent().getExtras().remove("paycode");

        findViewById(R.id.paypal_payment_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlPayment(paycode);
            }
        });
        // Cookies are removed, and the WebView's cache and history cleared below, before the first
        // load so the page does not reuse earlier browsing state.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        final WebView paypal_webview=(WebView) findViewById(R.id.paypal_payment_webview);
        // Hidden until onProgressChanged reports more than 90.
        paypal_webview.setVisibility(View.GONE);

        paypal_webview.clearCache(true);
        paypal_webview.clearHistory();
        paypal_webview.getSettings().setJavaScriptEnabled(true);
        // URL is the configured page plus "?paykey=" and the code, e.g. paycode "AP-1" gives
        // "...?paykey=AP-1&expType=mini". The code is appended without URL encoding.
        paypal_webview.loadUrl(getResources().getString(R.string.paypal_payment_page_url)+"?paykey="+paycode+"&expType=mini");

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.paypal_payment_progress);
        // Max 100 matches the 0 to 100 range that onProgressChanged reports.
        progressBar.setProgress(0);
        progressBar.setMax(100);

        WebViewClient webClientPayments = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each navigation hides the page and shows the spinners until progress passes 90
                // again. Returning false lets the WebView load the URL itself; a URL containing
                // "closewindow" returns true, so it is not loaded and controlPayment runs instead.
                boolean webview=false;
                paypal_webview.setVisibility(View.GONE);
                progress_loading_web.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                if(url.contains("closewindow")){
                    controlPayment(paycode);
                    webview=true;
                }
                return webview;
            }
        };
        paypal_webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress ) {
                super.onProgressChanged(view, progress);
                progressBar.setProgress(progress);

                // Reveals the page a little before loading completes: 95 shows it, 90 does not.
                if(progress>90){
                    paypal_webview.setVisibility(View.VISIBLE);
                    progress_loading_web.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        paypal_webview.setWebViewClient(webClientPayments);
    }


    /**
     * Each call shows a new non-cancelable dialog and starts a new check task. The parameter
     * shadows the field of the same name.
     */
    public void controlPayment(String paycode){
        final CustomProgressDialog progressDialog=new CustomProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Final copy so the anonymous AsyncTask can capture the pay key.
        final String paykey=paycode;
        AsyncTask<Void, Void, Void> checkPayment = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getResources().getString(R.string.paypal_payment_details_url));

                // The four security and application headers identify the API caller; the last two
                // ask for JSON in both the request and the response.
                httppost.addHeader("X-PAYPAL-SECURITY-USERID", "YOUR_PAYPAL_API_USERID");
                httppost.addHeader("X-PAYPAL-SECURITY-PASSWORD", "YOUR_PAYPAL_API_PASSWORD");
                httppost.addHeader("X-PAYPAL-SECURITY-SIGNATURE", "YOUR_PAYPAL_API_SIGNATURE");
                httppost.addHeader("X-PAYPAL-APPLICATION-ID", "YOUR_PAYPAL_APPLICATION_ID");
                httppost.addHeader("X-PAYPAL-REQUEST-DATA-FORMAT", "JSON");
                httppost.addHeader("X-PAYPAL-RESPONSE-DATA-FORMAT", "JSON");

                JSONObject json_request = new JSONObject();
                try {
                    JSONObject jsonRequestEnvelope=new JSONObject();
                    // The body becomes
                    // {"requestEnvelope":{"errorLanguage":"it_IT"},"payKey":"<key>"}. A
                    // JSONException here is only printed, and the partial body is still sent.
                    jsonRequestEnvelope.put("errorLanguage","it_IT");
                    json_request.put("requestEnvelope",jsonRequestEnvelope);
                    json_request.put("payKey",paykey);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    StringEntity requestEntity = new StringEntity(json_request.toString());
                    httppost.setEntity(requestEntity);

                    // Execute HTTP Post Request
                    HttpResponse response = httpclient.execute(httppost);

                    // Any status other than 200 goes straight to STATUS_ERROR without reading the
                    // body.
                    if(response.getStatusLine().getStatusCode() == 200){
                        // Get hold of the response entity
                        HttpEntity entity = response.getEntity();
                        String result = EntityUtils.toString(entity);
                        JSONObject jsonResp = null;
                        Log.i("result BUY", ""+result);
                        // This parse sits outside the inner try, so a body that is not JSON ends
                        // in the outer catch, which also returns STATUS_ERROR.
                        jsonResp = new JSONObject(result);
                        try{
                            // STATUS_SUCCESS needs ack equal to "success" and status equal to
                            // "incomplete", both ignoring case. For example, ack "Success" with
                            // status "INCOMPLETE" succeeds, while status "COMPLETED" or a missing
                            // status gives STATUS_ERROR.
                            if(jsonResp.getJSONObject("responseEnvelope").getString("ack").toLowerCase().equals("success")){
                                if(jsonResp.has("status")) {
                                    if (jsonResp.getString("status").toLowerCase().equals("incomplete")) {
                                        progressDialog.dismiss();
                                        PayPalPaymentActivity.this.setResult(BuyEventFragment.STATUS_SUCCESS);
                                        PayPalPaymentActivity.this.finish();
                                    }else {
                                        progressDialog.dismiss();
                                        PayPalPaymentActivity.this.setResult(BuyEventFragment.STATUS_ERROR);
                                        PayPalPaymentActivity.this.finish();
                                    }
                                }else{
                                    progressDialog.dismiss();
                                    PayPalPaymentActivity.this.setResult(BuyEventFragment.STATUS_ERROR);
                                    PayPalPaymentActivity.this.finish();
                                }
                            }else{
                                progressDialog.dismiss();
                                PayPalPaymentActivity.this.setResult(BuyEventFragment.STATUS_ERROR);
                                PayPalPaymentActivity.this.finish();
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                            progressDialog.dismiss();
                            PayPalPaymentActivity.this.setResult(BuyEventFragment.STATUS_ERROR);
                            PayPalPaymentActivity.this.finish();
                        }
                    }else{
                        progressDialog.dismiss();
                        PayPalPaymentActivity.this.setResult(BuyEventFragment.STATUS_ERROR);
                        PayPalPaymentActivity.this.finish();
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    PayPalPaymentActivity.this.setResult(BuyEventFragment.STATUS_ERROR);
                    PayPalPaymentActivity.this.finish();
                    e.printStackTrace();
                }

                // The outcome is given through setResult and finish inside doInBackground; nothing
                // is returned for onPostExecute.
                return null;
            }

        };
        // Starts the task with no parameters; the pay key reaches it through the captured paykey.
        checkPayment.execute(new Void[0]);
    }
}
