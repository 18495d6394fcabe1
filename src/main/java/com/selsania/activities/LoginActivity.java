/*
 * Login screen offering three ways in: saved or typed credentials, Facebook, and Twitter, each
 * opening MenuActivity on success. onCreate wires hint handlers to both fields, opens the private
 * "com.selsania.login" preferences and starts a Twitter login with the launch intent's data URI,
 * showing progress until that request's end callback. Credential login is two-step: requestSession
 * must succeed before loginWithCredentials is called, and most of its errors are shown on the
 * password field. Saved login and password are copied into the fields on creation and again on
 * every resume.
 */
package com.selsania.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.selsania.R;
import com.selsania.Selsania;
import com.selsania.util.APIServices;
import com.selsania.util.EditTextHintHandler;
import com.selsania.util.FacebookAuthActivity;
import com.selsania.util.HelloHandlingResponseCallback;
import com.selsania.util.MixPanelWrapper;
import com.selsania.util.SocialUtils;
import com.selsania.util.TrackerWrapperInterface;
import com.selsania.util.User;

import net.lanvarel.nanoStream.streamer.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login screen for Selsania.
 * 
 * It provides various different authentication mechanisms to log in with. 
 */
public class LoginActivity extends FacebookAuthActivity {

    private static final String EMAIL_REGEX = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";

    // Login form fields.
    private EditText usernameField;
    private EditText passwordField;

    public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";

    

    // Mixpanel tracker, flushed when the activity is destroyed
    private TrackerWrapperInterface mMixpanel;

    
    /**
     * Assigned in onCreate before fillFields first runs, so fillFields must not be called earlier;
     * missing keys read back as empty strings.
     */
    SharedPreferences loginPrefs;
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// Session logging callback; created but never registered
		new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.d("SELSANIA_SESSON",session.toString()+session.getAccessToken()+" : "+state.name(),exception);
			}
		};
		 
		FrameLayout wrapper = (FrameLayout) findViewById(R.id.login_wrapper_layout);
		 
		// OutOfMemoryError is an Error, not an Exception, so it needs its own catch; either way
		// the failure is only logged and the screen stays without the background image.
		try 
		{ 
			wrapper.setBackground(getResources().getDrawable(R.drawable.app_backgroud));
		} 
		catch(OutOfMemoryError e)
		{
			Logging.log(Logging.LogLevel.ERROR,"selsania.load.login","Couldn't load the background image",e);
			
		}catch(Exception e)
		{
			Logging.log(Logging.LogLevel.ERROR,"selsania.load.login","Couldn't load the background image",e);
		}
		
		 
		// Set up the login form.
		layout  = findViewById(R.id.login_form);
		usernameField = (EditText) findViewById(R.id.login_username_field);
		// Each field gets its own handler with its own hint string, and that one instance serves
		// as both its touch and its focus listener.
		EditTextHintHandler hintHandlerUsername = new EditTextHintHandler(R.string.hint_email);
		EditTextHintHandler hintHandlerPasswd = new EditTextHintHandler(R.string.hint_password);
		
		usernameField.setOnTouchListener(hintHandlerUsername);
		usernameField.setOnFocusChangeListener(hintHandlerUsername);
		

		passwordField = (EditText)findViewById(R.id.login_password_field );
		passwordField.setOnTouchListener(hintHandlerPasswd);
		passwordField.setOnFocusChangeListener(hintHandlerPasswd);
		
		loginPrefs = getSharedPreferences("com.selsania.login",MODE_PRIVATE);
		
		// Progress is hidden only by the EndCallback below, not by onSuccess or onError.
		showProgress(true);
		// Runs on every creation, passing the data URI the activity was launched with, which is
		// null when the intent carries none.
		APIServices.getInstance().UserServices.performTwitterLogin(this, getIntent().getData(), new APIServices.ResponseCallback() {
			@Override
			public void onSuccess(Object response) {
				Intent intent = new Intent(LoginActivity.this, MenuActivity.class);
				startActivity(intent);
			}
			@Override
			public void onError(Throwable e,Object errorResponse) {
				String errormString = e.getMessage();
				// A server error body, when present, replaces the exception message in the log.
				if(errorResponse != null)
					errormString = errorResponse.toString();
				Log.e("TWITTER LOGIN", errormString, e);
				// The toast is posted to the UI thread so this callback does not have to run on
				// it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(LoginActivity.this, getString(R.string.error_twitter_login_failed), Toast.LENGTH_LONG).show();
					}
				});
			}
		}, new APIServices.EndCallback() {
			@Override
			public void end() {
				showProgress(false);
			} 
		}
	);
		
		
		fillFields();
		
	}
	

	/**
	 * Copies the saved values over whatever the fields currently hold, so any unsaved text the
	 * user typed is replaced.
	 */
	private void fillFields()
	{
		String username = loginPrefs.getString("login", "");
		usernameField.setText(username);
		
		String password = loginPrefs.getString("password", "");
		passwordField.setText(password);
	}
	
	@Override
	protected void onResume() {
		
		// Runs on each resume, so values stored in loginPrefs while the activity was hidden appear
		// when the user returns.
		fillFields();
		
		super.onResume();
	
	}
	
	@Override
	protected void onDestroy()
	{
		// flush is reached through a MixPanelWrapper cast, so any other TrackerWrapperInterface
		// held here would throw ClassCastException.
		if(mMixpanel!=null)
			((MixPanelWrapper) mMixpanel).flush();
		super.onDestroy();
	}

	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	public void showSettings(MenuItem clicked) {
		// Shows a toast, then opens PreferenceActivity.
		Toast.makeText(getApplicationContext(), "Showing Settings...", Toast.LENGTH_LONG).show();
		Intent intent = new Intent(this, PreferenceActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		// Returning true lets the inflated menu be displayed.
		return true;
	}

	/**
	 * Posts the toast to the UI thread, so it can be called from network callbacks running on any
	 * thread.
	 */
	private final void toast(final String message)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	public void doFacebookLogin(View view)
	{
		
		Session.StatusCallback sessionStatusCallback = new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state,Exception exception) {
				// Only the opened state starts the backend login; every other state and any
				// exception passed in are ignored.
				if(state.isOpened())
				{
					
					// Exchanges the Facebook access token for a login with the app's own backend.
					APIServices.getInstance().UserServices.facebookLogin(LoginActivity.this, session.getAccessToken(), new APIServices.ResponseCallback() {
						
						@Override
						public void onSuccess(Object response) {
							// The success response is cast to JSONObject and stored as the global
							// logged-in user before the menu opens.
							Selsania.loggedInUser = new User((JSONObject)response);
							Intent startIntent = new Intent(LoginActivity.this,MenuActivity.class);
							startActivity(startIntent);
						}
						
						@Override
						public void onError(Throwable e,Object errorResponse) {
							
							Log.e("SELSANIA_SOCIAL_LOGIN", "Login with facebook failed : "+errorResponse,e);
							
							// Only a JSON error body carrying a "message" produces a toast; every
							// other failure is only logged.
							if(errorResponse!=null && errorResponse instanceof JSONObject)
							{
								JSONObject responseData = (JSONObject) errorResponse;
								
								responseData.optInt("error_no");
								
								String message = responseData.optString("message", null);
								if(message!=null)
								{
									toast(message);
								}
								
							}
						}
					});
					
					
				}
				
			}
		};
		
		// Starts Facebook authentication, which reports session state changes to the callback
		// above.
		super.authFacebook(sessionStatusCallback);
	}
	
	public void doTwitterLogin(View view)
	{
		Log.d("Selsania_twitter", "clicked");
		
		
		// Three outcomes: success opens the menu, failure shows a toast, cancel only logs.
		SocialUtils.loginTwitter(this, new SocialUtils.PostActionListener() {
			
			@Override
			public void actionSucceded(Object... values) {
				Log.d("Selsania_twitter", "Success");
				Intent intent = new Intent(LoginActivity.this, MenuActivity.class);
				startActivity(intent);
			}
			
			@Override
			public void actionFailed(@Nullable Throwable e) {
				Log.d("Selsania_twitter", "Failed", e);
				// Default text, replaced only when the error wraps a JSONObject with a "message"
				// key; if that key is missing, the JSONException is dropped and this default is
				// shown.
				String message = "Login with Twitter failed";
				
				if(e!=null && e instanceof SocialUtils.ResponseWrappingError)
				{
					SocialUtils.ResponseWrappingError error = (SocialUtils.ResponseWrappingError) e;
					Object res = error.getResponse();
					if(res!=null && res instanceof JSONObject)
					{
						try {
							message = ((JSONObject)res).getString("message");
						} catch (JSONException e1) {
							
						}
					}
				}
				toast(message);
			}
			
			@Override
			public void actionCanceled() {
				Log.d("Selsania_twitter", "Canceled");
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Attempts to sign in with the credentials from the login form.
	 * If there are form errors (missing fields, no network), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void doLogin(View view) {

		// Store values at the time of the login attempt.
		final String username = usernameField.getEditableText().toString();
		final String password = passwordField.getEditableText().toString();

		// Password is checked before username, so when both are empty both fields show errors and
		// focus ends on the username field.
		boolean cancel = false;
		// Check for a valid password, if the user entered one.
		if (TextUtils.isEmpty(password)) {
			passwordField.setError(getString(R.string.login_hint_insert_password));
			passwordField.requestFocus();
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(username)) {
			usernameField.setError(getString(R.string.login_hint_insert_username));
			usernameField.requestFocus();
			cancel = true;
		} 
		
		// Network is checked only once both fields are filled, so the unreachable-host error never
		// stacks on an empty-field error.
		if(!cancel && !Selsania.isNetworkAvailable())
		{
			usernameField.setError(getString(R.string.error_host_unreachable));
			usernameField.requestFocus();
			cancel = true;
		}

		if (!cancel) {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			showProgress(true);
			
			final APIServices services = APIServices.getInstance();
			
			
			
			// Credentials are sent only after the session request succeeds; a failed session goes
			// to the onError below and no login is attempted.
			services.requestSession(new HelloHandlingResponseCallback(this) {
				
				@Override
				public void onSuccess(Object response) {
					services.UserServices.loginWithCredentials(username, password,new APIServices.ResponseCallback() {
						
						@Override
						public void onSuccess(Object response) {
							
							// Clears any errors left from earlier failed attempts.
							usernameField.setError(null);
							passwordField.setError(null);

							Intent intent = new Intent(LoginActivity.this, MenuActivity.class);
							startActivity(intent);
							
							showProgress(false);
							
							
							// The login is recorded on two trackers: the app tracker with
							// category, action and label strings, and Mixpanel with the event name
							// from resources.
							TrackerWrapperInterface c = ((Selsania) getApplication()).getTracker(Selsania.TrackerName.APP_TRACKER);
							c.track( "ui_action", "Login Screen Android", "button_press", "login Android" ) ;	
						
							TrackerWrapperInterface t = ((Selsania) getApplication()).getTracker(Selsania.TrackerName.MIXPANEL_TRACKER);
							t.track(getString(R.string.mixpanel_login)  );
							
						}
						
						@Override
						public void onError(Throwable e, Object errorResponse) {
							
							// A body that is not a JSONObject or has no "message" makes the cast
							// or getString throw. Example: a plain-string body throws
							// ClassCastException, onError(e, null) reruns the exception-message
							// checks, and return stops this call from hiding progress a second
							// time.
							if(errorResponse!=null)
							{
								try
								{
									String message  = ((JSONObject) errorResponse).getString("message");
									
									passwordField.setError(message);
									

								}
								catch(Exception parseError)
								{
									onError(e, null);
									return;
								}
								
							}
							else if(e!=null && e.getMessage()!=null && e.getMessage().startsWith("UnknownHostException") )
							{

								// Detected from the message text starting with
								// "UnknownHostException", not from the exception's type.
								passwordField.setError(getString(R.string.error_host_unreachable));
							}
							else
							{
								passwordField.setError(getString(R.string.error_unexpected));
							}
							
							// Reached on every path except the one that recurses, so progress is
							// hidden and focus moved exactly once per failure.
							showProgress(false);
							passwordField.requestFocus();
						}
					});
					
				}
				
				@Override
				public void onError(Throwable e, JSONObject errorResponse)
				{
					
					showProgress(false);
					
					// The generic session error is set first and overwritten only when the message
					// shows an unknown host.
					passwordField.setError(getString(R.string.error_hello_failed));
					
					
					if(e!=null)
					{
						String errMsg = e.getMessage();
						if(errMsg!=null && errMsg.startsWith("UnknownHostException") )
						{
							passwordField.setError(getString(R.string.error_host_unreachable));
						}	
					}
					
					
					passwordField.requestFocus();
				}
				
			});
			
		}
		
	}

	
	public void forgotPassword(View view)
	{
		// Opens the password-reset address from APIServices in whichever app handles ACTION_VIEW
		// for that URI.
		String passwdLink =	APIServices.getInstance().getNewPasswordLink();
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse( passwdLink ));
		startActivity(i);
	}
}
