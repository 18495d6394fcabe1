/*
 * Collects an e-mail and password for a new account and checks them locally, then opens the
 * terms-of-service screen; the account is created only when that screen returns RESULT_OK.
 * doSignUp validates the form, showTos launches the terms screen with request code 13, and
 * onActivityResult rereads the fields and calls callAPI. On success, callAPI records an analytics
 * event and finishes with RESULT_OK to the caller. When the account service reports no valid
 * session, callAPI requests one and then calls itself again with the same values. A separate
 * Twitter path signs up through SocialUtils and opens the menu screen directly.
 */
package com.selsania.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.selsania.R;
import com.selsania.Selsania;
import com.selsania.ui.ProgressFragment;
import com.selsania.util.APIServices;
import com.selsania.util.EditTextHintHandler;
import com.selsania.util.HelloHandlingResponseCallback;
import com.selsania.util.SocialUtils;
import com.selsania.util.TrackerWrapperInterface;

import java.io.UnsupportedEncodingException;

import net.lanvarel.nanoStream.streamer.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends FragmentActivity {

	/**
	 * Set from the launching intent's "isGuest" extra and sent with the sign-up analytics event;
	 * false when the extra is absent.
	 */
	private boolean			isGuest			= false;

	/**
	 * showProgress(true/false, mainLayout) switches between this fragment and the form while the
	 * account request runs.
	 */
	private ProgressFragment	progress;
	private View				mainLayout;

	private FrameLayout			outerLayout;

	EditText					usernameField;
	EditText					passwordField;

	/**
	 * Request code for the terms screen; onActivityResult ignores results that carry any other
	 * code.
	 */
	public static final int		ACCEPT_TOS_FOR_SIGN_UP_REQUEST_CODE	= 13;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_register );

		outerLayout = (FrameLayout) findViewById( R.id.register_wrapper_layout );

		// OutOfMemoryError is an Error, not an Exception, so it needs its own catch; after either
		// failure is logged, the screen carries on without the background.
		try {
			outerLayout.setBackground( getResources().getDrawable( R.drawable.app_backgroud ) );
		} catch ( OutOfMemoryError e ) {
			Logging.log( Logging.LogLevel.ERROR, "selsania.load.register", "Couldn't load the background image", e );
		} catch ( Exception e ) {
			Logging.log( Logging.LogLevel.ERROR, "selsania.load.register", "Couldn't load the background image", e );
		}

		mainLayout = findViewById( R.id.register_form );
		progress = (ProgressFragment) getSupportFragmentManager().findFragmentById( R.id.register_progress_fragment );

		// Each field gets its own handler, registered as both its touch and its focus listener.
		EditTextHintHandler usernameHintHandler = new EditTextHintHandler( R.string.hint_email );
		EditTextHintHandler passwordHintHandler = new EditTextHintHandler( R.string.hint_password );

		usernameField = (EditText) findViewById( R.id.register_username_field );
		usernameField.setOnTouchListener( usernameHintHandler );
		usernameField.setOnFocusChangeListener( usernameHintHandler );

		passwordField = (EditText) findViewById( R.id.register_password_field );
		passwordField.setOnTouchListener( passwordHintHandler );
		passwordField.setOnFocusChangeListener( passwordHintHandler );

		isGuest = getIntent().getBooleanExtra( "isGuest", false );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.register, menu );
		return true;
	}

	/**
	 * Click handler for the form. The password is checked before the username, so when both are
	 * empty the username field ends up focused; the network check runs only when both fields have
	 * text.
	 */
	public void doSignUp( View view ) {

		boolean cancel = false;

		String username = usernameField.getEditableText().toString();
		String password = passwordField.getEditableText().toString();

		if ( TextUtils.isEmpty( password ) ) {
			passwordField.setError( getString( R.string.register_hint_insert_password ) );
			passwordField.requestFocus();
			cancel = true;
		}

		if ( TextUtils.isEmpty( username ) ) {
			usernameField.setError( getString( R.string.register_hint_insert_username ) );
			usernameField.requestFocus();
			cancel = true;
		}

		// The network error is shown on the username field, even though it is not about the
		// username.
		if ( !cancel && !Selsania.isNetworkAvailable() ) {
			usernameField.setError( getString( R.string.error_host_unreachable ) );
			usernameField.requestFocus();
			cancel = true;
		}

		if ( !cancel ) {
			showTos();
		}

	}

	private void showTos() {
		Intent termsOfServiceIntent = new Intent( this, TermsOfServiceActivity.class );
		startActivityForResult( termsOfServiceIntent, ACCEPT_TOS_FOR_SIGN_UP_REQUEST_CODE );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

		if ( requestCode != ACCEPT_TOS_FOR_SIGN_UP_REQUEST_CODE ) return;
		if ( resultCode != RESULT_OK ) return;

		String username;
		String password;

		// The fields are read again rather than carried through the terms screen, so the values
		// sent are whatever the fields hold when the result arrives.
		username = usernameField.getEditableText().toString();
		password = passwordField.getEditableText().toString();

		// Progress is hidden again by whichever callback in callAPI finishes the request.
		progress.showProgress( true, mainLayout );

		final APIServices api = APIServices.getInstance();

		try {
			callAPI( api, username, password );
		} catch ( UnsupportedEncodingException e ) {
			e.printStackTrace();
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		// The accept-terms event is tracked whenever this point is reached, including when callAPI
		// threw one of the caught exceptions.
		TrackerWrapperInterface t = ( (Selsania) getApplication() ).getTracker( Selsania.TrackerName.MIXPANEL_TRACKER );
		t.track( getString( R.string.mixpanel_accept_tos ) );
	}

	/**
	 * Twitter sign-up skips the form, the terms screen and sendResultBack; on success it starts
	 * the menu screen without setting a result for the caller.
	 */
	public void doTwitterSignup( View view ) {
		SocialUtils.registerTwitter( this, new SocialUtils.PostActionListener() {

			@Override
			public void actionSucceded( Object... v ) {
				Log.d( "Selsania_twitter", "Success" );

				Intent intent = new Intent( RegisterActivity.this, MenuActivity.class );
				startActivity( intent );
			}

			@Override
			public void actionFailed( @Nullable Throwable e ) {
				Log.d( "Selsania_twitter", "Failed", e );
				// Fallback text, replaced only when the error wraps a JSONObject response that has
				// a "message" string; a missing key keeps the fallback.
				String message = "Sign up with Twitter failed";
				if ( e != null ) {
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
				}
				toast( message );
			}

			@Override
			public void actionCanceled() {
				Log.d( "Selsania_twitter", "Canceled" );
				runOnUiThread( new Runnable() {

					@Override
					public void run() {
						Toast.makeText( RegisterActivity.this, "Sign up with Twitter canceled", Toast.LENGTH_LONG ).show();
					}
				} );
			}
		} );
	}

	/**
	 * Posts the toast to the UI thread, so it can be called from callbacks on any thread.
	 */
	private final void toast( final String message ) {
		runOnUiThread( new Runnable() {

			@Override
			public void run() {
				Toast.makeText( RegisterActivity.this, message, Toast.LENGTH_LONG ).show();
			}
		} );
	}

	/**
	 * Creates the account. When there is no valid session, create requests one and then runs
	 * again with the same values.
	 */
	private void callAPI( final APIServices api, final String username, final String password )
			throws UnsupportedEncodingException, JSONException {
		try {
			// Either callback ends by hiding progress; only onSuccess also closes this screen.
			api.UserServices.create( username, password, new APIServices.ResponseCallback() {

				@Override
				public void onSuccess( Object response ) {

					try {
						TrackerWrapperInterface t = ( (Selsania) getApplication() ).getTracker( Selsania.TrackerName.MIXPANEL_TRACKER );
						JSONObject props;

						props = new JSONObject();
						props.put( getString( R.string.mixpanel_prop_email ), username );
						props.put( getString( R.string.mixpanel_prop_guest ), isGuest );
						t.track( getString( R.string.mixpanel_sign_up_with_email ), props );
					} catch ( JSONException e ) {
						e.printStackTrace();
					}

					// sendResultBack(true) sets RESULT_OK and finishes, so the screen that opened
					// this one can react to the new account.
					sendResultBack( true );
					progress.showProgress( false, mainLayout );

				}

				@Override
				public void onError( Throwable e, Object errorResponse ) {
					// Message priority: the server's "message" text, then a host-unreachable hint
					// when the exception message starts with "UnknownHostException", then a
					// generic error. A response that is not a JSONObject, or has no "message",
					// falls back to the generic text through the catch.
					if ( errorResponse != null ) {
						try {
							passwordField.setError( ( (JSONObject) errorResponse ).getString( "message" ) );
						} catch ( Exception ee ) {
							passwordField.setError( getString( R.string.error_unexpected ) );
						}
					} else if ( e.getMessage() != null && e.getMessage().startsWith( "UnknownHostException" ) ) {
						passwordField.setError( getString( R.string.error_host_unreachable ) );
					} else {
						passwordField.setError( getString( R.string.error_unexpected ) );
					}
					passwordField.requestFocus();
					progress.showProgress( false, mainLayout );
				}
			} );
		} catch ( APIServices.NoValidSessionException e ) {

			// Once a session is granted, callAPI runs again with the captured username and
			// password; if that attempt also throws NoValidSessionException, another session
			// request follows.
			api.requestSession( new HelloHandlingResponseCallback( this ) {

				@Override
				public void onSuccess( Object response ) {
					try {
						callAPI( api, username, password );
					} catch ( UnsupportedEncodingException e ) {
						// Encoding and JSON failures from the retry are routed into this
						// callback's onError with a null response, so they show on the password
						// field through the message checks below.
						onError( e, null );
					} catch ( JSONException e ) {
						onError( e, null );
					}
				}

				@Override
				public void onError( Throwable e, org.json.JSONObject errorResponse ) {
					if ( errorResponse != null ) {
						try {
							passwordField.setError( errorResponse.getString( "message" ) );
						} catch ( Exception ee ) {
							passwordField.setError( getString( R.string.error_unexpected ) );
						}
					} else if ( e.getMessage() != null && e.getMessage().startsWith( "UnknownHostException" ) ) {
						passwordField.setError( getString( R.string.error_host_unreachable ) );
					} else {
						passwordField.setError( getString( R.string.error_unexpected ) );
					}
					passwordField.requestFocus();
					progress.showProgress( false, mainLayout );
				}
			} );

		}
	}

	/**
	 * Only ever called with true in this class; the false branch would report RESULT_CANCELED.
	 * Either way the screen closes.
	 */
	private void sendResultBack( boolean acceptedTos ) {
		Intent returnIntent = new Intent();

		if ( acceptedTos ) {
			setResult( RESULT_OK, returnIntent );
		} else {
			setResult( RESULT_CANCELED, returnIntent );
		}
		finish();
	}
}
