/*
 * Loads a page into a WebView under a header whose spacer is sized to the status bar, because the
 * translucent bar lets content start at the top of the screen.
 */
package com.landevo.android.merchant.activity.info;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.AbstractActivity;

/**
 * Shows the web page given by extra "url" under the title given by extra "name".
 */
public class ShowWebInfo extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_web_info);
        showStatusBar();
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        // The head view works as a spacer under the translucent status bar; its parent must be a
        // LinearLayout for this cast to hold.
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.title);
        // A missing "name" extra gives null, which leaves the title empty.
        title.setText(getIntent().getStringExtra("name"));
        WebView webView = (WebView) findViewById(R.id.webView);
        // Links inside the page open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
