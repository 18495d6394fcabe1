/*
 * Shows the terms of service page in a web view and adds an options menu. It returns no result and
 * has no accept or decline step.
 */
package com.selsania.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.selsania.R;

public class TosActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tospp);

        WebView tospp = (WebView) findViewById(R.id.webView_TosPp);
        tospp.loadUrl("https://www.newsportal.example/tos");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tos_pp, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();


        // The settings item is reported as handled but does nothing; every other item falls
        // through to the default handling.
        if (id == R.id.action_settings)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
