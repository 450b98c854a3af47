/*
 * Shows a shop page passed in the Intent's "URL" extra in a main WebView, framed by header and
 * footer WebViews loaded from the app's own tracker pages. As the main page loads, its URL and
 * title are pushed into the header page by calling that page's setDomain and setTitle scripts. The
 * header and footer pages call back through JavaScriptInterface to close the activity, move
 * through the main view's history, or send the current shop URL to MainActivity. The back key
 * walks the main view's history before leaving the activity.
 */
package nod.dealbob;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class ShopBrowser extends AppCompatActivity {

    private WebView myWebView = null;
    private WebView myWebViewHeader = null;
    private WebView myWebViewFooter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_browser);

        Intent intent = getIntent();
        String shoplink = (intent.getStringExtra("URL") != null ? intent.getStringExtra("URL") : "");
        if (!isWebUrl(shoplink)) {
            shoplink = "";
        }

        myWebView = findViewById(R.id.webviewShopBrowser);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setDomStorageEnabled(true);

        myWebView.loadUrl(shoplink);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                // Returning false lets the WebView load every link itself, so navigation stays
                // inside this view and is not handed to another app.
                return false;
            }
        });
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged (WebView view, int progress) {
                // This fires many times per load, including on redirects, so the header's domain
                // keeps up with the page. The callbacks arrive on the UI thread after onCreate
                // returns, and myWebViewHeader is assigned by then.
                String url = myWebView.getUrl();
                // Quote the value so page-controlled text cannot break out of the JS string
                myWebViewHeader.loadUrl("javascript:setDomain(" + JSONObject.quote(url) + ")");
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                myWebViewHeader.loadUrl("javascript:setTitle(" + JSONObject.quote(title) + ")");
            }
        });

        myWebViewHeader = findViewById(R.id.webviewShopBrowserHeader);
        // Page script reaches these methods as window.AndroidHeader.<method>(). The footer gets
        // its own instance under "AndroidFooter".
        myWebViewHeader.addJavascriptInterface(new JavaScriptInterface(this), "AndroidHeader");
        myWebViewHeader.getSettings().setJavaScriptEnabled(true);
        myWebViewHeader.loadUrl(
            getResources().getString(R.string.protocol) + "://" +
            getResources().getString(R.string.domain) + "/tracker/browserheader");
        myWebViewHeader.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        myWebViewFooter = findViewById(R.id.webviewShopBrowserFooter);
        myWebViewFooter.addJavascriptInterface(new JavaScriptInterface(this), "AndroidFooter");
        myWebViewFooter.getSettings().setJavaScriptEnabled(true);
        myWebViewFooter.loadUrl(
            getResources().getString(R.string.protocol) + "://" +
            getResources().getString(R.string.domain) + "/tracker/browserfooter");
        myWebViewFooter.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
    }

    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the down event is handled. Returning true consumes the back key so the default
        // handling does not also run.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if(myWebView.canGoBack()) {
                        myWebView.goBack();
                    } else {
                        // When there is no page history left, the default back behaviour runs and
                        // leaves the activity.
                        onBackPressed();
                    }
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    final class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void closeShopBrowser() {
            moveTaskToBack(true);
            finish();
        }

        @JavascriptInterface
        public void goBackShopBrowser() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(myWebView.canGoBack()) {
                        myWebView.goBack();
                    }
                }
            });
        }

        @JavascriptInterface
        public void addWishToWishlist() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Builds an explicit ACTION_SEND intent to MainActivity, carrying the
                    // shop-browser ref and the main view's current URL as EXTRA_TEXT, so the URL
                    // arrives the same way a shared link would.
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra("ref", getResources().getString(R.string.ref_shopbrowser));
                    intent.putExtra(Intent.EXTRA_TEXT, myWebView.getUrl());
                    startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void goForwardShopBrowser() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(myWebView.canGoForward()) {
                        myWebView.goForward();
                    }
                }
            });
        }
    }
}
