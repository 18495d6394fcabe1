package com.selsania.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.selsania.R;

/**
 * Shows the privacy policy, in the same layout as the terms of service (TosActivity).
 */
public class PpActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tospp);

        WebView tospp = (WebView) findViewById(R.id.webView_TosPp);
        tospp.loadUrl("https://www.sample-host.example/privacy");

    }
}
