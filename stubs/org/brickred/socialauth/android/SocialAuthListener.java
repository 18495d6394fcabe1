/*
 * Stand-in for socialauth-android's SocialAuthListener, which no registry serves: what
 * SocialAuthAdapter.updateStatus reports to.
 */
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {

    void onExecute(String provider, T t);

    void onError(SocialAuthError e);
}
