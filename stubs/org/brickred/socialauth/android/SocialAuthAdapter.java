/*
 * Stand-in for socialauth-android's SocialAuthAdapter, which no registry serves: a sign-in
 * service that refuses. authorize() reports to its DialogListener (onError) that sign-in is not
 * available here. Only a test's own call to grantNextAuthorize hands it a grant, which the next
 * authorize() then reports through onComplete; it never grants anything by itself. Signed in that
 * way, updateStatus keeps the statuses (getPostedStatuses) instead of posting them anywhere.
 */
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.brickred.socialauth.AuthProvider;
import org.brickred.socialauth.provider.TwitterImpl;
import org.brickred.socialauth.util.AccessGrant;
import org.brickred.socialauth.util.OAuthConfig;

import java.util.ArrayList;
import java.util.List;

public class SocialAuthAdapter {

    public enum Provider {
        TWITTER("twitter");

        private final String name;

        Provider(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static Provider grantedProvider;
    private static AccessGrant grantForNextAuthorize;

    private final DialogListener dialogListener;
    private OAuthConfig config;
    private Provider currentProviderName;
    private AuthProvider currentProvider;
    private final List<String> postedStatuses = new ArrayList<String>();

    public SocialAuthAdapter(DialogListener listener) {
        this.dialogListener = listener;
    }

    /**
     * Test hook: the next authorize() for this provider, on any adapter, succeeds with this
     * grant. Used once; null withdraws it.
     */
    public static synchronized void grantNextAuthorize(Provider provider, AccessGrant grant) {
        grantedProvider = provider;
        grantForNextAuthorize = grant;
    }

    private static synchronized AccessGrant takeGrant(Provider provider) {
        if (grantForNextAuthorize == null || grantedProvider != provider) {
            return null;
        }
        AccessGrant grant = grantForNextAuthorize;
        grantForNextAuthorize = null;
        grantedProvider = null;
        return grant;
    }

    /** Keeps the consumer keys for the provider that a granted sign-in builds. */
    public void addConfig(Provider provider, String key, String secret, String permissions) throws Exception {
        config = new OAuthConfig(key, secret);
    }

    public void authorize(Context ctx, Provider provider) {
        final AccessGrant grant = takeGrant(provider);
        if (grant == null) {
            dialogListener.onError(new SocialAuthError("Sign-in with " + provider + " is not available here", null));
            return;
        }
        try {
            currentProvider = new TwitterImpl(config);
            currentProvider.setAccessGrant(grant);
        } catch (Exception e) {
            dialogListener.onError(new SocialAuthError("Sign-in with " + provider + " failed", e));
            return;
        }
        currentProviderName = provider;
        Bundle values = new Bundle();
        values.putString("provider", provider.toString());
        dialogListener.onComplete(values);
    }

    /** Null until an authorize() has succeeded, and again after signOut. */
    public AuthProvider getCurrentProvider() {
        return currentProvider;
    }

    /** True if the adapter was signed in with that provider. */
    public boolean signOut(Context ctx, String providerName) {
        if (currentProviderName == null || !currentProviderName.toString().equals(providerName)) {
            return false;
        }
        currentProviderName = null;
        currentProvider = null;
        return true;
    }

    /**
     * Like the real adapter, reports later on the main thread: onExecute(provider, 200) with the
     * status kept, or onError when not signed in.
     */
    public void updateStatus(final String message, final SocialAuthListener<Integer> listener, boolean shareOption) {
        final Provider provider = currentProviderName;
        if (provider != null) {
            synchronized (postedStatuses) {
                postedStatuses.add(message);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (provider == null) {
                    listener.onError(new SocialAuthError("Not signed in", null));
                } else {
                    listener.onExecute(provider.toString(), 200);
                }
            }
        });
    }

    /** The statuses updateStatus accepted, oldest first. */
    public List<String> getPostedStatuses() {
        synchronized (postedStatuses) {
            return new ArrayList<String>(postedStatuses);
        }
    }
}
