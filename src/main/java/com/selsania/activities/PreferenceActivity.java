package com.selsania.activities;

import android.app.Activity;
import android.os.Bundle;

import com.selsania.ui.PreferenceFragment;

/**
 * Settings screen: hosts the (platform) PreferenceFragment.
 */
public class PreferenceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferenceFragment())
                    .commit();
        }
    }
}
