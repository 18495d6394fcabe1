/*
 * Loading overlay that another screen finds through its fragment manager and drives by calling
 * showProgress with its own content view. Each call hides the soft keyboard, then swaps visibility
 * between the overlay layout and that content view. On API level 13 and above the swap is a
 * cross-fade, and below it is an immediate visibility change. The overlay view must have been
 * created before the first call.
 */
package com.selsania.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.selsania.R;

public class ProgressFragment extends Fragment {
    /**
     * Null until onCreateView runs, and showProgress throws while it is null.
     */
    private LinearLayout progressLayout = null;

    private Activity caller;


    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public ProgressFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View progressView = inflater.inflate(R.layout.loading_fragment, container, false);
        progressLayout = (LinearLayout)progressView.findViewById(R.id.loading_fragment_layout);

        return progressView;
    }

    @Override
    public void onAttach(Activity activity){
        caller = activity;

        super.onAttach(activity);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show, final View mainLayout) {

        if (progressLayout == null)
            throw new IllegalStateException("The View has not been created yet.");

        // The content view's window token identifies which window's keyboard to close. This step
        // runs even when the fragment is no longer added.
        if (caller != null && mainLayout != null) {

            InputMethodManager imm = (InputMethodManager) caller.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);
        }

        // getResources throws on a fragment that is not attached, so the method stops here after
        // hiding the keyboard.
        if (this.isAdded() == false || this.isDetached() == true)
            return;

        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // A view fading in is made visible first; one fading out is gone only when the fade
            // ends, so the alpha change stays visible during the animation.
            if (show)
                progressLayout.setVisibility(View.VISIBLE);
            progressLayout.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });

            if (mainLayout != null) {
                // When the overlay hides, the content view is made visible before its fade-in
                // starts, so the rising alpha can be seen. When the overlay shows, the content
                // view becomes GONE only when its fade-out ends.
                if (!show)
                    mainLayout.setVisibility(View.VISIBLE);
                mainLayout.animate()
                        .setDuration(shortAnimTime)
                        .alpha(show ? 0 : 1)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mainLayout.setVisibility(show ? View.GONE : View.VISIBLE);
                            }
                        });
            }

        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            if (mainLayout != null) {
                mainLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }
    }

}
