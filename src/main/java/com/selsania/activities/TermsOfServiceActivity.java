/*
 * Shows the terms of service in a web view and reports the user's choice to the starting activity
 * as a result code. The accept button follows the check box, so RESULT_OK can come back only while
 * the box is checked. Decline and backButtonPress both return RESULT_CANCELED. Every path ends in
 * sendResultBack, which sets the result and closes the screen.
 */
package com.selsania.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckedTextView;

import com.selsania.R;

public class TermsOfServiceActivity extends Activity
{

    public static final String LOG_TAG = "TermsOfServiceActivity";
    private Button acceptButton;
    private Button declineButton;
    private CheckedTextView readTosCheckedTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_service);
        acceptButton = (Button) findViewById(R.id.btn_accept_tos);
        declineButton = (Button) findViewById(R.id.btn_decline_tos);
        WebView webViewTermsOfService = (WebView) findViewById(R.id.wv_terms_of_service_conent);
        readTosCheckedTextView = (CheckedTextView) findViewById(R.id.ctv_agree_tos);

        // The box's starting state comes from the layout. Only an unchecked box disables accept
        // here; a box checked in the layout leaves accept enabled.
        if (!readTosCheckedTextView.isChecked())
        {
            acceptButton.setEnabled(false);
        }

        webViewTermsOfService.loadUrl("https://www.newsportal.example/tos");

        readTosCheckedTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((CheckedTextView) v).toggle();
                // Enabled state is read back from the box after each toggle, so checking and then
                // unchecking disables accept again.
                acceptButton.setEnabled(readTosCheckedTextView.isChecked());
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks the box again, so a click cannot accept while it is unchecked.
                if (readTosCheckedTextView.isChecked())
                {
                    sendResultBack(true);
                }
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendResultBack(false);

            }
        });
    }

    /**
     * The returned intent carries no extras, so only the result code tells the caller what was
     * chosen.
     */
    private void sendResultBack(boolean acceptedTos)
    {
        Intent returnIntent = new Intent();
        if (acceptedTos)
            setResult(RESULT_OK, returnIntent);
        else
            setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    public void backButtonPress(View view)
    {
        sendResultBack(false);
    }

}
