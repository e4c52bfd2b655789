/*
 * Shows a bundled HTML asset chosen by the path of the intent's data URI, and opens links in other
 * apps. The title is blank until a page finishes loading and then becomes the page title.
 */
package com.velnenor.sonymap;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.incubation.smartoffice.R;

public class SimpleWebActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_web);

        WebView wv = (WebView) findViewById(R.id.web_view);
        Uri url = getIntent().getData();

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                getSupportActionBar().setTitle(view.getTitle());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation after the first load goes to another app through ACTION_VIEW.
                // Returning true keeps it out of this WebView.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        });
        wv.loadUrl("file:///android_asset" + url.getPath() + ".html");

        getSupportActionBar().setTitle("");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
