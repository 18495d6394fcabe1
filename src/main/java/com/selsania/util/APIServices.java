/*
 * Wraps the app's JSON-over-HTTP backend in one lazily created instance whose four inner service
 * objects share that instance's session token, node URL, device id and AsyncHttpClient. A session
 * starts with a hello request to the head URL. Its response supplies the session and the node URL,
 * and later requests are posted to that node URL as JSON bodies carrying the session. Channel,
 * video and data calls throw when no session exists, while most user calls first request a session
 * themselves and then retry from the session callback. Results arrive asynchronously through
 * ResponseCallback, and many handlers reroute a success response that contains an "error" key to
 * onError. Changing the API URL preference replaces the instance, which discards the session
 * state.
 */
package com.selsania.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.selsania.R;
import com.selsania.Selsania;
import com.selsania.activities.StartScreenActivity;
import com.selsania.ui.TosDialogFragment;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The four service classes are inner, not static, so they read the enclosing instance's session,
 * api_node_url, deviceID and http_client directly. A service object therefore always works against
 * the instance that created it.
 */
public class APIServices {
	
	/**
	 * Assigned once in the constructor. Callers reach them through getInstance(), so after
	 * PrefChanges replaces the singleton they must fetch these fields again to use the new session
	 * state.
	 */
	public final UserManagement UserServices;
	public final ChannelManagement ChannelServices;
	public final DataManagement DataServices;
	public final VideolistMangement MyVideoService;
	
	/**
	 * Channel, stream, chat and subscription requests. Each public method requires an existing
	 * session and throws IllegalStateException when session or api_node_url is null; none of them
	 * requests a session on its own.
	 */
	public class ChannelManagement{
		private ChannelManagement(){
		}
		
		/**
		 * Unlike its siblings it declares no checked exceptions. JSON and encoding errors are
		 * passed to callback.onError with a null response, while a missing session still throws to
		 * the caller.
		 */
		public void sendChatMessage(String message, String room, final ResponseCallback callback){
			if(api_node_url == null || session == null){
				throw new IllegalStateException("Please request a valid session first.");
			}
			final JSONObject data = new JSONObject();
			try {
				data.put("session", session);
				data.put("message", message);
				data.put("room", room);
				http_client.post(Selsania.getAppContext(), api_node_url+"/chat_messages/create", new StringEntity(data.toString()),
						MIME_TYPE_JSON, new JsonHttpResponseHandler(){
					// Each handler override in this class notifies the caller first and then
					// delegates to the library's default handling.
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
		                callback.onError(e, errorResponse);
						super.onFailure(e, errorResponse);
					}
					
					@Override
					public void onSuccess(JSONObject response) {
						 callback.onSuccess(response);
						super.onSuccess(response);
					}
					
				});
			} catch (UnsupportedEncodingException e) {
				callback.onError(e, null);
			} catch (JSONException e) {
				callback.onError(e, null);
			}
			
		}
		
		/**
		 * The device id is sent only when one is stored. The handler passes the caller just the
		 * "channels" array of the response.
		 */
		public void list(final ResponseCallback callback) throws JSONException, UnsupportedEncodingException{
			if(api_node_url == null || session == null){
				throw new IllegalStateException("Please login first.");
			}
			final JSONObject data = new JSONObject();
			data.put("session", session);
			if(deviceID!=null){
				data.put("device_id", deviceID);
			}
			http_client.post(Selsania.getAppContext(), api_node_url+"/user/channels", new StringEntity(data.toString()),
					MIME_TYPE_JSON, new JsonHttpResponseHandler(){
				
				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					callback.onError(e, errorResponse);
					super.onFailure(e, errorResponse);
				}
				
				@Override
				public void onSuccess(JSONObject response) {
					try{
						callback.onSuccess(response.getJSONArray("channels"));
					} catch(JSONException e){
						onFailure(e, response);
						return;
					}
					super.onSuccess(response);
				}
				
			});
		}
		
		public void stopStream(String streamtoken, final ResponseCallback callback) throws JSONException, UnsupportedEncodingException
		{
			// The session check wraps the whole body here; the else branch throws the same
			// IllegalStateException as the other methods use.
			if(session != null && api_node_url != null){
				final String callURL = api_node_url+"/streams/" + streamtoken + "/stop" ;
				JSONObject requestData = new JSONObject();
				requestData.put("session", session);
				http_client.post(
						Selsania.getAppContext(), 
						callURL, 
						new StringEntity(requestData.toString()),
						MIME_TYPE_JSON, 
						new JsonHttpResponseHandler(){
							@Override
							public void onFailure(Throwable e, JSONObject errorResponse) {
								callback.onError(e, errorResponse);
								super.onFailure(e, errorResponse);
							}
							@Override
							public void onSuccess(JSONObject response) {
								// A successful HTTP status can still carry an "error" key. Such a
								// response is redirected into onFailure with a synthetic
								// JSONException, so the caller gets onError and never onSuccess
								// for it.
								if(response != null && response.has("error"))
								{
									onFailure(new JSONException("Error while subscribe"), response);
								}
								else
								{
									Log.d("SELSANIA_STOP", "SUCCESS " + callURL +  response.toString());
									callback.onSuccess(response);
									super.onSuccess(response);
								}
							}
						}
						);
			}
			else{
				throw new IllegalStateException("Please login first.");
			}
		}
		
		/**
		 * Example: channels is null and options is {is_solo: true}, so startStream posts
		 * "channels": [] together with "options": {"is_solo": true}.
		 */
		public void startSoloStream(final ResponseCallback callback) throws JSONException, UnsupportedEncodingException {
			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("is_solo", true);
			startStream(null, options, callback);
		}
		
		/**
		 * Options are null here, so a null channels array is rejected by startStream with
		 * IllegalArgumentException.
		 */
		public void startChannel(String[] channels, final ResponseCallback callback) throws JSONException, UnsupportedEncodingException {
			startStream(channels, null, callback);
		}

		/**
		 * Builds {session, channels[, options]} and posts it to the streams start path. The
		 * response goes through the same "error"-key check as stopStream.
		 */
		public void startStream(String[] channels, HashMap<String, Object> options, final ResponseCallback callback) throws JSONException, UnsupportedEncodingException{
			if(session == null || api_node_url == null){
				throw new IllegalStateException("Please login first.");
			}
			
			// Only null is tested for channels. Example: channels null with an empty map throws;
			// an empty channels array with null options passes and sends "channels": [].
			if(channels == null && (options == null || options.isEmpty())){
				throw new IllegalArgumentException("Please provide some channel information.");
			}
			final JSONObject startObj = new JSONObject();
			startObj.put("session", session);
			
			final JSONArray channelArray = new JSONArray();
			if(channels != null){
				for(String channel : channels){
					channelArray.put(channel);
				}
			}
			// "channels" is always sent, empty when none were given. "options" is added only when
			// a map was passed, so a non-null empty map sent together with channels produces
			// "options": {}.
			startObj.put("channels", channelArray);
			final JSONObject optionsObj = new JSONObject();
			if(options!=null){
				for(String optionsKey : options.keySet()){
					optionsObj.put(optionsKey, options.get(optionsKey));
				}
				startObj.put("options", optionsObj);
			}
			// the session token stays out of the log
			Log.d("Selsania_startstream", "channels: " + channelArray.toString() + " options: " + optionsObj.toString());
			http_client.post(Selsania.getAppContext(), api_node_url+"/streams/start", new StringEntity(startObj.toString()),
					MIME_TYPE_JSON, new JsonHttpResponseHandler(){
				
				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
		             
		             callback.onError(e, errorResponse);
					super.onFailure(e, errorResponse);
				}
				
				@Override
				public void onSuccess(JSONObject response) {
					if(response != null && response.has("error"))
					{
						onFailure(new JSONException("Error while subscribe"), response);
					}
					else
					{
						callback.onSuccess(response);
						super.onSuccess(response);
					}
				}
				
			});
		}
		
		/**
		 * The title is nested as {session, streams: {title}} and posted to the stream's update
		 * path. Responses containing "error" are treated as failures.
		 */
		public void updateStreamTitle(String streamtoken, String title, final ResponseCallback callback) throws JSONException, UnsupportedEncodingException{
			if(session == null || api_node_url == null){
				throw new IllegalStateException("Please login first.");
			}
			final String callURL = api_node_url+"/streams/" + streamtoken + "/update";
			final JSONObject requestData = new JSONObject();
			requestData.put("session", session);
			final JSONObject stream = new JSONObject();
			stream.put("title", title);
			requestData.put("streams", stream);
			http_client.post(
					Selsania.getAppContext(), 
					callURL, 
					new StringEntity(requestData.toString()),
					MIME_TYPE_JSON, 
					new JsonHttpResponseHandler(){
						@Override
						public void onSuccess(JSONObject response) {
							if(response != null && response.has("error"))
							{
								onFailure(new JSONException("Error while subscribe"), response);
							}
							else
							{
								callback.onSuccess(response);
								super.onSuccess(response);
							}
						}
						@Override
						public void onFailure(Throwable e, JSONObject errorResponse) {
							callback.onError(e, errorResponse);
							super.onFailure(e, errorResponse);
						}
					}
					);
		}
		
		/**
		 * Shared sender for both streamStatus overloads. It does no session check of its own and
		 * relies on the callers having done it. It applies the same "error"-key rerouting as the
		 * other stream calls.
		 */
		private void streamStatusSender(final String callURL, final JSONObject requestData, final ResponseCallback callback) throws JSONException, UnsupportedEncodingException
		{
			http_client.post(
					Selsania.getAppContext(), 
					callURL, 
					new StringEntity(requestData.toString()),
					MIME_TYPE_JSON, 
					new JsonHttpResponseHandler(){
						@Override
						public void onSuccess(JSONObject response) {
							if(response != null && response.has("error"))
							{
								onFailure(new JSONException("Error while subscribe"), response);
							}
							else
							{
								callback.onSuccess(response);
								super.onSuccess(response);
							}
						}
						@Override
						public void onFailure(Throwable e, JSONObject errorResponse) {
							callback.onError(e, errorResponse);
							super.onFailure(e, errorResponse);
						}
					}
					);
		}
		
		/**
		 * The body takes the shape {session, streams: {metadata: {time: date}}} and is posted to
		 * the stream's status path.
		 */
		public void streamStatus(String streamtoken, String date, int orientation, int face_count, final ResponseCallback callback) throws JSONException, UnsupportedEncodingException{
			if(session == null || api_node_url == null){
				throw new IllegalStateException("Please login first.");
			}
			final String callURL = api_node_url+"/streams/" + streamtoken + "/status";
			final JSONObject requestData = new JSONObject();
			requestData.put("session", session);
			final JSONObject streams = new JSONObject();
			final JSONObject metadata = new JSONObject();
			metadata.put("time", date);
			streams.put("metadata", metadata);
			requestData.put("streams", streams);
			streamStatusSender(callURL, requestData, callback);
		}
		
		/**
		 * Same as the other overload, except that the metadata also carries gps with latitude and
		 * longitude as JSON numbers.
		 */
		public void streamStatus(String streamtoken, double lat, double lng, String date, int orientation, int face_count, final ResponseCallback callback) throws JSONException, UnsupportedEncodingException{
			if(session == null || api_node_url == null){
				throw new IllegalStateException("Please login first.");
			}
			final String callURL = api_node_url+"/streams/" + streamtoken + "/status";
			final JSONObject requestData = new JSONObject();
			requestData.put("session", session);
			final JSONObject streams = new JSONObject();
			final JSONObject metadata = new JSONObject();
			final JSONObject gps = new JSONObject();
			gps.put("latitude", lat);
			gps.put("longitude", lng);
			metadata.put("gps", gps);
			metadata.put("time", date);
			streams.put("metadata", metadata);
			requestData.put("streams", streams);
			streamStatusSender(callURL, requestData, callback);
		}
		
		/**
		 * Requests the chat room for a type/token pair, nested as {session, chat_messages: {room:
		 * {type, token}}}.
		 */
		public void GetChatRoom(String type, String token, final ResponseCallback callback) throws JSONException, UnsupportedEncodingException{

			if(session == null || api_node_url == null){
				throw new IllegalStateException("Please login first.");
			}
			
			final String callURL = api_node_url+"/chat_messages/rooms";
			final JSONObject requestData = new JSONObject();
			requestData.put("session", session);
			final JSONObject chat_messages = new JSONObject();
			final JSONObject room = new JSONObject();
			room.put("type", type);
			room.put("token", token);
			chat_messages.put("room", room);
			requestData.put("chat_messages", chat_messages);
			HttpEntity he = new StringEntity(requestData.toString());
			JsonHttpResponseHandler jsonResponsHandler = new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(JSONObject response) {
					if(response != null && response.has("error"))
					{
						onFailure(new JSONException("Error while subscribe"), response);
					}
					else
					{
						callback.onSuccess(response);
						super.onSuccess(response);
					}
				}
				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					// Failures are logged with the URL, and with the error body when one is
					// present, before the caller is told.
					if(errorResponse != null && errorResponse.toString() != null){
						Log.d("SELSANIA_CHATROOM", "FAILED " + callURL + errorResponse.toString());
					}
					else{
						Log.d("SELSANIA_CHATROOM", "FAILED " + callURL);
					}
					callback.onError(e, errorResponse);
					super.onFailure(e, errorResponse);
				}
			};
			// The handle is kept in the shared chatRoomRequestHandle field. Each call overwrites
			// it, so only the most recent room request is held.
			chatRoomRequestHandle = http_client.post(
					Selsania.getAppContext(), 
					callURL, 
					he,
					MIME_TYPE_JSON, 
					jsonResponsHandler);
							
		}
		
		/**
		 * Subscribes with the two roles "participant" and "follower" for the given codes or
		 * tokens.
		 */
		public void subscribeParticipant(String[] channelCodes, String[] channelToken, final ResponseCallback callback) throws UnsupportedEncodingException, JSONException{
			subscribe(channelCodes, channelToken, new String[]{"participant", "follower"}, callback);
		}
		
		/**
		 * At least one of channelCodes or channelToken must be non-empty, and at least one role
		 * must be given, otherwise IllegalArgumentException. Everything is nested under "channels"
		 * and posted to the subscribe path.
		 */
		public void subscribe(String[] channelCodes, String[] channelToken, String[] channelSubscriptions, final ResponseCallback callback) throws JSONException, UnsupportedEncodingException{
			if(session == null || api_node_url == null){
				throw new IllegalStateException("Please login first.");
			}
			if ((channelCodes == null || channelCodes.length==0) && (channelToken == null || channelToken.length == 0)){
				throw new IllegalArgumentException("Please provide either a channel-code or a channel-token");
			}
			if(channelSubscriptions == null || channelSubscriptions.length==0){
				throw new IllegalArgumentException("Please provide one or more subscriptions you want to apply.");
			}
			
			final JSONObject subscribtion = new JSONObject();
			final JSONObject channels = new JSONObject();
			final JSONArray codes = new JSONArray();
			final JSONArray token = new JSONArray();
			final JSONObject subscribtions = new JSONObject();
			final JSONArray roles = new JSONArray();
			subscribtion.put("session", session);
			// Codes and tokens are each added whenever the array is non-null. Example: codes {}
			// and tokens {"t1"} send "codes": [] and "tokens": ["t1"].
			if(channelCodes != null){
				for(String codeString : channelCodes){
					codes.put(codeString);
				}
				channels.put("codes", codes);
			}
			if(channelToken != null){
				for(String tokenString : channelToken){
					token.put(tokenString);
				}
				channels.put("tokens", token);
			}
			// By this point the earlier check guarantees a non-empty role array, so roles always
			// end up under channels.channel_subscriptions.roles.
			if(channelSubscriptions != null){
				for(String role : channelSubscriptions){
					roles.put(role);
				}
				subscribtions.put("roles", roles);
				channels.put("channel_subscriptions", subscribtions);
			}
			
			subscribtion.put("channels", channels);
			// the session token stays out of the log
			Log.d("Selsania_Subscription", channels.toString());
			http_client.post(Selsania.getAppContext(), api_node_url+"/channels/subscribe", new StringEntity(subscribtion.toString()),
					MIME_TYPE_JSON, new JsonHttpResponseHandler(){
				
				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
		             
		             callback.onError(e, errorResponse);
					super.onFailure(e, errorResponse);
				}
				
				@Override
				public void onSuccess(JSONObject response) {
					if(response != null && response.has("error"))
					{
						onFailure(new JSONException("Error while subscribe"), response);
					}
					else
					{
						callback.onSuccess(response);
						super.onSuccess(response);
					}
				}
				
			});
		}
		
		/**
		 * Joins by a single channel code, adding the device id when one is stored.
		 */
		public void join(String channelCode, final ResponseCallback callback) throws JSONException, UnsupportedEncodingException{
			if(session == null || api_node_url == null){
				throw new IllegalStateException("Please login first.");
			}
			if (channelCode == null){
				throw new IllegalArgumentException("Please support a Channel Code.");
			}
			final JSONObject data = new JSONObject();
			data.put("session", session);
			if(deviceID!=null){
				data.put("device_id", deviceID);
			}
			data.put("code", channelCode);
			http_client.post(Selsania.getAppContext(), api_node_url+"/channel/join", new StringEntity(data.toString()),
					MIME_TYPE_JSON, new JsonHttpResponseHandler(){
				// The byte-level failure callback is overridden as well as the JSON one. On this
				// path the caller receives a null errorResponse.
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					callback.onError(error, null);
					super.onFailure(statusCode, headers, responseBody, error);
				}
				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					callback.onError(e, errorResponse);
					super.onFailure(e, errorResponse);
				}
				
				@Override
				public void onSuccess(JSONObject response) {
					callback.onSuccess(response);
					super.onSuccess(response);
				}
				
			});
		}
		
		/**
		 * Distinct from startSoloStream: posts only the session to the channel start_solo path,
		 * passes no options and does no "error"-key check.
		 */
		public void startSolo(final ResponseCallback callback) throws JSONException, UnsupportedEncodingException{
			if(session == null || api_node_url == null){
				throw new IllegalStateException("Please login first.");
			}
			
			final JSONObject data = new JSONObject();
			data.put("session", session);
			
			http_client.post(Selsania.getAppContext(), api_node_url+"/channel/start_solo", new StringEntity(data.toString()),
					MIME_TYPE_JSON, new JsonHttpResponseHandler(){
				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					callback.onError(e, errorResponse);
					super.onFailure(e, errorResponse);
				}
				
				@Override
				public void onSuccess(JSONObject response) {
					callback.onSuccess(response);
					super.onSuccess(response);
				}
				
			});
		}
		
		
	}
	
	// Video Management
	public class VideolistMangement{
		/**
		 * Video listings. Each listing unwraps a single array field from the response and routes a
		 * missing field into onFailure with the full response.
		 */
		private VideolistMangement(){
		}
		
		/**
		 * The URL path embeds Selsania.loggedInUser.getUserID(), so a user object must already be
		 * set, for example by setUserID, socialLogin or getLoggedInProfile. Otherwise the call
		 * fails with a NullPointerException before any request is made.
		 */
		public void listMyVideos(final ResponseCallback callback) throws JSONException, UnsupportedEncodingException{
			if(api_node_url == null || session == null){
				throw new IllegalStateException("Please login first.");
			}
			final JSONObject data = new JSONObject();
			data.put("session", session);
			if(deviceID!=null){
				data.put("device_id", deviceID);
			}
			http_client.post(Selsania.getAppContext(), api_node_url+"/user/"+Selsania.loggedInUser.getUserID()+"/videos", new StringEntity(data.toString()),
					MIME_TYPE_JSON, new JsonHttpResponseHandler(){
				
				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					callback.onError(e, errorResponse);
					super.onFailure(e, errorResponse);
				}
				
				@Override
				public void onSuccess(JSONObject response) {
					try{
						callback.onSuccess(response.getJSONArray("videos"));
					} catch(JSONException e){
						onFailure(e, response);
						return;
					}
					super.onSuccess(response);
				}
				
			});
		}
		
		/**
		 * Posts only the session, without a device id, and returns the "streams" array.
		 */
		public void listLiveVideos(final ResponseCallback callback) throws JSONException, UnsupportedEncodingException{
			if(api_node_url == null || session == null){
				throw new IllegalStateException("Please login first.");
			}
			final JSONObject data = new JSONObject();
			data.put("session", session);
			http_client.post(Selsania.getAppContext(), api_node_url+"/streams/get_live", new StringEntity(data.toString()),
					MIME_TYPE_JSON, new JsonHttpResponseHandler(){
				
				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					callback.onError(e, errorResponse);
					super.onFailure(e, errorResponse);
				}
				
				@Override
				public void onSuccess(JSONObject response) {
					try{
						callback.onSuccess(response.getJSONArray("streams"));
					} catch(JSONException e){
						onFailure(e, response);
						return;
					}
					super.onSuccess(response);
				}
				
			});
		}
		
		/**
		 * Paging is fixed in the query string at limit 20, offset 0, while the session travels in
		 * the JSON POST body. The caller receives the "videos" array.
		 */
		public void listRecentVideos(final ResponseCallback callback) throws JSONException, UnsupportedEncodingException{
			if(api_node_url == null || session == null){
				throw new IllegalStateException("Please login first.");
			}
			final JSONObject data = new JSONObject();
			data.put("session", session);
			if(deviceID!=null){
				data.put("device_id", deviceID);
			}
			http_client.post(Selsania.getAppContext(), api_node_url+"/videos/latest?limit=20&offset=0", new StringEntity(data.toString()),
					MIME_TYPE_JSON, new JsonHttpResponseHandler(){
				
				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					callback.onError(e, errorResponse);
					super.onFailure(e, errorResponse);
				}
				
				@Override
				public void onSuccess(JSONObject response) {
					try{
						callback.onSuccess(response.getJSONArray("videos"));
					} catch(JSONException e){
						onFailure(e, response);
						return;
					}
					super.onSuccess(response);
				}
				
			});
		}
		
		/**
		 * Fetches by GET from the URL built by createUrlFromPath. The library handler treats
		 * content types outside allowedTypes as failures. Raw bytes go to onSuccess, and on
		 * failure whatever bytes arrived are passed as errorResponse.
		 */
		public void loadPicture(String path, final ResponseCallback callback){
			String allowedTypes[] = new String[]{"image/png", "image/jpeg", "text/html; charset=utf-8"};
			http_client.get(createUrlFromPath(path), new BinaryHttpResponseHandler(allowedTypes){
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] binaryData, Throwable error) {
					callback.onError(error, binaryData);
					super.onFailure(statusCode, headers, binaryData, error);
				}
				
				@Override
				public void onSuccess(byte[] binaryData) {
					callback.onSuccess(binaryData);
					super.onSuccess(binaryData);
				}
			});
		}
	}
	
	/**
	 * File uploads and heartbeat calls. Only uploadVideo reports progress, through
	 * ResponseCallbackProgress.
	 */
	public class DataManagement{
		private DataManagement(){
		}
			
		/**
		 * Streams a multipart body to the video upload path with the fields file, filename and
		 * session. Progress is counted while the body is written, and the stream is closed in both
		 * result handlers, so the caller hands over ownership of content.
		 */
		public void uploadVideo(final InputStream content, final String stream_name, final ResponseCallbackProgress callback){
			if(session == null || api_node_url == null){
				// NoValidSessionException, a subclass of IllegalStateException, is thrown here, so
				// existing IllegalStateException handling still catches it.
				throw new NoValidSessionException("Please login first.");
			}
			int TOTALSIZE = 0; 
			try {
				// available() gives the number of bytes readable without blocking, and that number
				// becomes the progress total. If it throws, the total stays 0.
				TOTALSIZE = content.available();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			String url = api_node_url + "/video/upload";
			// Example: stream_name "clip" yields "clip_" followed by the current epoch
			// milliseconds and ".mp4", so repeated uploads of one stream get distinct names.
			String filename = stream_name + "_"+ Long.toString(System.currentTimeMillis())+".mp4";
			MultipartEntityBuilder multipart = MultipartEntityBuilder.create();
			
			multipart.addPart("file", new InputStreamBody(content, ContentType.DEFAULT_BINARY, filename));
			multipart.addPart("filename", new StringBody(filename, ContentType.create("form-data")));
			
			multipart.addPart("session", new StringBody(session, ContentType.create("form-data")));
			multipart.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The boundary is the SHA-256 hex of session plus filename, 64 characters. The same
			// value must appear in the Content-Type passed to post below, or the server cannot
			// split the parts.
			String boundary = hash(session+filename);
			multipart.setBoundary(boundary);
			final JsonHttpResponseHandler jhrHandler = new JsonHttpResponseHandler(){
				@Override
				public void onStart() {
					super.onStart();
				}

				// Receives the messages queued by ProgressOutputStream and forwards them to the
				// caller's onProgress.
				public void onProgress(int bytesWritten, int totalSize) 
				{
					Log.d("UPLOAD", "onProgress bytesWritten: " + bytesWritten);
					callback.onProgress(bytesWritten, totalSize);
					super.onProgress(bytesWritten, totalSize);
				}
				
				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					Log.d("UPLOAD", "ERROR");
					// Closing content here and in onSuccess means the stream is released whichever
					// way the request ends.
					if(callback != null){
						callback.onError(e, errorResponse);
					}
					try {
						content.close();
					} catch (IOException e1) {
						callback.onError(e, null);
					}
					super.onFailure(e, errorResponse);
				}
				
				@Override
				public void onSuccess(JSONObject response) {
					Log.d("UPLOAD", "SUCCESS");
					if(callback != null){
						callback.onSuccess(response);
					}
					try {
						content.close();
					} catch (IOException e) {
						callback.onError(e, null);
					}
					super.onSuccess(response);
				}
				
			};
			final HttpEntity he = multipart.build();
			// Local classes can capture only final or effectively final locals, so the total is
			// copied into a final variable for ProgressOutputStream.
			final int TOTALSIZE_F = TOTALSIZE; 
			// wraps the multipart entity to report upload progress
			class ProgressEntitiy implements HttpEntity
			{
				/**
				 * Every method except writeTo delegates unchanged to the built multipart entity,
				 * so length, type, chunking and repeatability stay exactly those of the multipart
				 * body.
				 */
				public void consumeContent() throws IOException {
					he.consumeContent();
				}
	
				public InputStream getContent() throws IOException,	IllegalStateException {
					return he.getContent();
				}
	
				public Header getContentEncoding() {
					return he.getContentEncoding();
				}
	
				public long getContentLength() {
					return he.getContentLength();
				}
	
				public Header getContentType() {
					return he.getContentType();
				}
	
				public boolean isChunked() {
					return he.isChunked();
				}
	
				public boolean isRepeatable() {
					return he.isRepeatable();
				}
	
				public boolean isStreaming() {
					return he.isStreaming();
				}
	
				/**
				 * Writes the real multipart body through a counting wrapper, so progress follows
				 * the bytes handed to the connection's output stream.
				 */
				public void writeTo(OutputStream outstream) throws IOException  {
					class ProgressOutputStream extends FilterOutputStream {
	
					  private int totoalSend = 0;
	
					  public ProgressOutputStream(OutputStream out) {
					    super(out);
					  }
	
					  /**
					   * Adds the third argument, the byte count, to the running total before
					   * forwarding. Example: writes of 4096, 4096 and 1000 bytes report 4096, 8192
					   * and 9192 against TOTALSIZE_F. Only this overload is overridden, so
					   * single-byte writes pass through uncounted.
					   */
					  public void write(byte[] bts, int st, int end) throws IOException {
					    totoalSend+=end;
					    jhrHandler.sendProgressMessage(totoalSend, TOTALSIZE_F);
					    out.write(bts, st, end);
					  }

					}
					he.writeTo(new ProgressOutputStream(outstream));
				}
			}
			final ProgressEntitiy pe = new ProgressEntitiy(); 
			// The headers argument is null. The content type is given explicitly with the same
			// boundary that was set on the builder.
			http_client.post(
					Selsania.getAppContext(), 
					url, 
					null,
					pe,
					"multipart/form-data; boundary=" + boundary,
					jhrHandler);
		}

		/**
		 * Takes no callback. The result is only written to the log, and JSON or encoding errors
		 * are printed rather than reported.
		 */
		public void getRecentHeartbeats() {
			if(session == null || api_node_url == null){
				throw new IllegalStateException("Please login first.");
			}
			final JSONObject data = new JSONObject();
			try {
				data.put("session", session);
				http_client.post(Selsania.getAppContext(), api_node_url+"/heartbeat/recent", new StringEntity(data.toString()),
						MIME_TYPE_JSON, new JsonHttpResponseHandler(){
					
					@Override
					public void onFinish() {
						Log.i("HEARTBEAT", "DONE");
						super.onFinish();
					}
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						Log.i("HEARTBEAT", "ERROR WHILE GET", e);
						super.onFailure(e, errorResponse);
					}
					@Override
					public void onSuccess(JSONObject response) {
						Log.i("HEARTBEAT", response.toString());
						super.onSuccess(response);
					}
					
				});
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}			
		}

		/**
		 * Session and node URL are taken as arguments instead of the fields, so no session check
		 * happens and the request goes to whatever node the caller supplies. Coordinates are sent
		 * as decimal strings; note that the parameter order is lng before lat.
		 */
		public void sendHeartbeat(String session, String api_node_url, double lng, double lat, final ResponseCallback callback) {
			final JSONObject data = new JSONObject();
			try {
				data.put("session", session);
				data.put("latitude", Double.toString(lat));
				data.put("longitude", Double.toString(lng));
				http_client.post(Selsania.getAppContext(), api_node_url+"/heartbeat/update", new StringEntity(data.toString()),
						MIME_TYPE_JSON, new JsonHttpResponseHandler(){
					
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						callback.onError(e, errorResponse);
						super.onFailure(e, errorResponse);
					}
					
					@Override
					public void onSuccess(JSONObject response) {
						callback.onSuccess(response);
						super.onSuccess(response);
					}
					
				});
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Login, account, social-network and profile operations. Most public methods request a session
	 * first when none exists and then call themselves again from the success callback, so the real
	 * work runs asynchronously on that path. Successful credentials are kept in the
	 * "com.selsania.login" preferences.
	 */
	public class UserManagement{
		/**
		 * These names serve both as loginPrefs keys and as JSON field names, because login() sends
		 * and stores the same name/value pairs.
		 */
		public static final String LOGIN_FIELD_USERNAME = "login";
		public static final String LOGIN_FIELD_PASSWORD = "password";
		
		public static final String LOGIN_FB_TOKEN = "facebook_acess_token";
		
		public static final String LOGIN_FIELD_OAUTH_TOKEN = "twitter_oauth_token";
		public static final String LOGIN_FIELD_OAUTH_SECRET = "twitter_oauth_secret";
		/**
		 * Stored as an int and compared against SocialProvider name hash codes in
		 * loginWithSavedData.
		 */
		public static final String LOGIN_PROVIDER = "login_provider";
		
		/**
		 * Passed through APIKeys.decodeString to configure the twitter4j consumer in
		 * requestOAuthCredentials.
		 */
		public static final String TWITTER_CONSUMER_KEY_ENCRYPTED = "";
		public static final String TWITTER_CONSUMER_SECRET_ENCRYPTED = "";
		private static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
		/**
		 * performTwitterLogin and performTwitterConnect recognise the returning redirect by the
		 * prefix of these two callback URLs.
		 */
		public static final String TWITTER_CALLBACK_URL =  "oauth://login.api.example";
		public static final String TWITTER_CONNECT_CALLBACK_URL =  "oauth://connect.api.example";
		
		/**
		 * Set by requestOAuthCredentials on its background thread and read by performTwitterLogin
		 * and performTwitterConnect. The request step must therefore have completed on this same
		 * object before the returning URI is handled.
		 */
		private RequestToken requestToken;
		private Twitter twitter;

		private SharedPreferences loginPrefs;
				
		private UserManagement(){
			loginPrefs = Selsania.getAppContext().getSharedPreferences("com.selsania.login", Context.MODE_PRIVATE);
		}
		
		/**
		 * Logs in with the credentials saved in the preferences.
		 * @throws IllegalAccessException 
		 */
		public void loginWithSavedData(FragmentActivity ctx, ResponseCallback callback) throws IllegalAccessException{
			// Saved username and password take priority. Only when either is missing does the
			// stored provider decide between a Twitter token login and a Facebook token login.
			// With no usable saved data, IllegalAccessException is thrown synchronously.
			String username = loginPrefs.getString(LOGIN_FIELD_USERNAME, null);
			String password = loginPrefs.getString(LOGIN_FIELD_PASSWORD, null);
			if(username != null && password != null){
				loginWithCredentials(username, password, callback);
			}
			else{
				// 0 is the default when no provider was stored. Example: a stored value equal to
				// "twitter".hashCode() selects the Twitter branch, which needs a saved OAuth
				// token.
				int provider = loginPrefs.getInt(LOGIN_PROVIDER, 0);
				if(provider == SocialProvider.twitter.name().hashCode()){
					username = loginPrefs.getString(LOGIN_FIELD_OAUTH_TOKEN, null);
					password = loginPrefs.getString(LOGIN_FIELD_OAUTH_SECRET, null);
					if (username == null){
						throw new IllegalAccessException();
					}
					APIServices.getInstance().UserServices.twitterLogin(ctx, username, password, null, callback);
				}
				else if (provider == SocialProvider.facebook.name().hashCode()){
					username = loginPrefs.getString(LOGIN_FB_TOKEN, null);
					if (username == null){
						throw new IllegalAccessException();
					}
					APIServices.getInstance().UserServices.facebookLogin(ctx, username, callback);
				}
				else{
					throw new IllegalAccessException();
				}
			}
		}
		
		/**
		 * Normally you don't want to call this function. Please consider using loginWithSavedData() instead!
		 * @param login
		 * @param password
		 * @param callback
		 */
		public void loginWithCredentials(String login, String password, ResponseCallback callback){
			// Sends the pair as the "login" and "password" fields, and those keys are also what
			// loginWithSavedData reads back.
			login(LOGIN_FIELD_USERNAME, login, LOGIN_FIELD_PASSWORD, password, callback, null);
		}
		
		/**
		 * Normally you don't want to call this function. Please consider using loginWithSavedData() instead!
		 * @param oauth_token
		 * @param oauth_secret
		 * @param callback
		 */
		public void loginWithTwitter(String oauth_token, String oauth_secret, ResponseCallback callback, EndCallback endCallback){
			// Sends the token and secret under the twitter_oauth_* field names, so a successful
			// login stores them under the same keys.
			login(LOGIN_FIELD_OAUTH_TOKEN, oauth_token, LOGIN_FIELD_OAUTH_SECRET, oauth_secret, callback, endCallback);
		}
		
		/**
		 * Don't call this one! Please consider using loginWithTwitter(String oauth_token, String oauth_secret, ResponseCallback callback, EndCallback endCallback) instead!
		 * @param firstFieldName
		 * @param firstFieldValue
		 * @param secondFieldName
		 * @param secondFieldValue
		 * @param callback
		 * @param endCallback
		 */
		private void login(final String firstFieldName, final String firstFieldValue, final String secondFieldName, final String secondFieldValue, final ResponseCallback callback, final EndCallback endCallback){
			// Without a session, a hello is requested first and this method is called again with
			// the same arguments once it succeeds. A failed hello reaches the caller wrapped in
			// NoValidSessionException.
			if(api_node_url == null || session == null){
				requestSession(new ResponseCallback() {
					
					@Override
					public void onSuccess(Object response) {
						login(firstFieldName, firstFieldValue, secondFieldName, secondFieldValue, callback, endCallback);
					}
					
					@Override
					public void onError(Throwable e, Object errorResponse) {
						callback.onError(new NoValidSessionException(e), errorResponse);
						if(endCallback != null){
							endCallback.end();
						}
					}
				}); //exit here and wait for callback to be called...
			}
			else{
				// Argument validation runs only once a session exists, so on the retry path it
				// throws from inside the session callback rather than to the original caller.
				if(firstFieldName == null || firstFieldValue == null || secondFieldName == null || secondFieldValue == null){
					if(endCallback != null){
						endCallback.end();
					}
					throw new IllegalArgumentException("You have to provide all required data.");
				}
				final JSONObject requestData = new JSONObject();
				try {
					requestData.put("session", session);
					// With Android's JSONObject, putting a null value removes the key, so
					// device_id is simply left out when none is stored.
					requestData.put("device_id", deviceID);
					requestData.put(firstFieldName, firstFieldValue);
					requestData.put(secondFieldName, secondFieldValue);
					http_client.post(Selsania.getAppContext(), api_node_url+"/user/login",
							new StringEntity(requestData.toString()),
							MIME_TYPE_JSON, new JsonHttpResponseHandler(){
						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							callback.onError(error, null);
							super.onFailure(statusCode, headers, responseBody,
									error);
						}
						@Override
						public void onFailure(Throwable e, JSONObject errorResponse) {
							callback.onError(e, errorResponse);
							if(endCallback != null){
								endCallback.end();
							}
							super.onFailure(e, errorResponse);
						}
						
						@Override
						public void onSuccess(JSONObject response) {
							// Clearing before writing leaves only the pair that just succeeded.
							// The other login method's keys are dropped, which keeps
							// loginWithSavedData from picking a stale branch.
							final SharedPreferences.Editor editor = loginPrefs.edit();
							editor.clear();
							editor.putString(firstFieldName, firstFieldValue);
							editor.putString(secondFieldName, secondFieldValue);
							editor.commit();
							try {
								// A response without "user_id" is reported as an error after the
								// preferences have already been written, and endCallback is not
								// called on that path.
								setUserID(response.getString("user_id"));
							} catch (JSONException e) {
								callback.onError(e, null);
								return;
							}
							callback.onSuccess(response);
							if(endCallback != null){
								endCallback.end();
							}
							super.onSuccess(response);
						}
						
					});
				} catch (JSONException e) {
					callback.onError(e, null);
				} catch (UnsupportedEncodingException e) {
					callback.onError(e, null);
				} finally {
					if(endCallback != null){
						endCallback.end();
					}
				}
			}
		}
		
		public void logout(Context ctx)
		{
			// Clearing session and api_node_url makes the next self-sessioning call run hello
			// again. LOGIN_FIELD_USERNAME is left in place, but with the password removed
			// loginWithSavedData can no longer take the credentials branch.
			PushManager.shared().setAlias("_no_user_data_");
			api_node_url = null;
			session = null;
			SocialUtils.removeLogin(ctx);
			SharedPreferences.Editor editor = loginPrefs.edit();
			editor.remove(LOGIN_FIELD_OAUTH_SECRET);
			editor.remove(LOGIN_FIELD_OAUTH_TOKEN);
			editor.remove(LOGIN_FIELD_PASSWORD);
			editor.remove(LOGIN_FB_TOKEN);
			editor.remove(LOGIN_PROVIDER);
			editor.commit();
		}
		
		/**
		 * This will log the user in as guest.
		 * @param callback
		 */
		public void guestLogin(final ResponseCallback callback){
			// Requests a session first if needed, then posts it to the guest path.
			if(api_node_url == null || session == null){
				requestSession(new ResponseCallback() {
					
					@Override
					public void onSuccess(Object response) {
						guestLogin(callback);
					}
					
					@Override
					public void onError(Throwable e, Object errorResponse) {
						callback.onError(new NoValidSessionException(e), errorResponse);
					}
				});
			}
			else{
				final JSONObject data = new JSONObject();
				try {
					data.put("session", session);
					http_client.post(Selsania.getAppContext(), api_node_url+"/user/guest",
							new StringEntity(data.toString()),
							MIME_TYPE_JSON, new JsonHttpResponseHandler(){

								@Override
								public void onFailure(Throwable e,
										JSONObject errorResponse) {
									callback.onError(e, errorResponse);
									super.onFailure(e, errorResponse);
								}

								@Override
								public void onSuccess(JSONObject response) {
									// A success status with an "error" key is reported as a
									// JSONException carrying the server's error text, and the
									// response object goes to onError.
									if(response.has("error")){
										try {
											callback.onError(new JSONException(response.getString("error")), response);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									else{
										callback.onSuccess(response);
										super.onSuccess(response);
									}
								}
						
							});
				} catch (JSONException e) {
					// Unlike the other login calls, JSON and encoding errors here are rethrown as
					// RuntimeException rather than passed to the callback.
					throw new RuntimeException(e);
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			}
		}
		
		/**
		 * Create the user manually!
		 * @param login
		 * @param password
		 * @param callback
		 */
		public void create(final String login, final String password, final ResponseCallback callback){
			
			// The return prevents falling through to the request while the session is still being
			// fetched; this method runs again from the session callback.
			if(api_node_url == null || session == null){
				requestSession(new ResponseCallback() {
					
					@Override
					public void onSuccess(Object response) {
						create(login, password, callback);
					}
					
					@Override
					public void onError(Throwable e, Object errorResponse) {
						callback.onError(new NoValidSessionException(e), errorResponse);
					}
				});
				return; //exit here and wait for callback to be called...
			}
			
			// Like login(), this check runs only once a session exists, so on the retry path the
			// exception is thrown inside the session callback.
			if(login==null || password==null){
				throw new IllegalArgumentException("Please support login and password.");
			}
			
			final JSONObject createData = new JSONObject();
			try{
				createData.put("session", session);
				createData.put("login", login);
				createData.put("password", password);
				http_client.post(Selsania.getAppContext(), api_node_url+"/user/create", new StringEntity(createData.toString()),
				MIME_TYPE_JSON, new JsonHttpResponseHandler(){
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						String toString = "";
						if (errorResponse != null){
							toString = errorResponse.toString(); 
						}
						Log.e("API", "Error while creating user: \r\n" + toString, e);
						if(callback != null){
							callback.onError(e, errorResponse);
						}
						super.onFailure(e, errorResponse);
					}
					
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						if(callback != null){
							callback.onSuccess(response);
						}
						super.onSuccess(statusCode, response);
					}
				});
			} catch (JSONException e) {
				callback.onError(e, createData);
			} catch (UnsupportedEncodingException e) {
				callback.onError(e, createData);
			}
		}
		
		/**
		 * Normally you want to call requestOAuthCredentialsForLogin or requestOAuthCredentialsForConnect instead. 
		 * Please consider using either of them instead.
		 * @param act
		 * @param bar
		 * @param callbackURL
		 */
		public void requestOAuthCredentials(final Activity act, final View bar, final String callbackURL)
		{
			// twitter4j's request-token call does network I/O, so it runs on a new thread. Only
			// the browser launch goes back to the UI thread. A TwitterException is just printed,
			// and the caller gets no signal.
			final Thread twitterRunner;
			twitterRunner = new Thread(new Runnable() {
				
				@Override
				public void run() {
					ConfigurationBuilder builder = new ConfigurationBuilder();
					builder.setOAuthConsumerKey(APIKeys.decodeString(TWITTER_CONSUMER_KEY_ENCRYPTED));
			        builder.setOAuthConsumerSecret(APIKeys.decodeString(TWITTER_CONSUMER_SECRET_ENCRYPTED));
			        
			        final Configuration configuration = builder.build();
			        final TwitterFactory factory = new TwitterFactory(configuration);
			        twitter = factory.getInstance();
					
					try {
						requestToken = twitter.getOAuthRequestToken(callbackURL);
						act.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL()));
				                act.startActivity(intent);
							}
						});
					} catch (TwitterException e) {
						e.printStackTrace();
					}
				}
			});
			twitterRunner.start();
		}
		
		/**
		 * Call this method if you want to create a new login!
		 * @param act
		 * @param bar
		 */
		public void requestOAuthCredentialsForLogin(Activity act, View bar){
			requestOAuthCredentials(act, bar, TWITTER_CALLBACK_URL);
		}
		
		/**
		 * Normally you call this when the user is currently logged in and wants to add a new social network to the user.
		 * @param act
		 * @param bar
		 */
		public void requestOAuthCredentialsForConnect(Activity act, View bar){
			// Appends the calling activity's class name as the "caller" query parameter of the
			// connect callback URL.
			requestOAuthCredentials(act, bar, TWITTER_CONNECT_CALLBACK_URL+ "?caller="+act.getClass().getName());
		}
			
		public void performTwitterLogin(final Activity ctx, final Uri uri, final ResponseCallback callback, final EndCallback endCallback){
			// Proceeds only when the URI starts with the login callback URL and contains no
			// "denied". Any other URI ends the flow at once through endCallback without touching
			// the callback.
			if(uri != null && uri.toString().startsWith(TWITTER_CALLBACK_URL) && !uri.toString().contains("denied")){
			    final String verifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);
			    Thread getOAuthToken = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
				            // Exchanges the stored request token and the verifier for an access
				            // token. This needs requestOAuthCredentials to have set twitter and
				            // requestToken on this object.
				            final AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
				            ctx.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
						            // A new hello runs here even if a session already exists. The
						            // Twitter login itself is posted only after that hello
						            // succeeds.
						            requestSession(new HelloHandlingResponseCallback(ctx){
										@Override
										public void onSuccess(Object response) {
											APIServices.this.UserServices.loginWithTwitter(accessToken.getToken(), accessToken.getTokenSecret(), callback, endCallback);
										}
										@Override
										public void onError(Throwable e, JSONObject errorResponse) {
											callback.onError(new NoValidSessionException(e), errorResponse);
											endCallback.end();
										}
							        });
								}
				            });
				        } catch (Exception e) {
				            Log.e("Twitter Login Error", e.getMessage(), e);
				            callback.onError(e, null);
				            endCallback.end();
				        }
					}
				});
			    getOAuthToken.start();
			}
			else{
				endCallback.end();
			}
		}
		
		public void performTwitterConnect(final Activity ctx, final Uri uri, final ResponseCallback callback, final EndCallback endCallback){
			// Same URI checks as the login flow but against the connect callback URL. No new
			// session is forced; connectWithTwitter requests one only if none exists.
			if(uri != null && uri.toString().startsWith(TWITTER_CONNECT_CALLBACK_URL) && !uri.toString().contains("denied")){
			    final String verifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);
			    Thread getOAuthToken = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
				            final AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
				            ctx.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									APIServices.this.UserServices.connectWithTwitter(accessToken.getToken(), accessToken.getTokenSecret(), callback);
								}
				            });
				        } catch (Exception e) {
				            Log.e("Twitter Login Error", e.getMessage(), e);
				            callback.onError(e, null);
				            endCallback.end();
				        }
					}
				});
			    getOAuthToken.start();
			}
			else{
				endCallback.end();
			}
		}
		
		public void facebookLogin(FragmentActivity ctx, String accessToken, ResponseCallback callback){
			// Facebook logins carry only the access token; expiry, secret, email, terms flag and
			// refresh token are all null.
			socialLogin(ctx, SocialProvider.facebook, accessToken, null, null, null, null, null, callback);
		}
		
		public void twitterLogin(FragmentActivity ctx, String accessToken, String accessSecret, String email, ResponseCallback callback){
			// The email is optional and is sent only when non-empty.
			socialLogin(ctx, SocialProvider.twitter, accessToken, null, accessSecret, email, null, null, callback);
		}
		
		public void facebookConnect(String accessToken, ResponseCallback callback){
			socialConnect(SocialProvider.facebook, accessToken, null, null, null, callback);
		}
		
		/**
		 * The callback is wrapped so the local user is updated before the caller hears of success.
		 * Errors pass through unchanged.
		 */
		public void facebookDisconnect(final ResponseCallback callback){
			socialDisconnect(SocialProvider.facebook, new ResponseCallback() {
				
				@Override
				public void onSuccess(Object response) {
					Selsania.loggedInUser.disconnectFacebook();
					callback.onSuccess(response);
				}
				
				@Override
				public void onError(Throwable e, Object errorResponse) {
					callback.onError(e, errorResponse);
				}
			});
		}
		
		public void twitterConnect(String accessToken, String accessSecret, ResponseCallback callback){
			socialConnect(SocialProvider.twitter, accessToken, null, accessSecret, null, callback);
		}
		
		public void twitterDisconnect(final ResponseCallback callback){
			socialDisconnect(SocialProvider.twitter, new ResponseCallback() {
				
				@Override
				public void onSuccess(Object response) {
					Selsania.loggedInUser.disconnectTwitter();
					callback.onSuccess(response);
				}
				
				@Override
				public void onError(Throwable e, Object errorResponse) {
					callback.onError(e, errorResponse);
				}
			});
		}
		
		/**
		 * expiresAt goes into the expires slot and is sent as oauth_expires_at; refreshToken is
		 * sent as refresh_token.
		 */
		public void googleConnect(String accessToken, String refreshToken, String expiresAt, ResponseCallback callback){
			socialConnect(SocialProvider.google_oauth2, accessToken, expiresAt, null, refreshToken, callback);
		}
		
		public void googleDisconnect(ResponseCallback callback){
			socialDisconnect(SocialProvider.google_oauth2, callback);
		}
		
		/**
		 * Generic function for social login.
		 * @param provider the type of the provider
		 * @param accessToken access token from provider
		 * @param expires when does the access token expire?
		 * @param accessSecret the token secret, used for twitter requests.
		 * @param refreshToken the refresh token, if the provider gave one.
		 * @param callback What to do if login suceeded/failed
		 */
		private void socialLogin(final FragmentActivity ctx, final SocialProvider provider, final String accessToken, final String expires, final @Nullable String accessSecret, @Nullable final String email, @Nullable final Boolean tosAccepted, @Nullable final String refreshToken, final ResponseCallback callback){
			// Sends {session, device_id, optional email and terms_of_service, social_identities:
			// {provider, oauth_token, optional secret, refresh token, expiry}} to the login path.
			// On success Selsania.loggedInUser is replaced with a User built from the response.
			if(api_node_url == null || session == null){
				requestSession(new ResponseCallback() {
					
					@Override
					public void onSuccess(Object response) {
						socialLogin(ctx, provider, accessToken, expires, accessSecret, email, tosAccepted, refreshToken, callback);
					}
					
					@Override
					public void onError(Throwable e, Object errorResponse) {
						callback.onError(new NoValidSessionException(e), errorResponse);
					}
				}); //exit here and wait for callback to be called...
			}
			else{
				// Any empty accessToken throws, and Twitter additionally needs a secret. Example:
				// Facebook with an empty token and no refresh token hits the second branch; Google
				// with an empty token always hits the second branch.
				if(provider.equals(SocialProvider.twitter) && (TextUtils.isEmpty(accessSecret) || TextUtils.isEmpty(accessToken))){
					throw new IllegalArgumentException(new NullPointerException("You have to provide a token and a secret."));
				} else if (TextUtils.isEmpty(accessToken) && (provider.equals(SocialProvider.google_oauth2) || TextUtils.isEmpty(refreshToken))){
					throw new IllegalArgumentException(new NullPointerException("You have to provide a token and a refresh token."));
				} else if (TextUtils.isEmpty(accessToken)){
					throw new IllegalArgumentException(new NullPointerException("You have to provide a token"));
				}
				final JSONObject requestData = new JSONObject();
				try {
					requestData.put("session", session);
					requestData.put("device_id", deviceID);
					
					final JSONObject socialidentities = new JSONObject();
					socialidentities.put("provider", provider.name());
					socialidentities.put("oauth_token", accessToken);
					
					if(!TextUtils.isEmpty(email)){
						requestData.put("email", email);
					}
					
					if (!TextUtils.isEmpty(accessSecret)){
						socialidentities.put("oauth_secret", accessSecret);
					}
					
					if (!TextUtils.isEmpty(refreshToken)){
						socialidentities.put("refresh_token", refreshToken);
					}
					
					if(!TextUtils.isEmpty(expires)){
						socialidentities.put("oauth_expires_at", expires);
					}
					
					// The terms flag is sent only on a retry after the dialog flow below, where it
					// is always TRUE.
					if(tosAccepted != null){
						requestData.put("terms_of_service", tosAccepted.booleanValue());
					}
					
					requestData.put("social_identities", socialidentities);
					
					http_client.post(Selsania.getAppContext(), api_node_url+"/user/login",
							new StringEntity(requestData.toString()),
							MIME_TYPE_JSON, new JsonHttpResponseHandler(){
								@Override
								public void onFailure(int statusCode, Throwable e,
										JSONObject errorResponse) {
									// For error_no 8 or 15 the terms dialog is shown. Once the
									// user accepts, 8 additionally asks for an email address, and
									// both then retry this login with tosAccepted TRUE.
									if(errorResponse != null && errorResponse.has("error_no") && (errorResponse.optInt("error_no") == 8 || errorResponse.optInt("error_no") == 15) ){
										SocialUtils.PostActionListener listener = new SocialUtils.PostActionListener() {
											
											@Override
											public void actionSucceded(Object... vars) {
												if(errorResponse.optInt("error_no") == 8){
													AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
													View dialogView = ctx.getLayoutInflater().inflate(R.layout.dialog_insert_email, null);
													final TextView v = (TextView) dialogView.findViewById(R.id.dialog_insert_email_text);
													builder.setView(dialogView);
													builder.setTitle("Please provide an email address :");
													builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(DialogInterface dialog, int which) {
															String requestedEmail = v.getEditableText().toString();
															// Retries with the typed email. If the server
															// answers with error_no 8 again, the dialogs are
															// shown again.
															socialLogin(ctx, provider, accessToken, expires, accessSecret, requestedEmail, Boolean.TRUE, refreshToken, callback);
														}
													});
													builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(DialogInterface dialog, int which) {
															callback.onError(e, errorResponse);
														}
													});
													builder.create().show();
												}
												else if (errorResponse.optInt("error_no") == 15){
													socialLogin(ctx, provider, accessToken, expires, accessSecret, email, Boolean.TRUE, refreshToken, callback);
												}
											}
												
											@Override
											public void actionFailed(@Nullable Throwable e) {
												callback.onError(e, null);
											}
												
											@Override
											public void actionCanceled() {
												callback.onError(new IllegalAccessException(), null);
											}
										};
										TosDialogFragment tosDialog = new TosDialogFragment(listener);
										tosDialog.show(ctx.getSupportFragmentManager(), "SELSANIA_TOS_DIALOG");
									}
									else if(errorResponse != null && errorResponse.has("error_no") && errorResponse.optInt("error_no") == 13){
										StartScreenActivity.showEmailVerificationNotice(ctx);
										callback.onError(null, null);
									}
									else{
										callback.onError(e, errorResponse);
										super.onFailure(statusCode, e, errorResponse);
									}
								}
								
								@Override
								public void onSuccess(JSONObject response) {
									Selsania.loggedInUser = new User(response);
									callback.onSuccess(response);
									super.onSuccess(response);
								}
						
							});
				} catch (JSONException e) {
					callback.onError(e, requestData);
				} catch (UnsupportedEncodingException e) {
					callback.onError(e, requestData);
				}
			}
		}
		
		/**
		 * Generic connection function.
		 * @param provider
		 * @param accessToken
		 * @param expires
		 * @param accessSecret
		 * @param refreshToken
		 * @param callback
		 */
		private void socialConnect(final SocialProvider provider, final String accessToken, final String expires, final @Nullable String accessSecret, @Nullable final String refreshToken, final ResponseCallback callback){
			// Same request shape as socialLogin, without email or terms fields, posted to the
			// connect path. It does not change Selsania.loggedInUser.
			if(api_node_url == null || session == null){
				requestSession(new ResponseCallback() {
					
					@Override
					public void onSuccess(Object response) {
						socialConnect(provider, accessToken, expires, accessSecret, refreshToken, callback);
					}
					
					@Override
					public void onError(Throwable e, Object errorResponse) {
						callback.onError(new NoValidSessionException(e), errorResponse);
					}
				}); //exit here and wait for callback to be called...
			}
			else{
				// Every empty accessToken throws; the first two branches only pick the message.
				// Unlike socialLogin, a Twitter token with an empty secret is accepted here.
				if(TextUtils.isEmpty(accessToken) && provider.equals(SocialProvider.twitter) && TextUtils.isEmpty(accessSecret)){
					throw new IllegalArgumentException(new NullPointerException("You have to provide a token and a secret."));
				} else if (TextUtils.isEmpty(accessToken) && provider.equals(SocialProvider.google_oauth2) && TextUtils.isEmpty(refreshToken)){
					throw new IllegalArgumentException(new NullPointerException("You have to provide a token and a refresh token."));
				} else if (TextUtils.isEmpty(accessToken)){
					throw new IllegalArgumentException(new NullPointerException("You have to provide a token"));
				}
				JSONObject requestData = new JSONObject();
				try {
					
					requestData.put("session", session);
					requestData.put("device_id", deviceID);
					
					final JSONObject socialidentities = new JSONObject();
					socialidentities.put("provider", provider.name());
					socialidentities.put("oauth_token", accessToken);
					
					if (!TextUtils.isEmpty(accessSecret)){
						socialidentities.put("oauth_secret", accessSecret);
					}
					
					if (!TextUtils.isEmpty(refreshToken)){
						socialidentities.put("refresh_token", refreshToken);
					}
					
					if(!TextUtils.isEmpty(expires)){
						socialidentities.put("oauth_expires_at", expires);
					}
					
					requestData.put("social_identities", socialidentities);
					
					http_client.post(Selsania.getAppContext(), api_node_url+"/user/connect",
							new StringEntity(requestData.toString()),
							MIME_TYPE_JSON, new JsonHttpResponseHandler(){
						@Override
						public void onFailure(int statusCode, Throwable e,
								JSONObject errorResponse) {
							callback.onError(e, errorResponse);
							super.onFailure(statusCode, e, errorResponse);
						}
						
						@Override
						public void onSuccess(JSONObject response) {
							callback.onSuccess(response);
							super.onSuccess(response);
						}
						
					});
				} catch (JSONException e) {
					callback.onError(e, requestData);
				} catch (UnsupportedEncodingException e) {
					callback.onError(e, requestData);
				}
			}
		}
		
		/**
		 * Generic disconnect function.
		 * @param provider
		 * @param callback
		 */
		private void socialDisconnect(final SocialProvider provider, final ResponseCallback callback){
			if(api_node_url == null || session == null){
				requestSession(new ResponseCallback() {
					
					@Override
					public void onSuccess(Object response) {
						socialDisconnect(provider, callback);
					}
					
					@Override
					public void onError(Throwable e, Object errorResponse) {
						callback.onError(new NoValidSessionException(e), errorResponse);
					}
				}); //exit here and wait for callback to be called...
			}
			else{
				// Validation runs after the session step, so a null provider on the retry path
				// throws inside the session callback.
				if(provider == null){
					throw new IllegalArgumentException("Please choose the provider to disconnect from.");
				}
				JSONObject requestData = new JSONObject();
				try {
					
					requestData.put("session", session);
					requestData.put("device_id", deviceID);
					
					final JSONObject socialIdentities = new JSONObject();
					socialIdentities.put("provider", provider.name());
					requestData.put("social_identities", socialIdentities);
					
					http_client.post(Selsania.getAppContext(), api_node_url+"/user/disconnect",
							new StringEntity(requestData.toString()),
							MIME_TYPE_JSON, new JsonHttpResponseHandler(){
						
						@Override
						public void onFailure(Throwable e,
								JSONObject errorResponse) {
							callback.onError(e, errorResponse);
							super.onFailure(e, errorResponse);
						}
						
						@Override
						public void onSuccess(JSONObject response) {
							callback.onSuccess(response);
							super.onSuccess(response);
						}
						
					});
				} catch (JSONException e) {
					callback.onError(e, requestData);
				} catch (UnsupportedEncodingException e) {
					callback.onError(e, requestData);
				}
			}
		}
		
		/**
		 * Call this method when you want to add Twitter as login method.
		 * @param accessToken
		 * @param accessSecret
		 * @param callback
		 */
		public void connectWithTwitter(final String accessToken, final String accessSecret, final ResponseCallback callback){
			// Posts the token and secret under the twitter_oauth_* field names to the Twitter
			// connect path, separate from socialConnect's social_identities shape.
			if(api_node_url == null || session == null){
				requestSession(new ResponseCallback() {
					
					@Override
					public void onSuccess(Object response) {
						connectWithTwitter(accessToken, accessSecret, callback);
					}
					
					@Override
					public void onError(Throwable e, Object errorResponse) {
						callback.onError(new NoValidSessionException(e), errorResponse);
					}
				}); //exit here and wait for callback to be called...
			}
			else{
				if(TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(accessSecret)){
					throw new IllegalArgumentException(new NullPointerException("You have to provide a token and a secret."));
				}
				JSONObject requestData = new JSONObject();
				try {
					requestData.put("session", session);
					requestData.put("device_id", deviceID);
					requestData.put(LOGIN_FIELD_OAUTH_TOKEN, accessToken);
					requestData.put(LOGIN_FIELD_OAUTH_SECRET, accessSecret);
					http_client.post(Selsania.getAppContext(), api_node_url+"/twitter/connect",
							new StringEntity(requestData.toString()),
							MIME_TYPE_JSON, new JsonHttpResponseHandler(){

								@Override
								public void onFailure(Throwable e,
										JSONObject errorResponse) {
									callback.onError(e, errorResponse);
									super.onFailure(e, errorResponse);
								}

								@Override
								public void onSuccess(JSONObject response) {
									callback.onSuccess(response);
									super.onSuccess(response);
								}
						
							});
				} catch (JSONException e) {
					callback.onError(e, null);
				} catch (UnsupportedEncodingException e) {
					callback.onError(e, null);
				}
			}
		}
		
		/**
		 * The callback can fire twice: at once with the cached user, then again after the reload
		 * when reloadAsync is true. With no cached user it fires once, after the load.
		 */
		public void getLoggedInProfile(final ResponseCallback callback, boolean reloadAsync){
			if(Selsania.loggedInUser != null){
				callback.onSuccess(Selsania.loggedInUser);
			}
			if(Selsania.loggedInUser == null || reloadAsync){
				loadProfile(null, new ResponseCallback() {
					
					@Override
					public void onSuccess(Object response) {
						// Refreshes the existing User in place so that references other code
						// already holds see the new data.
						if(Selsania.loggedInUser != null){
							Selsania.loggedInUser.parse((JSONObject) response);
						}
						else{
							Selsania.loggedInUser = new User((JSONObject) response);
						}
						callback.onSuccess(Selsania.loggedInUser);
					}
					
					@Override
					public void onError(Throwable e, Object errorResponse) {
						callback.onError(e, errorResponse);
					}
				});
			}
		}
		
		/**
		 * When user_id is empty only the session is sent. The raw profile JSON goes to the caller
		 * unchanged.
		 */
		public void loadProfile(final String user_id, final ResponseCallback callback){
			if(api_node_url == null || session == null){
				requestSession(new ResponseCallback() {
					
					@Override
					public void onSuccess(Object response) {
						loadProfile(user_id, callback);
					}
					
					@Override
					public void onError(Throwable e, Object errorResponse) {
						callback.onError(new NoValidSessionException(e), errorResponse);
					}
				});
			}
			else{
				final JSONObject requestData = new JSONObject();
				try {
					requestData.put("session", session);
					if(!TextUtils.isEmpty(user_id)){
						requestData.put("user_id", user_id);
					}
					
					http_client.post(Selsania.getAppContext(), api_node_url+"/user/profile",
							new StringEntity(requestData.toString()),
							MIME_TYPE_JSON, new JsonHttpResponseHandler(){
						@Override
						public void onFailure(Throwable e,
								JSONObject errorResponse) {
							callback.onError(e, errorResponse);
							super.onFailure(e, errorResponse);
						}
						
						@Override
						public void onSuccess(JSONObject response) {
							callback.onSuccess(response);
							super.onSuccess(response);
						}
						
					});
				} catch (JSONException e) {
					callback.onError(e, null);
				} catch (UnsupportedEncodingException e) {
					callback.onError(e, null);
				}
			}
		}
		
		public void updateProfile(final User.ChangeableUser updatedUser, final ResponseCallback callback){
			if(api_node_url == null || session == null){
				requestSession(new ResponseCallback() {
					
					@Override
					public void onSuccess(Object response) {
						updateProfile(updatedUser, callback);
					}
					
					@Override
					public void onError(Throwable e, Object errorResponse) {
						callback.onError(new NoValidSessionException(e), errorResponse);
					}
				});
			}
			else{
				//Don't allow any other user to update the logged in user
				if(!updatedUser.getUserID().equals(Selsania.loggedInUser.getUserID())){
					// Selsania.loggedInUser must already be set, since its id is compared here.
					throw new IllegalAccessError("You are not allowed to update this user");
				}
				final JSONObject requestData = new JSONObject();
				try {
					requestData.put("session", session);
					requestData.put("device_id", deviceID);
					// Only fields that are non-null and flagged as changed are sent, so untouched
					// fields keep their server values.
					if(updatedUser.getFullName()!=null && updatedUser.isFullnameChanged()){
						requestData.put("real_name", updatedUser.getFullName());
					}
					if(updatedUser.getAbout()!=null && updatedUser.isAboutChanged()){
						requestData.put("bio", updatedUser.getAbout());
					}
					if(updatedUser.getLocation()!=null && updatedUser.isLocationChanged()){
						requestData.put("location", updatedUser.getLocation());
					}
					if(updatedUser.getWebsite()!=null && updatedUser.isWebsiteChanged()){
						requestData.put("website", updatedUser.getWebsite());
					}
					if(updatedUser.getEmail()!=null && updatedUser.isEmailChanged()){
						requestData.put("email", updatedUser.getEmail());
					}
					
					http_client.post(Selsania.getAppContext(), api_node_url+"/account/update_profile",
							new StringEntity(requestData.toString()),
							MIME_TYPE_JSON, new JsonHttpResponseHandler(){
								
						@Override
						public void onFailure(Throwable e,
								JSONObject errorResponse) {
									// The server's "message" field is preferred for the log. If
									// errorResponse is null or lacks it, the exception's own
									// message is used.
									String message = e.getMessage();
									try{
										message = errorResponse.getString("message");
									}
									catch(Exception e1){}
									Log.e("SELSANIA_UPDATE_PROFILE", message, e);
									callback.onError(e, errorResponse);
									super.onFailure(e, errorResponse);
						}
						
						@Override
						public void onSuccess(JSONObject response) {
							callback.onSuccess(response);
							super.onSuccess(response);
						}
						
					});
				} catch (JSONException e) {
					callback.onError(e, null);
				} catch (UnsupportedEncodingException e) {
					callback.onError(e, null);
				}
			}
		}
		
		/**
		 * @param picture Bitmap with the image
		 * @param username not used
		 * @param callback Callback what to do on success or failure
		 */
		public void uploadPicture(Bitmap picture, String username, final ResponseCallback callback){
			// Crops the bitmap to a centred square, shrinks it to 800x800 when larger, encodes it
			// as JPEG and posts it as the multipart "image" part with the session.
			if(session == null || api_node_url == null){
				throw new NoValidSessionException("Please login first.");
			}
			int size = 0;
			// The side is the smaller dimension, and the offsets centre it. Example: 1200x800
			// gives size 800, xOffset 200, yOffset 0.
			if(picture.getWidth() > picture.getHeight()){
				size = picture.getHeight();
			} else size = picture.getWidth();
			int xOffset = (picture.getWidth() - size)/2;
			int yOffset = (picture.getHeight() - size)/2;
			
			Log.d("IMAGE", ""+size+" "+picture.getWidth()+" "+xOffset+" "+picture.getHeight()+" "+yOffset);
			final Bitmap photo = Bitmap.createBitmap(
	                picture,
	                xOffset,
	                yOffset,
	                size,
	                size);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			Bitmap photoScaled = null;
			// Only squares larger than 800 are scaled. Example: 3000x2000 is cropped to 2000x2000
			// at (500, 0) and then scaled to 800x800.
			if(800 < size){
				try{
					photoScaled = Bitmap.createScaledBitmap(
			                photo,
			                800,
			                800,
			                true);
				}
				catch (Throwable e) {
				 // Any Throwable during scaling, including an out-of-memory error, falls back to
				 // uploading the unscaled crop.
				 e.printStackTrace();  
				 photoScaled = null;
				}
			}
			if(photoScaled != null)photoScaled.compress(Bitmap.CompressFormat.JPEG, 100 , bytes);
			else photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	        // toByteArray copies the encoded JPEG, so content is independent of bytes, and closing
	        // bytes afterwards does not affect the upload.
	        final ByteArrayInputStream content = new ByteArrayInputStream(bytes.toByteArray());
			String url = api_node_url + "/account/update_profile_image";
			String filename = "photo" +".jpeg";
			MultipartEntityBuilder multipart = MultipartEntityBuilder.create();
			multipart.addPart("image", new InputStreamBody(content, ContentType.DEFAULT_BINARY, filename));
			multipart.addPart("session", new StringBody(session, ContentType.create("form-data")));
			multipart.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// As in uploadVideo, the boundary comes from session plus filename and is repeated in
			// the Content-Type header below.
			String boundary = hash(session+filename);
			multipart.setBoundary(boundary);
			
			http_client.post(
				Selsania.getAppContext(), 
				url, 
				null,
				multipart.build(),
				"multipart/form-data; boundary=" + boundary,
				new JsonHttpResponseHandler(){
				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					Log.d("UPLOAD", "ERROR");
					if(callback != null){
						callback.onError(e, errorResponse);
					}
					try {
						content.close();
					} catch (IOException e1) {
						callback.onError(e, null);
					}
					super.onFailure(e, errorResponse);
				}
				
				@Override
				public void onSuccess(JSONObject response) {
					Log.d("UPLOAD", "SUCCESS");
					if(callback != null){
						callback.onSuccess(response);
					}
					try {
						content.close();
					} catch (IOException e) {
						callback.onError(e, null);
					}
					super.onSuccess(response);
				}
				
			});
			try {
				bytes.flush();
				bytes.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns early with a bare Throwable when createUrlFromPath cannot build a URL. This
		 * variant also accepts GIF and octet-stream content.
		 */
		public void loadPicture(String path, final ResponseCallback callback){
			String allowedTypes[] = new String[]{"image/png", "image/jpeg", "image/gif", "text/html; charset=utf-8", "application/octet-stream"};
			String url = createUrlFromPath(path);
			if(url == null || url.isEmpty()){
				callback.onError(new Throwable(), null);
				return;
			}
			http_client.get(url, new BinaryHttpResponseHandler(allowedTypes){
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] binaryData, Throwable error) {
					callback.onError(error, binaryData);
					super.onFailure(statusCode, headers, binaryData, error);
				}

				@Override
				public void onSuccess(byte[] binaryData) {
					callback.onSuccess(binaryData);
					super.onSuccess(binaryData);
				}
				
			});
		}

	}
	/**
	 * Signals that an interactive login flow has finished, for example so the caller can hide
	 * progress UI.
	 */
	public interface EndCallback {
		void end();
	}

	/**
	 * Constant names are sent verbatim as "provider". The hash codes of the twitter and facebook
	 * names are what loginWithSavedData compares against the stored provider.
	 */
	public enum SocialProvider{facebook, twitter, google_oauth2}
	
	/**
	 * Created by getInstance and replaced by PrefChanges when the API URL preference changes.
	 */
	private static APIServices singleton = null;
	/**
	 * Head server used for hello, relative picture paths and the password link. The default is
	 * overwritten from the preference in the constructor and in PrefChanges.
	 */
	private static String HEAD_API_URL = "https://api.example";
	public static final String STAGING_API_SEARCH_STRING = "staging.api.example";

	private static final String MIME_TYPE_JSON = "application/json";
	/**
	 * Loaded from the "com.selsania.auth" preferences and written back there by setDeviceID.
	 */
	private String deviceID=null;
	/**
	 * Both are set only by a successful hello and cleared by logout. Most calls test for null on
	 * either one to decide whether a session exists.
	 */
	private String session=null, api_node_url=null;
	private RequestHandle chatRoomRequestHandle = null;
	
	private AsyncHttpClient http_client;
	private final boolean DEBUG_LOG = false;
	private SharedPreferences preferences;
	// SharedPreferences keeps its listeners weakly; this reference keeps the one below alive.
	private final PrefChanges prefChanges = new PrefChanges();
	
	
	/**
	 * Like ResponseCallback, with byte progress. totalSize is the estimate taken from the upload
	 * stream.
	 */
	public interface ResponseCallbackProgress{
		void onProgress(int bytesWritten, int totalSize);
		void onSuccess(Object response);
		void onError(Throwable e, Object errorResponse);
	}
	
	/**
	 * The onSuccess type depends on the call: JSONObject, JSONArray, byte[] or User.
	 */
	public interface ResponseCallback{
		void onSuccess(Object response);
		void onError(Throwable e, Object errorResponse);
	}
	
	/**
	 * Extends IllegalStateException, so callers that catch that type also catch missing-session
	 * failures.
	 */
	public static class NoValidSessionException extends IllegalStateException{
		private static final long serialVersionUID = -8089069079609668271L;
		public NoValidSessionException(){
			super();
		}
		public NoValidSessionException(String string){
			super(string);
		}
		public NoValidSessionException(String string, Throwable e){
			super(string, e);
		}
		public NoValidSessionException(Throwable e){
			super(e);
		}
	}
	
	/**
	 * Reads an optional proxy from system properties, creates the four services, loads the stored
	 * device id and applies the API URL preference.
	 */
	private APIServices(){
		http_client = new AsyncHttpClient();
		//we implement proxy
		final String proxyHost = System.getProperty("http.proxyHost");
		final String proxyPort = System.getProperty("http.proxyPort");
		// A proxy is used only when both host and port are set. A non-numeric port is logged and
		// the client runs without a proxy.
		if(proxyHost != null && proxyPort != null){
			try{
				http_client.setProxy(proxyHost, Integer.parseInt(proxyPort));
			}catch(NumberFormatException e)
			{
				Log.e("Selsania_Httpproxy", "Invalid Proxy Port", e);
			}
		}
		
		UserServices = new UserManagement();
		ChannelServices = new ChannelManagement();
		DataServices = new DataManagement();
		MyVideoService = new VideolistMangement();
		preferences = Selsania.getAppContext().getSharedPreferences("com.selsania.auth", Context.MODE_PRIVATE);
		deviceID = preferences.getString("device_id", null);
		if(deviceID != null){
			Log.d("API Constructor", deviceID);
		}
		else{
			Log.d("API Constructor", "No device in prefs");
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Selsania.getAppContext());
		// Registered on the default preferences so that an API URL change rebuilds the instance.
		// The prefChanges field keeps the listener strongly reachable.
		prefs.registerOnSharedPreferenceChangeListener(prefChanges);
		HEAD_API_URL = prefs.getString(PreferenceEnum.PREF_API_URL.getValue(), HEAD_API_URL);
	}
	
	/**
	 * Creates the instance on first use. That needs Selsania.getAppContext() to be available.
	 */
	public static APIServices getInstance(){
		if (singleton == null){
			singleton = new APIServices();
		}
		return singleton;
	}
	
	/**
	 * Builds "major.minor.patch+N" from the package version. Example: versionName "1.4" with
	 * versionCode 2015 becomes "1.4.0+15"; "1.4.2" with 1003 becomes "1.4.2+3".
	 */
	private String getVersionForAPI(PackageInfo packageInfo){
		String verName = packageInfo.versionName;
		// Equal first and last dot positions mean zero or one dot. With no dot the name is
		// rejected; with one dot ".0" is appended.
		if(verName.indexOf('.') == verName.lastIndexOf('.')){
			if(verName.indexOf('.') == -1){
				throw new RuntimeException("The versionName received from the packageInfo is invalid. Please check the AndroidManifest and PackageInfo used to call this function.");
			}
			//we add a 0 here. So the version will be 1.4.0 instead of 1.4 since we need the full version here.
			verName += ".0";
		}
		// Only the last three digits of versionCode are used. A code that is a multiple of 1000
		// gives 0 and is rejected.
		int vcode = packageInfo.versionCode % 1000;
		if (verName.length() <= 0 || vcode <= 0){
			throw new RuntimeException("The versionName or versionCode received from the packageInfo is invalid. Please check the AndroidManifest and PackageInfo used to call this function.");
		}
		else{
			String versionString = verName + "+" + Integer.toString(vcode);
			Log.d("Selsania_api", versionString);
			return versionString;
		}
	}
	
	/**
	 * Posts a hello to the head server. On success it stores the returned session and node URL
	 * before notifying the caller, and every later request depends on those two values.
	 */
	private void hello(boolean latHasBeenSet, long lat, boolean lngHasBeenSet, long lng, String osName,
			String osVersion, String clientName, String clientVersion, String deviceID, final String username, final String password,
			final ResponseCallback callback) throws JSONException, UnsupportedEncodingException {
		
		// Since osname always gets a non-null default, the user_agent object is always added
		// below.
		final String osname = osName==null ? "Android" : osName;
		final String osversion = osVersion==null ? Build.VERSION.RELEASE : osVersion;
		final String clientname = clientName==null ? "Selsania-Android" : clientName;
		String clientversion = clientVersion; 
		final JSONObject helloJSON = new JSONObject();
		if(clientversion == null){
			PackageInfo pInfo;
			try {
				pInfo = Selsania.getAppContext().getPackageManager().getPackageInfo(Selsania.getAppContext().getPackageName(), 0);
				// If the package lookup fails, clientversion stays null and "version" is left out
				// of user_agent.
				clientversion = getVersionForAPI(pInfo);
			} catch (PackageManager.NameNotFoundException e1) {
				Log.e("Selsania_API", "This shouldn't happen at all...", e1);
			}
		}
		// Coordinates are sent only when both flags are true; the wrapper methods below always
		// pass false.
		if (latHasBeenSet && lngHasBeenSet)	{
			helloJSON.put("lat", lat);
			helloJSON.put("lng", lng);
		}
		if(osname!=null || osversion!=null || clientname!=null || clientversion!=null ){
			JSONObject user_agent = new JSONObject();
			if(osname!=null || osversion!=null ){
				if(osname!=null)
					user_agent.put("os_type", osname);
				if(osversion!=null)
					user_agent.put("os_version", osversion);
				
			}
			if(clientname!=null || clientversion!=null ){
				if(clientname!=null)
					user_agent.put("name", clientname);
				if(clientversion!=null)
					user_agent.put("version", clientversion);
			}
			helloJSON.put("user_agent", user_agent);
		}
		if(deviceID != null){
			helloJSON.put("device_id", deviceID);
		}
		if (username != null){
			helloJSON.put("login", username);
		}
		if (password != null){
			helloJSON.put("password", password);
		}
		http_client.post(Selsania.getAppContext(), HEAD_API_URL+"/hello", 
				new StringEntity(helloJSON.toString()),
				MIME_TYPE_JSON, new JsonHttpResponseHandler(){
				    @Override
				    public void onFailure(Throwable e, JSONObject errorResponse) {
				    	if(errorResponse != null){
				    		Log.e("API", errorResponse.toString(), e);
				    	}
				    	else{
				    		Log.e("API", e.getMessage(), e);
				    	}
				    	if(callback != null){
				    		callback.onError(e, errorResponse);
				    	}
						super.onFailure(e, errorResponse);
					}
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						// the session token stays out of the log
						Log.d("API", "hello succeeded: " + response.optString("url"));
						try {
							final String session = (String) response.get("session");
							final String url = (String) response.get("url");
							setSession(session); 
							setURL(url);
							if(callback != null){
								callback.onSuccess(response);
							}
						} catch (JSONException e) {
							// A response missing either value is reported through onFailure with a
							// null body, so the caller gets onError.
							onFailure(e, (JSONObject) null);
							return;
						}
						super.onSuccess(statusCode, response);
					}
				}
			);
	}
	
	private void setDeviceID(String deviceID){
		this.deviceID=deviceID;
		// commit() writes synchronously, so the new device id is persisted when this method
		// returns.
		preferences.edit().putString("device_id", deviceID).commit();
	}
	
	private void setSession(String session){
		this.session=session;
	}
	
	private void setURL(String url){
		this.api_node_url=url;
	}
	
	/**
	 * Replaces the logged-in user with one holding only the id. It also points push notifications
	 * at that id and enables them.
	 */
	private void setUserID(String userid) {
		Selsania.loggedInUser = new User(userid);
		UAirship.shared().getPushManager().setAlias(userid);
		UAirship.shared().getPushManager().setPushEnabled(true);
	}
	
	/**
	 * Sends no device id, so the hello does not reuse the stored one.
	 */
	public void requestNewSession(final ResponseCallback callback){
		try {
			hello(false, 0, false, 0, null, null, null, null, null, null, null, callback);
		} catch (UnsupportedEncodingException e) {
			Log.e("API", e.getMessage(), e);
		} catch (JSONException e) {
			Log.e("API", e.getMessage(), e);
		}
	}
	
	/**
	 * Sends the stored device id, if any. Every self-sessioning method in UserManagement goes
	 * through this path.
	 */
	public void requestSession(final ResponseCallback callback){
		try {
			hello(false, 0, false, 0, null, null, null, null, deviceID, null, null, callback);
		} catch (UnsupportedEncodingException e) {
			Log.e("API", e.getMessage(), e);
		} catch (JSONException e) {
			Log.e("API", e.getMessage(), e);
		}
	}
	
	/**
	 * An absolute path is used as is. Otherwise the head URL is prefixed, so "/img/a.png" becomes
	 * HEAD_API_URL plus "/img/a.png". Null is returned when neither form parses.
	 */
	public String createUrlFromPath(String path){
		URL absolutUrl = null;
		try{
			absolutUrl = new URL(path);
		}catch(MalformedURLException e){
			try{
				absolutUrl = new URL(HEAD_API_URL + path);
			} catch (MalformedURLException e1){
				return null;
			}
		}
		return absolutUrl != null ? absolutUrl.toString() : null;
	}
	
	public void uploadFile(Context context){
		
	}
	
	/**
	 * Throws NoValidSessionException instead of returning null before the first hello and after
	 * logout.
	 */
	public String getSession() {
		if(session==null){
			throw new NoValidSessionException();
		}
		return session;
	}

	public String getAPIUrl(){
		if(api_node_url==null){
			throw new NoValidSessionException();
		}
		return api_node_url;
	}
	
	public String getNewPasswordLink(){
		return HEAD_API_URL+"/users/password/new";
	}
	
	/**
	 * Hex-encodes the SHA-256 digest, zero-padded to 64 characters, from the string's bytes in the
	 * platform default charset. Equal inputs therefore give equal boundaries.
	 */
	private String hash(String passwd){
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);  //should never happen!
		}
		md.reset();
		byte[] buffer = passwd.getBytes();
		md.update(buffer);
		byte[] digest = md.digest();
		return String.format("%0" + (digest.length*2) +"x", new BigInteger(1, digest));
	}
	
	/**
	 * Missing preference counts as production, so the default is true.
	 */
	public static Boolean isProcudction(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Selsania.getAppContext());
		return prefs.getBoolean(PreferenceEnum.PREF_PRODUCTION.getValue(), true);
	}
	
	/**
	 * The inverse of the production flag, read from the default preferences of the given context.
	 */
	public static Boolean isStaging(Context c){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return !prefs.getBoolean(PreferenceEnum.PREF_PRODUCTION.getValue(), true);
	}
	
	public static Boolean isStaging(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Selsania.getAppContext());
		return !prefs.getBoolean(PreferenceEnum.PREF_PRODUCTION.getValue(), true);
	}
	
	/**
	 * Reacts only to the API URL key. Other preference changes are ignored.
	 */
	private class PrefChanges implements SharedPreferences.OnSharedPreferenceChangeListener{

		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			if(key.equals(PreferenceEnum.PREF_API_URL.getValue())){
				HEAD_API_URL = sharedPreferences.getString(key, HEAD_API_URL);
				// The new instance re-reads the URL and starts with no session or node URL, so the
				// next call must run hello again. Service references taken from the old instance
				// keep using the old state.
				singleton = new APIServices();
			}
		}
		
	}
}
