/*
 * Wraps Facebook and Twitter sign-in, account linking, logout and status posting behind static
 * entry points that report results through PostActionListener. Facebook calls go through
 * FacebookUtils, which keeps the OAuth token from a web dialog in static fields; when no token is
 * held, it runs the login first and then re-enters the requested call. Twitter calls go through
 * TwitterUtils, which shares one static SocialAuthAdapter: authorize creates it, and renew signs
 * out and drops it. Statuses posted before Twitter authorization wait in a queue that
 * TwitterShareListener sends once the dialog completes. Server-side failures are wrapped in
 * ResponseWrappingError so the response body travels with the cause.
 */
package com.selsania.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selsania.Selsania;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.brickred.socialauth.util.AccessGrant;
import org.json.JSONObject;

public class SocialUtils {

	/**
	 * Throwable that carries a server error response beside the original error. When an inner
	 * throwable is present, every message, cause and stack-trace query is answered by it;
	 * otherwise this object answers.
	 */
	public static class ResponseWrappingError extends Throwable {
		
		private static final long serialVersionUID = 2089903509808693935L;
		private Object response;
		private Throwable innerThrowable;
		
		public Object getResponse() {return response;}
		
		@Override
		public Throwable fillInStackTrace() {
			// The Throwable constructor calls fillInStackTrace before the constructor body assigns
			// innerThrowable, so that first call takes the super branch and records this object's
			// own trace.
			return innerThrowable == null? super.fillInStackTrace():innerThrowable.fillInStackTrace();
		}
		
		@Override
		public Throwable getCause() {
			return innerThrowable == null? super.getCause():innerThrowable.getCause();
		}
		
		@Override
		public String getLocalizedMessage() {
			return innerThrowable == null? super.getLocalizedMessage():innerThrowable.getLocalizedMessage();
		}
		
		@Override
		public String getMessage() {
			return innerThrowable == null? super.getMessage():innerThrowable.getMessage();
		}
		
		@Override
		public StackTraceElement[] getStackTrace() {
			return innerThrowable == null? super.getStackTrace():innerThrowable.getStackTrace();
		}
		
		@Override
		public Throwable initCause(Throwable throwable) {
			// With an inner throwable the cause is set on it, which keeps getCause, which also
			// reads from it, consistent.
			return innerThrowable == null? super.initCause(throwable):innerThrowable.initCause(throwable);
		}
		
		@Override
		public void printStackTrace() {
			if(innerThrowable == null) super.printStackTrace();
			else innerThrowable.printStackTrace();
		}
		
		@Override
		public void printStackTrace(PrintStream err) {
			if(innerThrowable == null) super.printStackTrace(err);
			else innerThrowable.printStackTrace(err);
		}
		
		@Override
		public void printStackTrace(PrintWriter err) {
			if(innerThrowable == null) super.printStackTrace(err);
			else innerThrowable.printStackTrace(err);
		}
		
		@Override
		public void setStackTrace(StackTraceElement[] trace) {
			if(innerThrowable == null) super.setStackTrace(trace);
			else innerThrowable.setStackTrace(trace);
		}
		
		@Override
		public String toString() {
			// Four cases are handled. With neither set, the plain Throwable text is returned. With
			// only the response set, this object's text, a CRLF and the response are returned.
			// With only the inner error set, its text is returned. With both set, the inner text,
			// a CRLF and the response are returned. For example, an inner IOException("timeout")
			// with response {"code":1} gives "java.io.IOException: timeout", CRLF, then
			// {"code":1}.
			return innerThrowable == null && response == null? 
					super.toString():
					response == null? 
							innerThrowable.toString():
							innerThrowable == null? 
									new StringBuilder(super.toString()).append("\r\n").append(response.toString()).toString():
									new StringBuilder(innerThrowable.toString()).append("\r\n").append(response.toString()).toString();
		}
		
		/**
		 * Either argument may be null; toString covers each combination.
		 */
		public ResponseWrappingError(Throwable error, Object reponseData) {
			super();
			response = reponseData;
			innerThrowable = error;
		}
	}

	/**
	 * actionSucceded receives the server response for Twitter connect and Twitter login, and no
	 * arguments for the Facebook calls and for posts. actionFailed may get null, as the Twitter
	 * login does when the server reports neither an error nor a body.
	 */
	public static interface PostActionListener  {
		public void actionSucceded(Object...args);
		public void actionFailed(@Nullable Throwable self_if_talking_about_yourself);
		public void actionCanceled();
	}


	public static interface PostSuccessListener  {
		public void postPost();

	}


	/**
	 * 
	 * @param context
	 *            The current context
	 */
	public static void removeLogin(Context context) 
	{
		// Drops the Twitter adapter, signing out first if one exists, then closes the active
		// Facebook session and clears its stored token information.
		TwitterUtils.renew(context);
		Session fbSession = Session.getActiveSession();
		if (fbSession != null) 
			fbSession.closeAndClearTokenInformation();
	}

	public static void logoutFacebook(){
		FacebookUtils.cancelSession();		
	}

	public static void logoutTwitter(Context context){
		TwitterUtils.renew(context);
	}

	/**
	 * 
	 * @param ctx
	 *            The current context
	 * 
	 * @param leaveContext
	 * 		if false, log in through the oauth web dialog interface; otherwise through sso.
	 */
	public static void loginFacebook(Context ctx, PostActionListener callback, @Nullable Boolean leaveContext){
		FacebookUtils.login(ctx, callback, leaveContext);
	}

	public static void loginTwitter(FragmentActivity context, PostActionListener callback){
		// loginTwitter and registerTwitter differ only in the isNew flag handed to authenticate.
		TwitterUtils.authenticate(context, callback, false);
	}

	public static void registerTwitter(FragmentActivity context, PostActionListener callback){
		TwitterUtils.authenticate(context, callback, true);
	}

	public static void postOnFacebook(Context context, String message, PostActionListener callback, @Nullable Boolean leaveContext){
		FacebookUtils.post(context, message, callback, leaveContext);
	}

	public static void postOnTwitter(Context context, String message, PostActionListener callback){
		TwitterUtils.post(context, message, callback);		
	}

	public static void connectWithTwitter(Context context, PostActionListener callback)
	{
		TwitterUtils.connect(context, callback);
	}

	public static void connectWithFacebook(Context context, PostActionListener callback, @Nullable Boolean leaveContext) 
	{
		FacebookUtils.connect(context, callback, leaveContext);
	}

	/**
	 * Keeps the Facebook OAuth result in static fields shared by connect and post. access_token
	 * stays null until the web dialog reports success, and both callers use that null to decide
	 * whether to log in first.
	 */
	private static class FacebookUtils 
	{

		private static ArrayList<String> statusQueue;
		private static boolean isPostable = false;
		private static AsyncHttpClient http_client;
		/**
		 * Wall-clock milliseconds at which the token arrived, kept alongside expires_in, which is
		 * stored as the string the dialog returned.
		 */
		private static long access_granted;
		private static String expires_in;
		private static String access_token;
		private static String denied_scopes;
		private static String granted_scopes;
		private static final String production_key_encrypted =	"";
		private static final String production_secret_encrypted = "";
		private static final String staging_key_encrypted = "";
		private static final String staging_secrect_encrypted = "";		
		

		private static void cancelSession() {
			Session session = Session.getActiveSession();
			if (session != null)
				session.closeAndClearTokenInformation();
		}

		/**
		 * The wrapper closes the active session before forwarding a failure or a cancel, so a
		 * half-finished login leaves no open session behind; success is forwarded unchanged.
		 */
		public static void loginWithWebview(final Context ctx, final PostActionListener outerlistener){
			final PostActionListener listener = new PostActionListener() {
				@Override
				public void actionSucceded(Object... values) {outerlistener.actionSucceded(values);}
				@Override
				public void actionFailed(@Nullable Throwable e) {cancelSession(); outerlistener.actionFailed(e);}
				@Override
				public void actionCanceled() {cancelSession(); outerlistener.actionCanceled();}
			};
			Bundle params = new Bundle();
			// The production app id is decoded first and replaced by the staging one when
			// APIServices reports a staging build; the same id goes into the params and, without a
			// session, into the builder.
			String app_id = APIKeys.decodeString(production_key_encrypted);
			if (APIServices.isStaging())
				app_id = APIKeys.decodeString(staging_key_encrypted);
			params.putString("app_id", app_id);
			params.putString("redirect_uri", "fbconnect://success");
			// A token response type makes the dialog return access_token and expires_in directly
			// in the completion bundle, which onComplete reads.
			params.putString("response_type", "token");
			params.putString("return_scopes", "true");
			params.putString("scope", "public_profile,email,contact_email,user_location,user_activities,user_website,user_about_me,publish_stream,publish_actions");
			params.putString("android_key_hash", Settings.getApplicationSignature(ctx));

			Session session = Session.getActiveSession();

			WebDialog.Builder builder;
			// An already opened session is handed to the builder; otherwise the dialog is built
			// from the app id alone.
			if( session != null && session.isOpened()){
				builder = new WebDialog.Builder(ctx, session, "oauth", params);
			}else{
				builder = new WebDialog.Builder(ctx, app_id, "oauth", params);
			}
			builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					// Storing the token here is what lets the retried connect or post take its
					// non-null-token branch.
					if(error == null && values != null){ //everything is ok
						access_token = values.getString("access_token");
						expires_in   = values.getString("expires_in");
						access_granted = System.currentTimeMillis();
						denied_scopes = values.getString("denied_scopes");
						granted_scopes = values.getString("granted_scopes");
						listener.actionSucceded();
					}else if (error != null){
						if(error instanceof FacebookOperationCanceledException){
							listener.actionCanceled();
						}else{
							//Something is wrong, authentication failed
							Log.d("Selsania_facebook", "webdialog failed  : " +  error.toString());
							listener.actionFailed(error);
						}
					}else{		
						listener.actionCanceled();
					}			
				}
			});

			WebDialog dialog = builder.build();
			dialog.show();
		}

		public static void login(Context ctx, PostActionListener listener, @Nullable Boolean leaveContext){
			// only an explicit false selects the web dialog
			if(leaveContext == null || leaveContext.equals(true))
				loginWithSSO(ctx, listener);
			else
				loginWithWebview(ctx, listener);

		}

		public static void loginWithSSO(Context ctx, PostActionListener listener){
			// sso login is not implemented
			throw new RuntimeException(new IllegalAccessException("This method does not work, yet."));
		}


		/**
		 * Without a token, this logs in with a listener whose success calls connect again; the
		 * second pass finds the token set by the web dialog and sends it to the server. Failure
		 * and cancel are forwarded unchanged.
		 */
		public static void connect(final Context ctx, final PostActionListener listener, @Nullable final Boolean leaveContext){

			if(access_token == null){
				login(ctx, new PostActionListener() {
					@Override
					public void actionSucceded(Object... values) {connect(ctx, listener, leaveContext);}
					@Override
					public void actionFailed(Throwable self_if_talking_about_yourself){listener.actionFailed(self_if_talking_about_yourself);}
					@Override
					public void actionCanceled() {listener.actionCanceled();}
				}, leaveContext);
			}else{
				APIServices.getInstance().UserServices.facebookConnect(FacebookUtils.access_token, new APIServices.ResponseCallback(){

					@Override
					public void onSuccess(Object response) {
						listener.actionSucceded();

					}	

					@Override
					public void onError(Throwable error, Object errorResponse)
					{
						// The server's error and response body travel together to the caller.
						listener.actionFailed(new ResponseWrappingError(error, errorResponse));
					}
				});
			}
		}

		/**
		 * Uses the same log-in-then-retry pattern as connect, but on the second pass publishes the
		 * message to the Graph API feed.
		 */
		public static void post(final Context ctx, final String message, final PostActionListener listener, final @Nullable Boolean leaveContext){
			if(access_token == null){
				login(ctx, new PostActionListener() {
					@Override
					public void actionSucceded(Object... values) {post(ctx, message, listener, leaveContext);}
					@Override
					public void actionFailed(Throwable self_if_talking_about_yourself){listener.actionFailed(self_if_talking_about_yourself);}
					@Override
					public void actionCanceled() {listener.actionCanceled();}
				}, leaveContext);
			}else{
				// The client is created on the first post and reused for later ones.
				if(http_client == null)
					http_client = new AsyncHttpClient();
				try {
					// Encoding keeps message characters from breaking the query string; for
					// example, "Hi & bye" becomes "Hi+%26+bye".
					String encoded = URLEncoder.encode(message, "utf-8");
					http_client.post("https://graph.facebook.com/me/feed?message="+encoded+"&access_token="+access_token, new AsyncHttpResponseHandler(){

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							Log.d("Selsania_facebook", "SUCCESS");
							listener.actionSucceded();
						}
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							listener.actionFailed(error);
							Log.d("Selsania_facebook", "Failed", error);
						}
					});
				} catch (UnsupportedEncodingException e) {
					listener.actionFailed(e);
				}
			}
		}
	}

	/**
	 * Static Twitter state shared by all callers. twitterAdapter is non-null once authorization
	 * has started. isPostable turns true after the share dialog completes. statusQueue holds
	 * messages waiting for that dialog. alreadyPosted records that a queued status went out.
	 */
	static class TwitterUtils 
	{

		private static final String LOG_TAG = "Twitter";
		
		static SocialAuthAdapter twitterAdapter;
		static ArrayList<String> statusQueue;
		private static boolean isPostable = false;
		static boolean alreadyPosted = false;
		private static final String ENCRYPTED_PRODUCTION_KEY ="";
		private static final String ENCRYPTED_STAGING_KEY = "";
		private static final String ENCRYPTED_PRODUCTION_SECRET =	"";
		private static final String ENCRYPTED_STAGING_SECRET =	"";

		private TwitterUtils() { }

		/**
		 * Signs out only when both an adapter and a context exist; a failed sign-out is just
		 * logged.
		 */
		public static void renew(Context ctx) 
		{
			if (twitterAdapter != null && ctx != null ) 
			{
				try 
				{
					twitterAdapter.signOut(ctx, SocialAuthAdapter.Provider.TWITTER.toString());
				} 
				catch (Exception e) 
				{
					Log.e(LOG_TAG, "Logout failed", e);
				}

			}
			// These are reset even when sign-out was skipped or failed, so the next call starts a
			// fresh authorization.
			alreadyPosted = false;
			twitterAdapter = null;
		}

		/**
		 * Replaces any existing adapter with one bound to the given listener and opens the
		 * authorization dialog; exceptions are only printed, and the listener is not told.
		 */
		private static void init(Context ctx, DialogListener listener) 
		{
			twitterAdapter = new SocialAuthAdapter(listener);
			try 
			{				
				String key = APIKeys.decodeString(ENCRYPTED_PRODUCTION_KEY );
				String secret = APIKeys.decodeString(ENCRYPTED_PRODUCTION_SECRET);
				if(APIServices.isStaging()){
					key = APIKeys.decodeString(ENCRYPTED_STAGING_KEY);
					secret = APIKeys.decodeString(ENCRYPTED_STAGING_SECRET);
				}
				twitterAdapter.addConfig(SocialAuthAdapter.Provider.TWITTER, key, secret,	null);
				twitterAdapter.authorize(ctx, SocialAuthAdapter.Provider.TWITTER);

			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		/**
		 * An adapter is created only if none exists, so an existing adapter keeps the listener it
		 * was built with. Error, cancel and back each notify the listener and then call renew, so
		 * the next attempt starts over.
		 */
		public static void authorize(Context ctx, final PostActionListener listener) 
		{
			DialogListener dListener = new DialogListener() 
			{
				@Override
				public void onError(SocialAuthError e) 
				{
					listener.actionFailed(e);			
					renew(ctx);
				}
				@Override
				public void onComplete(Bundle values) 
				{
					listener.actionSucceded();

				}
				@Override
				public void onCancel() 
				{
					listener.actionCanceled();
					renew(ctx);	
				}
				@Override
				public void onBack() 
				{
					listener.actionCanceled();
					renew(ctx);		
				}
			};
			if(twitterAdapter == null)
				twitterAdapter = new SocialAuthAdapter(dListener);

			try 
			{				
				String key = APIKeys.decodeString(ENCRYPTED_PRODUCTION_KEY );
				String secret = APIKeys.decodeString(ENCRYPTED_PRODUCTION_SECRET);
				if(APIServices.isStaging()){
					key = APIKeys.decodeString(ENCRYPTED_STAGING_KEY);
					secret = APIKeys.decodeString(ENCRYPTED_STAGING_SECRET);
				}
				twitterAdapter.addConfig(SocialAuthAdapter.Provider.TWITTER, key, secret,	null);
				twitterAdapter.authorize(ctx, SocialAuthAdapter.Provider.TWITTER);

			} catch (Exception e) 
			{
				// Configuration or dialog errors reach the listener directly; the adapter created
				// above is kept.
				listener.actionFailed(e);
			}
		}

		public static void authenticate(final FragmentActivity ctx, final PostActionListener callback, final boolean isNew) 
		{
			if (twitterAdapter == null){
				// On success this re-enters authenticate, which now finds the adapter and takes
				// the else branch; failure or cancel calls renew before notifying the caller.
				authorize(ctx, new PostActionListener() 
				{
					@Override
					public void actionSucceded(Object... values) {authenticate(ctx, callback, isNew);}
					@Override
					public void actionFailed(Throwable self_if_talking_about_yourself) {renew(ctx);  callback.actionFailed(self_if_talking_about_yourself);}

					@Override
					public void actionCanceled() {renew(ctx);callback.actionCanceled();}

				});
			}else{
				// The listener is built and then invoked right away with no arguments, so mail
				// stays null on this path.
				final PostActionListener listener = new PostActionListener()
				{
					@Override
					public void actionSucceded(Object... objects) 
					{
						String mail = null;
						if(objects != null && objects.length >= 1)
							mail = ((String)objects[0]);
													
						
						// The access grant comes from the adapter's current provider, which the
						// completed authorization has filled.
						final AccessGrant token = twitterAdapter.getCurrentProvider().getAccessGrant();
						// cache the token to local storage
						String preferenceName = "com.selsania.login";	
						SharedPreferences pref = Selsania.getAppContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = pref.edit();
						edit.putString("twitter_oauth_token", token.getKey());
						edit.putString("twitter_oauth_secret", token.getSecret());
						// The provider is stored as the hash code of the enum name, so any reader
						// must compare it against the same hash.
						edit.putInt("login_provider", APIServices.SocialProvider.twitter.name().hashCode());
						edit.commit();
						
						APIServices.getInstance().UserServices.twitterLogin(ctx, token.getKey(), token.getSecret(), mail, new APIServices.ResponseCallback() 
						{						
							@Override
							public void onSuccess(Object response) 
							{
								callback.actionSucceded(response);
							}


							@Override
							public void onError(Throwable error, Object errorResponse) 
							{
								// No error and no body gives a null failure after resetting the
								// Twitter state.
								if (error == null && errorResponse == null)
								{
									renew(ctx);
									callback.actionFailed(null);
								}
								else if (errorResponse != null && errorResponse instanceof JSONObject) 
								{
									JSONObject json = (JSONObject)errorResponse;
									if (json != null)
									{
										String strJson = null;
										try
										{
											strJson = json.toString();
											if (strJson != null && !strJson.isEmpty()) 
											{
												Log.e(LOG_TAG, strJson);
											}
										}
										catch (Throwable t)
										{
										// logging failures are ignored

										}
									}
									renew(ctx);
									callback.actionFailed(new ResponseWrappingError(error, errorResponse));
								}
								else {
									 
									// Non-JSON responses are wrapped the same way without logging;
									// every error path resets the adapter first.
									renew(ctx);
									callback.actionFailed(new ResponseWrappingError(error, errorResponse));
								}
							}

						});
					}

					@Override
					public void actionFailed(Throwable self_if_talking_about_yourself) 
					{
						renew(ctx);
						callback.actionFailed(self_if_talking_about_yourself);
					}

					@Override
					public void actionCanceled() 
					{
						renew(ctx);
						callback.actionCanceled();
					}
				};
				listener.actionSucceded();
			}
		}

		/**
		 * There are three outcomes. With no adapter, it authorizes and then retries. With an
		 * access grant, it links the account on the server. With an adapter but no grant,
		 * authorization is still in progress.
		 */
		public static void connect(Context context, final PostActionListener callback) 
		{
			if (twitterAdapter == null) {
				authorize(context, new PostActionListener() 
				{
					@Override
					public void actionSucceded(Object... objects) {connect(context, callback);}
					@Override
					public void actionFailed(Throwable e) {callback.actionFailed(e);}

					@Override
					public void actionCanceled() {callback.actionCanceled();}			
				});
			}else if (twitterAdapter.getCurrentProvider() != null && twitterAdapter.getCurrentProvider().getAccessGrant() != null) 
			{

				final AccessGrant token = twitterAdapter.getCurrentProvider().getAccessGrant();
				APIServices.getInstance().UserServices.twitterConnect(token.getKey(), token.getSecret(), new APIServices.ResponseCallback(){

					@Override
					public void onSuccess(Object response) {
						callback.actionSucceded(response);

					}	

					@Override
					public void onError(Throwable error, Object errorResponse)
					{
						callback.actionFailed(new ResponseWrappingError(error, errorResponse));
					}
				});
			}
			else
			{
				// Reached while the authorization dialog has started but has not yet produced a
				// grant.
				callback.actionFailed(new IllegalStateException("Authorization workflow is already started"));
			}

		}

		public static void post(final Context ctx, final String message, final PostActionListener listener) 
		{
			// Direct posting happens only after a share dialog has completed once and set
			// isPostable.
			if (twitterAdapter != null && isPostable)
				twitterAdapter.updateStatus(message, new SocialAuthListener<Integer>() 
				{
					@Override
					public void onExecute(String provider, Integer statusCode) { listener.actionSucceded();	}

					@Override
					public void onError(SocialAuthError e){
						listener.actionFailed(e);
						Log.e(LOG_TAG, e.getMessage(), e);
					}
				}, true);
			else
			{
				// Otherwise the message is queued and init replaces the adapter with one whose
				// listener flushes the queue when authorization completes.
				if (statusQueue == null) 
				{
					statusQueue = new ArrayList<String>();
				}
				statusQueue.add(message);
				init(ctx, new TwitterShareListener(ctx, listener));
			}
		}

		/**
		 * Dialog listener for the share flow. On completion it sends every queued status and
		 * reports success once the last one is confirmed.
		 */
		static final class TwitterShareListener implements DialogListener	
		{
			PostActionListener listerner;
			private Context ctx;

			public TwitterShareListener(Context ctx, PostActionListener listener) {
				this.ctx =ctx;
				this.listerner = listener;
			}

			@Override
			public void onComplete(Bundle values) 
			{
				isPostable = true;
				// Iterates over a copy because each pass removes its message from statusQueue;
				// removing from the list being iterated would throw
				// ConcurrentModificationException.
				for (final String message : new ArrayList<String>(statusQueue)) {
					// last is computed before this message is removed. With a queue of [a, b], a
					// sees size 2 and gets false, the removal leaves size 1, and b then gets true,
					// so only b's confirmation reports success.
					final boolean last = statusQueue.size() == 1;
					twitterAdapter.updateStatus(message, new SocialAuthListener<Integer>() 
					{
						@Override
						public void onExecute(String provider, Integer statusCode) 
						{	
							// Marks that at least one status went out, which onError checks before
							// resetting the adapter.
							alreadyPosted = true;
							if(last)
								listerner.actionSucceded();
						}

						@Override
						public void onError(SocialAuthError e) {
							listerner.actionFailed(e);
							Log.e(LOG_TAG, e.getMessage(), e);
						}
					},//end inner class			
					false);
					statusQueue.remove(message);
				}
			}


			@Override
			public void onBack() {
				this.listerner.actionCanceled();
				TwitterUtils.renew(ctx);
			}

			@Override
			public void onCancel() {
				TwitterUtils.renew(ctx);
				this.listerner.actionCanceled();}

			@Override
			public void onError(SocialAuthError e) {
				this.listerner.actionFailed(e);
				Log.e(LOG_TAG, e.getMessage(), e);
				// A later error keeps the session when a status has already been posted, and drops
				// it otherwise.
				if(!alreadyPosted)
					renew(ctx);
			}	
		}
	}
}
