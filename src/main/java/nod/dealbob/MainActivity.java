/*
 * Shows the site built from the protocol and domain string resources in a full-screen WebView with
 * JavaScript on, and opens its add-wish page instead when started by a share intent.
 */
package nod.dealbob;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView myWebView = new WebView(this);
        myWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(myWebView);

        String site = getResources().getString(R.string.protocol) + "://" +
            getResources().getString(R.string.domain) + "/";
        Intent intent = getIntent();
        // Uri.encode keeps any '&' or '=' in the ref or the shared text from splitting the query.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // Hand the wish to the site
            site += "tracker/addwish?ref=" + Uri.encode(intent.getStringExtra("ref")) +
                "&url=" + Uri.encode(intent.getStringExtra(Intent.EXTRA_TEXT));
        }
        myWebView.loadUrl(site);
    }
}
