/*
 * Shows a web page inside an activity and returns a result to its caller. The intent supplies a
 * mode, a URL, optional window-size strings and a map of form parameters, which are POSTed to the
 * URL. Mode 1 keeps the page hidden behind a progress bar and finishes as soon as the first page
 * loads. Mode 2 shows it full size. Mode 3 shows it at a requested pixel or percentage size. Modes
 * 2 and 3 finish with RESULT_OK once a loaded URL contains the payments host, while the close
 * button and back key finish with RESULT_CANCELED.
 */
package com.lorsalix.apparcaya.components.home.Park.View;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.BaseActivity;
import com.lorsalix.apparcaya.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Views are bound through ButterKnife in onCreate. Every exit path sets the same "streetkey"
 * extra, so callers tell outcomes apart only by the result code.
 */
public class ModalWebActivity extends BaseActivity {
    @BindView(R.id.webView)
    WebView webView;
    @BindView(R.id.pbLoading)
    ProgressBar pbLoading;
    @BindView(R.id.actionbar)
    RelativeLayout actionbar;

    /**
     * Read once from the intent. Any value other than 1, 2 or 3 leaves the views as laid out and
     * loads nothing.
     */
    private int mMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modal_web);
        ButterKnife.bind(this);

        Log.e("LorsalixDev", "ModalWebActivity onCreate");

        // A missing "mode" extra falls back to 2, the visible full-size page.
        mMode = getIntent().getIntExtra("mode", 2);
        String jsonUrl = getIntent().getStringExtra("url");
        getIntent().getStringExtra("content-type");
        getIntent().getStringExtra("payload");

        String windowSizeWidth = getIntent().getStringExtra("window_size_width");
        String windowSizeHeight = getIntent().getStringExtra("window_size_height");

        // Without a "params" map no request is made in any mode, so the web view stays blank.
        HashMap<String, String> dataMap = (HashMap<String, String>) getIntent().getSerializableExtra("params");



            // Only for debuggable
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            // Remote inspection of the web view is enabled only in debuggable builds.
            WebView.setWebContentsDebuggingEnabled(true);
        }


        // JavaScript and DOM storage are turned on before any page is loaded, so the first POST
        // already runs with them.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The client decides when the activity closes based on each finished page load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
        public void onPageFinished(WebView view, String url) {
                Log.e("LorsalixDev", "onPageFinished Mode="+mMode);
                // In hidden mode the first finished page, whatever its URL, ends the activity with
                // RESULT_OK.
                if (mMode == 1){
                    // Removing the client stops later page-finished events from reaching this
                    // handler after finish.
                    webView.setWebViewClient(null);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("streetkey", "streetname");
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }else if (url.contains("https://ws.payments.example/")) {
                    Log.e("3DS","ModalWebActivity Validate");
                    webView.setWebViewClient(null);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("streetkey", "streetname");
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient () {
            @Override
            public void onCloseWindow(WebView w) {
                super.onCloseWindow(w);
                Log.e("LorsalixDev", "onCloseWindow");
            }
        });
        // Each mode sets visibility for the progress bar, web view and action bar before posting
        // the form.
        switch (mMode){
            case 1:
                // Load hidden URl
                pbLoading.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                actionbar.setVisibility(View.GONE);
                if (dataMap != null) {
                    postUrlData(jsonUrl, dataMap);
                }
                break;
            case 2:
                // Load visible URl
                pbLoading.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                actionbar.setVisibility(View.VISIBLE);
                if (dataMap != null) {
                    postUrlData(jsonUrl, dataMap);
                }
                break;
            // Mode 3 optionally resizes the web view and centres it in the parent constraint
            // layout.
            case 3:
                pbLoading.setVisibility(View.GONE);
                // Both sizes must be given and must use the same unit; a mixed pair such as
                // "300px" and "50%" leaves the layout unchanged.
                if (windowSizeWidth != null && windowSizeHeight != null) {
                    // The unit is stripped and the number parsed as whole pixels, so "320px"
                    // becomes 320. Integer.parseInt throws on any other non-digit text.
                    if (windowSizeWidth.contains("px") && windowSizeHeight.contains("px")) {
                        String widthAux = windowSizeWidth.replace("px", "");
                        String heightAux = windowSizeHeight.replace("px", "");
                        int widthInt = Integer.parseInt(widthAux);
                        int heightInt = Integer.parseInt(heightAux);
                        ConstraintLayout.LayoutParams superImposedParameters = new ConstraintLayout.LayoutParams(widthInt, heightInt);
                        superImposedParameters.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                        superImposedParameters.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                        superImposedParameters.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                        superImposedParameters.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                        webView.setLayoutParams(superImposedParameters);
                    } else if (windowSizeWidth.contains("%") && windowSizeHeight.contains("%")) {
                        String widthAux = windowSizeWidth.replace("%", "");
                        String heightAux = windowSizeHeight.replace("%", "");
                        int widthInt = Integer.parseInt(widthAux);
                        int heightInt = Integer.parseInt(heightAux);
                        ConstraintLayout.LayoutParams superImposedParameters = new ConstraintLayout.LayoutParams((Utils.getScreenWidth() * widthInt) / 100, (Utils.getScreenHeight() * heightInt) / 100);
                        superImposedParameters.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                        superImposedParameters.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                        superImposedParameters.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                        superImposedParameters.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                        webView.setLayoutParams(superImposedParameters);
                    }
                }

                webView.setVisibility(View.VISIBLE);
                actionbar.setVisibility(View.VISIBLE);
                if (dataMap != null) {
                    postUrlData(jsonUrl, dataMap);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Builds a form-encoded body from the map and POSTs it. Pair order follows the HashMap's
     * iteration order.
     */
    private void postUrlData(String url, HashMap<String, String> params){
        StringBuilder postData = new StringBuilder();
        try {
            boolean first = true;
            for(Map.Entry<String, String> entry: params.entrySet()){
                // The separator goes before every pair except the first, giving "a=1&b=2" with no
                // leading or trailing "&".
                if (first) { first = false; } else { postData.append("&"); }
                // Only values are URL-encoded; keys are appended as given.
                String parameterValue = URLEncoder.encode(entry.getValue(), "UTF-8");
                String parameterKey = entry.getKey();
                postData.append(parameterKey).append("=").append(parameterValue);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The encoded body is plain ASCII, so the default charset used by getBytes does not change
        // it.
        webView.postUrl(url, postData.toString().getBytes());
    }

    /**
     * The action-bar close button and the back key both end the activity as cancelled.
     */
    @OnClick(R.id.ab_atras)
    public void onClickClose() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("streetkey", "streetname");
        setResult(Activity.RESULT_CANCELED,returnIntent);
        finish();
    }

    /**
     * The superclass is not called; finishing here sets RESULT_CANCELED instead of the default
     * back behaviour.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("streetkey", "streetname");
        setResult(Activity.RESULT_CANCELED,returnIntent);
        finish();
    }
}
