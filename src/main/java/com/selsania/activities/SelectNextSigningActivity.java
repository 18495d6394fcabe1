/*
 * Base screen offering sign-in through Facebook, Twitter or the e-mail form. It is shared by a
 * login variant and a sign-up variant, which differ only in the TYPE label used in logs and
 * messages and in which e-mail screen openClassicLogin opens. Facebook login goes through
 * authFacebook; once the session opens, the access token and provider are saved to shared
 * preferences and exchanged with the account service, whose JSON response becomes
 * Selsania.loggedInUser before the menu screen starts. Twitter login goes through SocialUtils and
 * opens the menu on success. Each social path shows progress and disables the tapped view until a
 * callback restores both.
 */
package com.selsania.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.selsania.R;
import com.selsania.Selsania;
import com.selsania.ui.ProgressFragment;
import com.selsania.util.APIServices;
import com.selsania.util.FacebookAuthActivity;
import com.selsania.util.SocialUtils;
import com.selsania.util.User;

import net.lanvarel.nanoStream.streamer.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SelectNextSigningActivity extends FacebookAuthActivity {

	/**
	 * Label from the subclass ("Login" or "Sign up"), built into log tags and user-facing failure
	 * messages.
	 */
	private final String		TYPE;

	protected SelectNextSigningActivity( String our_type ) {
		this.TYPE = our_type;
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
	}

	@SuppressWarnings( "deprecation" )
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_select_login );

		layout = (RelativeLayout) findViewById( R.id.select_login );

		progress = (ProgressFragment) getSupportFragmentManager().findFragmentById( R.id.login_progress_fragment );

		FrameLayout wrapper = (FrameLayout) findViewById( R.id.select_login_wrapper_layout );

		// OutOfMemoryError needs its own catch because it is not an Exception; after the failure
		// is logged, the screen is left without the background.
		try {
			wrapper.setBackground( getResources().getDrawable( R.drawable.app_backgroud ) );
		} catch ( OutOfMemoryError e ) {
			Logging.log( Logging.LogLevel.ERROR, "selsania.load.login", "Couldn't load the background image", e );
		} catch ( Exception e ) {
			Logging.log( Logging.LogLevel.ERROR, "selsania.load.login", "Couldn't load the background image", e );
		}

	}

	private final void toast( final String message ) {
		runOnUiThread( new Runnable() {

			@Override
			public void run() {
				Toast.makeText( SelectNextSigningActivity.this, message, Toast.LENGTH_LONG ).show();
			}
		} );
	}

	/**
	 * The tapped view is disabled so that repeated taps cannot start a second authorization while
	 * one is in progress; every branch of the session callback and the API callbacks re-enables
	 * it.
	 */
	public void doFacebookLogin( final View view ) {
		showProgress( true );
		view.setClickable( false );

		Session.StatusCallback sessionStatusCallback = new Session.StatusCallback() {

			@Override
			public void call( Session session, SessionState state, Exception exception ) {
				if ( state.isOpened() ) {
					/* Login successful, save credentials in shared prefs */
					SharedPreferences loginPrefs = Selsania.getAppContext().getSharedPreferences( "com.selsania.login", MODE_PRIVATE );
					SharedPreferences.Editor edit = loginPrefs.edit();
					// commit() writes synchronously, so the token and provider are stored before
					// the account service call starts.
					edit.putString( "facebook_acess_token", session.getAccessToken() );
					// The provider is stored as the String hashCode of the enum name, not the name
					// itself, so any reader must compare against the same hashCode.
					edit.putInt( "login_provider", APIServices.SocialProvider.facebook.name().hashCode() );
					edit.commit();

					/* Continue with API login */
					APIServices api = APIServices.getInstance();
					api.UserServices.facebookLogin( SelectNextSigningActivity.this, session.getAccessToken(), new APIServices.ResponseCallback() {

						@Override
						public void onSuccess( Object response ) {
							showProgress( false );
							view.setClickable( true );
							// The success response is cast to JSONObject and becomes the app-wide
							// logged-in user before the menu screen opens.
							Selsania.loggedInUser = new User( (JSONObject) response );
							Intent startIntent = new Intent( SelectNextSigningActivity.this, MenuActivity.class );
							startActivity( startIntent );
						}

						@Override
						public void onError( Throwable e, Object errorResponse ) {
							showProgress( false );
							view.setClickable( true );
							Log.e( "SELSANIA_SOCIAL_" + TYPE, TYPE + " with facebook failed : " + errorResponse, e );

							/* Parse errors and take the important ones */
							if ( errorResponse != null ) {
								if ( errorResponse instanceof JSONObject ) {
									JSONObject responseData = ( (JSONObject) errorResponse );
									int errorNo = responseData.optInt( "error_no" );
									String message = responseData.optString( "message", null );
									if ( message != null ) {
										toast( message );
									}

								}
							}
						}
					} );
				} else {
					/* Session not opened */
					view.setClickable( true );
					// Covers every session state that is not opened, including closed or failed
					// ones, so the button works again after a cancelled Facebook dialog.
					showProgress( false );
				}
			}
		};

		super.authFacebook( sessionStatusCallback );
	}

	///			///		Twitter
	///		///

	public void doTwitterLogin( final View view ) {
		// Follows the same pattern as the Facebook path: progress on and the view disabled until
		// one of the three listener methods restores them.
		showProgress( true );
		view.setClickable( false );
		Log.d( "Selsania_twitter", "clicked" );
		SocialUtils.loginTwitter( this, new SocialUtils.PostActionListener() {

			@Override
			public void actionSucceded( Object... v ) {
				showProgress( false );
				view.setClickable( true );
				Log.d( "Selsania_twitter", "Success" );

				Intent intent = new Intent( SelectNextSigningActivity.this, MenuActivity.class );
				startActivity( intent );
			}

			@Override
			public void actionFailed( @Nullable Throwable e ) {
				showProgress( false );
				view.setClickable( true );
				// A null throwable shows nothing here, whereas the Twitter sign-up in
				// RegisterActivity always toasts a fallback message.
				if ( e != null ) {
					String message = TYPE + " with Twitter failed";
					if ( e instanceof SocialUtils.ResponseWrappingError ) {
						SocialUtils.ResponseWrappingError error = (SocialUtils.ResponseWrappingError) e;
						Object res = error.getResponse();
						if ( res != null && res instanceof JSONObject ) {
							try {
								message = ( (JSONObject) res ).getString( "message" );
							} catch ( JSONException je ) {
								/* Nothing to do */
							}
						}

					}
					toast( message );
				}
			}

			@Override
			public void actionCanceled() {
				showProgress( false );
				view.setClickable( true );
				Log.d( "Selsania_twitter", "Canceled" );
				// Toast.makeText must run on the UI thread, and this listener may be called from
				// elsewhere.
				runOnUiThread( new Runnable() {

					@Override
					public void run() {
						Toast.makeText( SelectNextSigningActivity.this, TYPE + " with Twitter canceled", Toast.LENGTH_LONG ).show();
					}
				} );
			}
		} );
	}

	///			///		"Classic" (e-mail, password) login
	///		///
	public abstract void openClassicLogin( View view );

	///		
	///	Nested activities for login and registration
	///	

	public static class SelectLoginActivity extends SelectNextSigningActivity {
		/**
		 * Login variant: the e-mail option opens LoginActivity and expects no result back.
		 */
		public SelectLoginActivity() {
			super( "Login" );
		}

		@Override
		public void openClassicLogin( View view ) {
			Intent classicLoginIntent = new Intent( this, LoginActivity.class );
			startActivity( classicLoginIntent );
		}

	}

	public static class SelectRegisterActivty extends SelectNextSigningActivity {

		/**
		 * Sign-up variant: the e-mail option opens RegisterActivity for a result, so a finished
		 * registration can close this picker too.
		 */
		public SelectRegisterActivty() {
			super( "Sign up" );
		}

		@Override
		protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
			// The request code is the one used in openClassicLogin. A successful registration closes
			// this picker too and passes the result on to its own caller.
			if ( requestCode == StartScreenActivity.SIGN_UP_DONE_REQUEST_CODE && resultCode == RESULT_OK ) {
				setResult( resultCode, data );
				finish();
			}
			// The parent still receives every result, including the one that just triggered
			// finish().
			super.onActivityResult( requestCode, resultCode, data );
		}

		@Override
		public void openClassicLogin( View view ) {
			// RegisterActivity finishes with RESULT_OK after creating the account, and
			// onActivityResult above forwards that result.
			Intent registerIntent = new Intent( this, RegisterActivity.class );
			startActivityForResult( registerIntent, StartScreenActivity.SIGN_UP_DONE_REQUEST_CODE );
		}

	}
}
