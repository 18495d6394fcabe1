package com.selsania.util;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.facebook.Session;
import com.selsania.R;
import com.selsania.ui.ProgressFragment;

/**
 * Base of the login screens that offer a Facebook login (Facebook SDK 3.x). authFacebook opens
 * the active Session, asking the user when no token is cached, and reports its states to the
 * callback; the login result comes back through onActivityResult.
 */
public class FacebookAuthActivity extends FragmentActivity {

	/** The form that fades out while the progress is shown. */
	protected View layout;
	/** The progress overlay; looked up as R.id.login_progress_fragment when not set. */
	protected ProgressFragment progress;

	public void authFacebook(Session.StatusCallback callback) {
		Session.openActiveSession(this, true, callback);
	}

	public void showProgress(boolean show) {
		if (progress == null)
			progress = (ProgressFragment) getSupportFragmentManager().findFragmentById(R.id.login_progress_fragment);
		if (progress != null)
			progress.showProgress(show, layout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null)
			session.onActivityResult(this, requestCode, resultCode, data);
	}
}
