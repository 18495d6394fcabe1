package com.selsania.util;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.Session;

/**
 * Base of fragments that connect a Facebook account (Facebook SDK 3.x). authFacebook opens the
 * active Session from this fragment, asking the user when no token is cached, and reports its
 * states to the callback; the login result comes back through onActivityResult.
 */
public class FacebookAuthFragment extends Fragment {

	public void authFacebook(Session.StatusCallback callback) {
		Session.openActiveSession(getActivity(), this, true, callback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null)
			session.onActivityResult(getActivity(), requestCode, resultCode, data);
	}
}
