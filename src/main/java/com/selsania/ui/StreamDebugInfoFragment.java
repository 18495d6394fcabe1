/*
 * Inflates the debug_info_fragment layout without attaching it to the container, and records the
 * activity it is attached to in m_Activity before the superclass handles the attachment.
 */
package com.selsania.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsania.R;

public class StreamDebugInfoFragment extends Fragment {

    private Activity m_Activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.debug_info_fragment, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        m_Activity = activity;
        super.onAttach(activity);
    }
}
