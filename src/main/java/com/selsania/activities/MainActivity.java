/*
 * Drives the live-streaming screen: it builds a nanoStream encoder from preferences and intent
 * extras, starts and stops the stream, and turns encoder events into on-screen statistics, a
 * connection label and a chronometer. onCreate and onRestart each build a fresh encoder from the
 * fields loadPreferences fills, and onStop releases it. Settings changed in between, which
 * PreferenceChangeListener copies into those fields, take effect at the next rebuild. While
 * streaming, sendStatus reports to the stream API every 30 seconds and sends averages of the
 * statistics gathered by ViewStatisticsRunnabe. Incoming chat messages show in a bubble that
 * HideChatBubbleRunnable hides after five quiet seconds.
 */
package com.selsania.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.selsania.R;
import com.selsania.Selsania;
import com.selsania.ui.ChatBubbleDrawable;
import com.selsania.ui.ChatFragment;
import com.selsania.ui.SelectedShareDialog;
import com.selsania.ui.ShareDialog;
import com.selsania.ui.StreamDebugInfoFragment;
import com.selsania.ui.StreamPreview;
import com.selsania.ui.VerticalSeekBar;
import com.selsania.util.APIKeys;
import com.selsania.util.APIServices;
import com.selsania.util.MessagingSystem;
import com.selsania.util.MixPanelWrapper;
import com.selsania.util.PreferenceEnum;
import com.selsania.util.TrackerWrapperInterface;
import com.selsania.util.Utility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

import net.lanvarel.nanoStream.streamer.AdaptiveBitrateControlSettings;
import net.lanvarel.nanoStream.streamer.AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode;
import net.lanvarel.nanoStream.streamer.AspectRatio;
import net.lanvarel.nanoStream.streamer.AudioSettings;
import net.lanvarel.nanoStream.streamer.Logging;
import net.lanvarel.nanoStream.streamer.NanostreamEvent;
import net.lanvarel.nanoStream.streamer.NanostreamEventListener;
import net.lanvarel.nanoStream.streamer.NanostreamException;
import net.lanvarel.nanoStream.streamer.Resolution;
import net.lanvarel.nanoStream.streamer.Rotation;
import net.lanvarel.nanoStream.streamer.VideoSettings;
import net.lanvarel.nanoStream.streamer.nanoResults;
import net.lanvarel.nanoStream.streamer.nanoStream;
import net.lanvarel.nanoStream.streamer.nanoStream.EncoderState;
import net.lanvarel.nanoStream.streamer.nanoStreamSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class MainActivity. Contains all encoding logic
 */
public class MainActivity extends Activity implements NanostreamEventListener, LocationListener {

	/*
	 * PRIVATE ATTRIBUTES
	 */

	private LocationManager locMgr = null;
	/**
	 * Latest fix, from onLocationChanged or from getLastKnownLocation in initLocationService. It
	 * stays null until a provider supplies one. sendStatus adds coordinates to the status report
	 * only when it is non-null.
	 */
	private Location location = null;
	/**
	 * Enabled in onCreate and onResume, and disabled in StartStreamingTask and onStop. The camera
	 * rotation can therefore only follow the device before a stream starts.
	 */
	private OrientationEventListener orientation = null;
	/**
	 * The rotation last handed to the camera by the orientation listener. It is reported in the
	 * start-streaming analytics event, and it stays ROTATION_0 if the listener never changed the
	 * camera.
	 */
	private Rotation videoOrientation = Rotation.ROTATION_0;

	// Layout
	private RelativeLayout mainLayout;
	/**
	 * rotateLayout and mainLayout are swapped by orientation: portrait shows rotateLayout and
	 * hides mainLayout, landscape does the reverse. The swap happens in onCreate,
	 * onConfigurationChanged and onResume.
	 */
	private RelativeLayout rotateLayout;
	private RelativeLayout controls;
	/**
	 * Its SurfaceHolder goes into nanoStreamSettings, so the encoder draws its preview here.
	 * onRestart hides this view while it rebuilds the encoder.
	 */
	private StreamPreview surface;
	private ImageView toggleStreamButton;
	private ImageView toggleAudioButton;
	private ImageView toggleTorchButton;
	/**
	 * Blinks through StreamTimeElapseListener while the chronometer runs. Each stop path resets it
	 * to red and visible.
	 */
	private TextView recordSymbol;
	private Chronometer elapsedTime;
	/**
	 * Starts fully transparent and is raised to half opacity by ViewStatisticsRunnabe once a
	 * statistics event arrives with all four parameters non-zero.
	 */
	private LinearLayout qualityContainer;
	private LinearLayout chatBubble;
	private TextView chatBubbleText;
	private TextView outputBitrate;
	private TextView bufferFillness;
	private TextView link;
	private TextView bitrate;
	private TextView framerate;
	private TextView recommendedBitrateText;
	private TextView networkText;
	private TextView rotationLockHint;
	private TextView streamTitle;
	private TextView networkStatus;
	private TextView streamTitleEdit;
	private FrameLayout streamTitleLayout;
	/**
	 * Set up in onCreate with a 1500 ms flip interval and hidden there; none of the methods here
	 * show it again.
	 */
	private ViewFlipper streamConnectionStatusLayout;
	private RelativeLayout chat;
	private EditText chatInput;
	private ImageView chatToggle;
	private TextView streamConnectionStatusTextView;
	private TelephonyManager network;
	/**
	 * Registered with the TelephonyManager in onCreate for data-connection changes, and
	 * unregistered with LISTEN_NONE in onDestroy.
	 */
	private DisplayConnectionListener connectionListener;
	private LinearLayout networkStatusOverlay;
	private ImageView toggleCameraButton;
	private ImageView zoomPlusBtn;
	private ImageView zoomMinusBtn;
	private SeekBar zoomSeekBar;

	/**
	 * Told through setStreaming(true) from the start task's worker thread, and setStreaming(false)
	 * when the user stops the stream.
	 */
	private ChatFragment chatFragment;
	/**
	 * Shown or hidden by toggleDisplayDebugData, according to debug_mode.
	 */
	private StreamDebugInfoFragment debugFragment;

	// Stream Library
	private nanoStream streamLib;

	/**
	 * Read from the "is_guest" extra. Stopping as a guest opens a sign-up dialog instead of
	 * returning a result to the caller.
	 */
	private boolean is_guest = false;

	long startedTimestamp = 0;
	//the streamed time before the last interruption
	private long totalPauseTime = 0;
	//true when the timer counts current seconds
	private boolean saveTime = true;

	// Stream Parameters
	private int width = 640;
	private int height = 480;
	/**
	 * Units are bits per second: 500 * 1000 = 500000, the same default the preference listener
	 * uses. loadPreferences replaces these defaults with stored values before each encoder build.
	 */
	private int BIT_RATE = 500 * 1000;
	private int FRAME_RATE = 15;
	/**
	 * 256 * 256 = 65536. estimateBandwidth labels this value as 64 kbit, and it writes the smaller
	 * 128 * 256 = 32768 for slow mobile networks.
	 */
	private int AUDIO_BITRATE = 256 * 256;
	private int AUDIO_SAMPLE_RATE = 44100;
	private int AUDIO_CHANNELS = 2;
	/**
	 * Passed through APIKeys.decodeString each time nanoStreamSettings is built in onCreate and
	 * onRestart. The result is handed straight to the encoder.
	 */
	private String encryptedLicense = "dlGsx14StY0+bP9aiwaqXyRqPC9ilTJZvRjRi+8cQdRLI/UlN8d2eGZuIiBoTxDXQpezx+"
									+ "Ab8B0arwB7xh+Hg3sV2urdd5CdX7e6gc8H2TogSXtVCDOu07tKRMLcxIMId+W0tsiBRjxep"
									+ "JiKX8Dnn0S9tWQjlSOO35DIlHsYQQptyTmPK8/XAcubHDt4ELvYdySnAFOI8qhBhaNJa3cY"
									+ "LLTzuj7Fa0F3FF2nzQSYpzbcfdV2EDruDgcOJWbBNOZg";
	/**
	 * Default server address. It is replaced by the "url" extra in loadIntentExtras, and then by
	 * the stored preference in loadPreferences.
	 */
	private String serverUrl = "rtmp://pool.livecast.example/pool";
	/**
	 * Set from the "stream_token" extra, so it becomes null when that extra is absent. It
	 * identifies the stream in the title update, stop and status calls, and is sent in the start
	 * event.
	 */
	private String stream_token = "";
	private String streamName = "encoder2";
	private String authUser = "";
	private String authPass = "";
	/**
	 * From the "channel_name" extra and shown as the title, unless isSoloChannel replaces it with
	 * the my_chanel string.
	 */
	private String channelName = null;
	/**
	 * Rebuilt from abcMode in onCreate and onRestart. toggleStreaming sets its maximum bitrate
	 * before each start while adaptive control is on.
	 */
	private AdaptiveBitrateControlSettings abcSettings;
	private AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode abcMode = AdaptiveBitrateControlMode.DISABLED;

	// Button handler identifiers
	private static final int REQUEST_VIDEO_CAPTURE = 42;
	/**
	 * Request codes that onActivityResult tells apart: CHOSE_VIDEO is the gallery pick, and
	 * REQUEST_VIDEO_CAPTURE is the camera recording.
	 */
	private static final int CHOSE_VIDEO = 23;
	
	// MAPS
	private boolean gps_do_upload = true;

	// Sharing
	private String shareable_link = "http://livecast.example";
	private static final boolean ENABLE_NATIVE_SOCIAL_SHARING = true;

	//Chat
	private ChatMessageReceiver chatMsgReceiver = new ChatMessageReceiver();

	/**
	 * Besides showing the debug fragment, it chooses the last LogSettings argument: 1 when on, 0
	 * when off.
	 */
	private boolean debug_mode = false;
	// SharedPreferences holds its listeners weakly
	private PreferenceChangeListener preferenceChangeListener = new PreferenceChangeListener();

	// Other / Misc (STATIC)
	private static final int REQUEST_STOP_STREAM_MSG = 1002;
	/**
	 * Set to true when the user stops the stream from toggleStreaming. Being static, it belongs to
	 * the class rather than to one activity instance.
	 */
	private static boolean user_stopped = false;
	/**
	 * From the "isSolo" extra. When true, onCreate shows the my_chanel string as the title instead
	 * of channelName.
	 */
	private boolean isSoloChannel;
	/**
	 * Becomes true after onConfigurationChanged has seen landscape. onResume reapplies the
	 * landscape layout and lock only when it is true.
	 */
	private boolean isFlipped = false;
	/**
	 * Loaded with a default of true. It selects between QUALITY_DEGRADE_AND_FRAME_DROP and
	 * DISABLED for abcMode, and gates the bandwidth estimate in toggleStreaming.
	 */
	private boolean ABC_ENABLED;
	private static final boolean ENABLE_ABC_AUDIO = false;
	/**
	 * Raised by estimateBandwidth for Wi-Fi and some mobile types. It makes toggleStreaming push
	 * the estimate into the encoder's video and audio parameters, and is cleared once applied.
	 */
	private boolean bandwidthHasChanged = false;
	/**
	 * Estimates in bits per second, written by estimateBandwidth. A network type that matches no
	 * case keeps the previous values, which are 0 before the first estimate.
	 */
	private int estimatedBitrate = 0;
	private int estimatedAudioBitrate = 0;

	private int count = 0;

	/**
	 * Lets the orientation listener turn the camera along with the screen lock.
	 */
	private static final boolean ENABLE_CAMERA_ROTATION = true;

	/**
	 * Fed every touch by onTouchEvent. Its scale callback drives pinch2Zoom.
	 */
	private ScaleGestureDetector scaleGestureDetector;

	/**
	 * Set to 1 as soon as the start task is launched and to 0 on a user stop. A code 2 event sets
	 * it to 0 and a later code 0 event sets it back to 1. ViewStatisticsRunnabe shows "Out"
	 * whenever it is 0.
	 */
	private int streamConnectionStatus = 0; //0=out,1=connected
	/**
	 * Empty unless a backup path under DCIM/Selsania was built. toggleStreaming returns it as
	 * "mp4Path" only when it is non-empty.
	 */
	String mp4FilePath = "";

	/**
	 * The m* fields hold running sums, minimums and maximums of the accepted statistics samples
	 * since the last report. ViewStatisticsRunnabe fills them on the UI thread, and sendStatus
	 * averages, reports and clears them.
	 */
	double mBufferFillness = 0;
	Long mOutBitrate = 0L;
	Long mBitrate = 0L;
	Long mFramerate = 0L;
	double mBufferFillnessMin = 0;
	Long mOutBitrateMin = 0L;
	Long mBitrateMin = 0L;
	Long mFramerateMin = 0L;
	double mBufferFillnessMax = 0;
	Long mOutBitrateMax = 0L;
	Long mBitrateMax = 0L;
	Long mFramerateMax = 0L;
	/**
	 * Number of samples added to the sums; sendStatus divides each sum by it to get averages.
	 */
	int mStatisticsCount = 0;
	/**
	 * True until the first sendStatus run after a start. That first run reports no statistics,
	 * because fewer than one second's worth of samples exist.
	 */
	boolean mFirst = true;
	/**
	 * True when the next accepted sample must seed both min and max, so the zeros left by a reset
	 * do not count as a minimum.
	 */
	boolean mInitMinMax = true;

	/**
	 * Hides the chat bubble once no message has arrived for five seconds. A single instance is
	 * shared through getInstance: run waits on a background thread, renew moves the deadline while
	 * it waits, and the UI-thread step either hides the bubble or starts the wait again.
	 */
	static class HideChatBubbleRunnable implements Runnable {
		/**
		 * Volatile because renew writes it on the UI thread while the waiting thread reads it in
		 * its loop.
		 */
		private volatile long startedAt;
		View chatBubble;
		private boolean running;
		private Activity m_activity;

		/**
		 * Shared by all callers. It is cleared on the UI thread after the bubble is hidden.
		 */
		private static HideChatBubbleRunnable instance;

		private HideChatBubbleRunnable(View bubble, Activity ctx) {
			chatBubble = bubble;
			m_activity = ctx;
			running = false;
		}

		/**
		 * Only the first call's bubble and activity are kept. Later arguments are ignored until
		 * the instance is cleared, so a call from a new activity gets the old views while the
		 * earlier instance is still alive.
		 */
		public static HideChatBubbleRunnable getInstance(View bubble, Activity ctx) {
			if(instance == null) {
				instance = new HideChatBubbleRunnable(bubble, ctx);
			}

			return instance;
		}

		@Override
		public void run() {
			running = true;
			// The loop keeps checking the clock until 5000 ms have passed since startedAt. If
			// renew moves startedAt during the wait, the loop runs longer: a message at 0 s and
			// another at 3 s make it end at 8 s.
			startedAt = System.currentTimeMillis();
			while( (System.currentTimeMillis() - startedAt) < 5 * 1000){};
			try {
				// The bubble is a view, so hiding it and clearing the instance are passed to the
				// UI thread. The last deadline check is made there, alongside renew.
				m_activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						// A message shown after the wait ended renewed startedAt; the wait then
						// starts over.
						if ((System.currentTimeMillis() - startedAt) < 5 * 1000) {
							// The new thread runs this same object. run resets startedAt first, so
							// the new wait lasts a full five seconds from this point.
							new Thread(HideChatBubbleRunnable.this).start();
							return;
						}
						chatBubble.setVisibility(View.INVISIBLE);
						// Clearing the singleton here, on the UI thread that shows the messages,
						// lets the next message create a fresh instance. running is never reset
						// on this object.
						instance = null;
					}
				});
			} catch(Exception e){
				// Exceptions and Errors from posting to the UI thread are both only logged, and
				// the bubble then stays visible.
				Logging.log(Logging.LogLevel.ERROR, "Selsania.chat", "Couldn't hide chat bubble", e);
			} catch(Error e) {
				Logging.log(Logging.LogLevel.ERROR, "Selsania.chat", "Couldn't hide chat bubble", e);
			}
		}

		/**
		 * This has an effect until the bubble is hidden. After that, the next message gets a new
		 * instance.
		 */
		public void renew() {
			// Pushes the deadline to now plus five seconds. The loop in run and the check on the
			// UI thread both read the new value.
			startedAt = System.currentTimeMillis();
		}
		public boolean isRunning() {
			return running;
		}

	}

	/**
	 * Receives chat messages from MessagingSystem, which it joins in onStart and leaves in onStop.
	 * A message equal to this device's last sent text is skipped. Any other message vibrates the
	 * device for 300 ms, shows "author : message" in the bubble, and starts or renews the hide
	 * timer.
	 */
	private class ChatMessageReceiver implements MessagingSystem.MessageReceivedListener {
		@Override
		public void handleMessage(final String author, final String message) {
			String lastSend = MessagingSystem.getInstance().getLastSend();
			// Only the text is compared, so a message from another author with the same text as
			// the last one sent here is skipped too.
			if(lastSend == null || !MessagingSystem.getInstance().getLastSend().equals(message)) {
				try{
					// A missing vibrator service or a failing vibrate call only prints a stack
					// trace; the bubble is still shown.
					Vibrator v = (Vibrator)MainActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(300);
				} catch(Exception e){
					e.printStackTrace();
				}

				if(MainActivity.this != null) {
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							chatBubble.setVisibility(View.GONE);
							// The chat button stays blue until toggleChat sets it back to black.
							chatToggle.setBackgroundResource(R.drawable.blue_button);
							chatBubbleText.setText(author+" : "+message);
							chatBubble.setVisibility(View.VISIBLE);
							// While a hide thread is waiting, renew extends its deadline. After a
							// hide, the cleared singleton yields a fresh instance whose running is
							// false, so a new thread starts.
							HideChatBubbleRunnable run = HideChatBubbleRunnable.getInstance(chatBubble, MainActivity.this);
							if(run.isRunning()) {
								run.renew();
							} else {
								Thread hideThread = new Thread(run);
								hideThread.start();
							}
						}
					});
				}
			}
		}
	}

	//busy-waits for 10 seconds in the background
	private class HideShareMessage extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Started from onConfigurationChanged on landscape. It holds a background worker for
			// ten seconds, and its onPostExecute only calls super.
			long started = System.currentTimeMillis();

			//sleep in background...
			long timePassed = 0;
			do {
				timePassed = System.currentTimeMillis() - started;
			} while (timePassed <= 10 * 1000);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}
	}

	///////////////////////////////////////////////////////////
	//
	//	ACTIVITY CYCLES & STANDARD INIT
	//
	///////////////////////////////////////////////////////////

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Log.i(getClass().getName(), "create");
		// Runs before super.onCreate and before loadPreferences. The stream name and url extras
		// are written into preferences here, and loadPreferences then reads them back instead of
		// older stored values.
		loadIntentExtras();
		super.onCreate(savedInstanceState);
		// Keeps the display on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		is_guest = getIntent().getBooleanExtra("is_guest", false);
		setContentView(R.layout.activity_main);

		rotateLayout = (RelativeLayout) findViewById(R.id.rotateLayout);
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		rotationLockHint = (TextView) findViewById(R.id.main_rotation_hint_alert);
		int current = 0;

		try {
			// A value of 1 means auto-rotate is on. If the setting is missing, current stays 0 and
			// the rotation hint is shown.
			current = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		} catch (Settings.SettingNotFoundException e) {
		}

		if (current == 1) {
			rotationLockHint.setVisibility(View.INVISIBLE);
		} else {
			rotationLockHint.setVisibility(View.VISIBLE);
		}

		// When the activity starts in landscape, the main layout shows, the screen locks to
		// landscape, and the user is asked for a stream title.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mainLayout.setVisibility(View.VISIBLE);
			rotateLayout.setVisibility(View.GONE);
			// The screen is locked to landscape when the activity starts in it.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("What's happening now?");
			alert.setMessage("Please enter a stream title");

// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			alert.setView(input);

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString();
					// An empty entry sends nothing. A non-empty one is shown at once and later
					// replaced by the server's "title" if the update succeeds.
					if(!value.isEmpty()) {
						Log.d(getClass().getName(), value);
						try {
							// The update runs asynchronously, and its callback may fire after the
							// local title below has been set. A failure only logs and toasts, so
							// the typed title stays on screen.
							APIServices.getInstance().ChannelServices.updateStreamTitle(stream_token, value, new APIServices.ResponseCallback(){
								@Override
								public void onSuccess(Object response){
									JSONObject json  = (JSONObject) response;
									try {
										streamTitle.setText(json.getString("title"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								@Override
								public void onError(Throwable e, Object errorResponse) {
									Log.e(getClass().getName(), "Failed to update Stream Title");
									Toast.makeText(getApplicationContext(), "Failed to update Stream Title", Toast.LENGTH_LONG).show();
								}
							});
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						streamTitle.setText(value);
					}

				}
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			});

			alert.show();
		}

// Get our preview
		surface = (StreamPreview) findViewById(R.id.surface);
		recordSymbol = (TextView) findViewById(R.id.recordSymbol);
		elapsedTime = (Chronometer) findViewById(R.id.elapsedTime);
		// The base is set to now and the text to zero; the chronometer does not tick until
		// StartStreamingTask starts it.
		elapsedTime.setBase(SystemClock.elapsedRealtime());
		elapsedTime.setText("00:00:00");
		// The listener adds totalPauseTime to the time since the base, so streamed time carries
		// over a reconnect.
		elapsedTime.setOnChronometerTickListener(new StreamTimeElapseListener());
		qualityContainer = (LinearLayout) findViewById(R.id.qualityView);
		outputBitrate = (TextView) findViewById(R.id.outputBitrateText);
		bufferFillness = (TextView) findViewById(R.id.bufferFillnessText);
		bitrate = (TextView) findViewById(R.id.bitrateText);
		framerate = (TextView) findViewById(R.id.framerateText);
		recommendedBitrateText = (TextView) findViewById(R.id.recommendedBitrateText);
		networkText = (TextView) findViewById(R.id.networkText);
		network = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		connectionListener = new DisplayConnectionListener();
		// With this registration, DisplayConnectionListener updates the network name and
		// recommended bitrate whenever the data connection changes.
		network.listen(connectionListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		toggleStreamButton = (ImageView) findViewById(R.id.toggle_stream_button);
		toggleAudioButton = (ImageView) findViewById(R.id.toggle_audio_mute);

		toggleTorchButton = (ImageView) findViewById(R.id.toggle_torchlight);
		toggleCameraButton = (ImageView) findViewById(R.id.toggle_camera);

		chat = (RelativeLayout) findViewById(R.id.main_chat_layout);
		chatInput = (EditText) findViewById(R.id.chat_controls_Input);
		chatBubble = (LinearLayout) findViewById(R.id.chat_message_bubble);
		chatBubble.setBackground(new ChatBubbleDrawable(this));
		// A tap hides the bubble at once. A hide thread that is still waiting will set it
		// invisible again later, which has no further visible effect.
		chatBubble.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.INVISIBLE);
			}
		});
		chatBubbleText = (TextView) findViewById(R.id.chat_message_bubble_text);

		controls = (RelativeLayout) findViewById(R.id.main_control_layout);
		chatToggle = (ImageView) findViewById(R.id.main_chat_button);

		streamTitle = (TextView) findViewById(R.id.streamTitleText);
		streamTitleLayout = (FrameLayout) findViewById(R.id.streamTitleLayout);

		// channelName comes from loadIntentExtras, which ran at the start of onCreate.
		streamTitle.setText(channelName);

		streamTitleEdit = (TextView) findViewById(R.id.streamTitleEdit);

		debugFragment = (StreamDebugInfoFragment) getFragmentManager().findFragmentById(R.id.stream_debug_fragment);
		chatFragment = (ChatFragment) getFragmentManager().findFragmentById(R.id.main_chat_view);

		if (isSoloChannel) {
			streamTitle.setText(Selsania.getAppContext().getString(R.string.my_chanel));
		}

// Load the users preferences
		loadPreferences();

// Initialize nanoStream object using the given values
		abcSettings = new AdaptiveBitrateControlSettings(abcMode);

		/* Defining log file and directory */
		String LOG_FOLDER_PATH = "logs";                                 // String after external path for directory where logs should be stored
		String LOG_FILE_PATH = "";                               // Absolute path for directory where logs should be stored
		String LOG_FILE_NAME = "nanoStreamRTMP.log";                     // Name of log file
		// The level is stored as an ordinal and turned back with values()[LOG_LEVEL], so it stays
		// ERROR. MAX_LOG_FILE_COUNT keeps a single log file.
		int LOG_LEVEL = Logging.LogLevel.ERROR.ordinal();  // Minimum log level
		int MAX_LOG_FILE_COUNT = 1;                                      // Maximum count of log files

		File f = null;
		// getExternalFilesDir("logs") gives the app's external log directory. If this throws,
		// LOG_FILE_PATH stays empty and the check below builds LogSettings without parameters.
		try {
			if (LOG_FOLDER_PATH != null)
				f = new File(getExternalFilesDir(LOG_FOLDER_PATH), "");
			if (f != null)
				LOG_FILE_PATH = f.getAbsolutePath();
		}
		catch(Exception e)
		{
			Logging.log(Logging.LogLevel.ERROR, "onCreate", "Failed to get log path. ", e);
		}

		/* Creating a LogSettings instance */
		Logging.LogSettings logSettings;

// Initialize LogSettings
		if (LOG_FILE_NAME == null || LOG_FILE_PATH == null || LOG_FILE_NAME.isEmpty() || LOG_FILE_PATH.isEmpty())
		{
			logSettings = new Logging.LogSettings(); //you can create LogSettings without parameters in order to disable logging
		}
		else
		{
			// The path and name are both non-empty here. Logging writes to the app's logs folder
			// at ERROR level, and debug_mode sets the last argument.
			logSettings = new Logging.LogSettings(LOG_FILE_PATH, LOG_FILE_NAME,
					Logging.LogLevel.values()[LOG_LEVEL], MAX_LOG_FILE_COUNT,
					(debug_mode) ? 1 : 0);
		}
		// path to local video file
		try {
			// recordMp4 was just loaded from preferences. If building the path fails, it is turned
			// off, so the encoder is built without a backup and mp4FilePath keeps its empty start
			// value.
			if(recordMp4) {
				try {
					// A backup file is named after the UTC start time as yyyyMMddHHmmss plus
					// ".mp4", a 14-digit name, and stored under DCIM/Selsania. Two starts in the
					// same second get the same name.
					TimeZone tz = TimeZone.getTimeZone("UTC");
					DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
					df.setTimeZone(tz);
					String nowAsISO = df.format(new Date());
					String fname = nowAsISO+".mp4";
					File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
					File subDir = new File(path, "Selsania");
					subDir.mkdirs();
					mp4FilePath = new File(subDir, fname).getAbsolutePath();
				} catch (Exception e) {
					recordMp4 = false;
					Logging.log(Logging.LogLevel.ERROR, "onCreate", "Failed to get video path. %s", e);
					Toast.makeText(this, "Failed to get video path.", Toast.LENGTH_LONG).show();
				}
			}

			// The resolution, bitrate and frame rate come from loadPreferences. The encoder starts
			// on the back camera, which is why facingFrontCam starts false and onStop resets it to
			// false.
			VideoSettings vSettings = new VideoSettings(new Resolution(width, height), BIT_RATE, FRAME_RATE, 5, nanoStream.VideoSourceType.INTERNAL_BACK, true, false, AspectRatio.RATIO_16_9);
			AudioSettings aSettings = new AudioSettings(AUDIO_CHANNELS, AUDIO_BITRATE, AUDIO_SAMPLE_RATE);

			// this is passed as the event listener, so encoder events arrive in onNanostreamEvent.
			// The preview holder, the license decoded at this point, the server, stream and
			// credentials, the adaptive settings, the log settings and the backup flag and path go
			// into one settings object.
			nanoStreamSettings nanoSettings = new nanoStreamSettings(true, vSettings, true, aSettings, surface.getHolder(), APIKeys.decodeString(encryptedLicense), serverUrl, streamName, authUser, authPass, this, abcSettings, logSettings, true, recordMp4, mp4FilePath);

			// If the constructor throws, streamLib stays null. toggleStreaming, toggleCamera and
			// updateZoomConrtol check for that, and toggleStreaming reports that initialization
			// failed.
			streamLib = new nanoStream(nanoSettings);
			streamLib.setDeviceProperties(Selsania.getDeviceProperties());
		} catch (NanostreamException e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
		}

// Initialize the camera
		try {
			if (streamLib != null) {
				// A failing init only shows a toast. streamLib stays set, and toggleStreaming
				// calls init again while the encoder is in the STOPPED or CREATED state.
				streamLib.init();
			}
		} catch (NanostreamException e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
		}

// When a preference changes, change it also in the library
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

		// The listener writes to the same fields loadPreferences fills, so changes made in the
		// settings screen also reach the encoder built in onRestart.
		sp.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

		// Requests location updates for the status reports. The returned false, when no provider
		// is enabled, is not checked here.
		initLocationService();

		// Applies the loaded debug_mode to the debug fragment before the first frame is drawn.
		toggleDisplayDebugData();

		zoomPlusBtn = (ImageView) findViewById(R.id.zoom_plus);
		zoomMinusBtn = (ImageView) findViewById(R.id.zoom_minus);
		zoomSeekBar = (VerticalSeekBar) findViewById(R.id.zoom_seekbar);
		// The seek bar spans 0 to the maximum zoom factor, so its progress goes to setZoom
		// unchanged. zoomIn(int) and zoomOut(int) rely on this one-to-one mapping. Without
		// streamLib, updateZoomConrtol hides the zoom controls.
		if (streamLib != null) {
			zoomSeekBar.setMax(streamLib.getMaxZoomFactor());
		}
		zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress outside 0 to the maximum zoom factor is ignored. setMax above keeps
				// user drags within that range.
				if(progress >= 0 && progress <= streamLib.getMaxZoomFactor()) {
					streamLib.setZoom(progress);
				}
			}
		});

		// A pinch is acted on only when an encoder exists and its camera supports zoom.
		scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if(streamLib != null && streamLib.hasZoom()) {
					pinch2Zoom(detector.getScaleFactor());
				}

				return true;
			}
		});

		orientation = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {
				final Configuration config = getResources().getConfiguration();
				// The angle is in degrees, and each branch requires landscape. For example, 95
				// falls in 70–120 and gives reverse landscape with the camera at ROTATION_180,
				// while 270 falls in 250–290 and gives normal landscape with ROTATION_0. Angles
				// between the ranges, and the unknown value -1, change nothing.
				if (orientation > 70 && orientation < 120 && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					if (ENABLE_CAMERA_ROTATION) {
						if (streamLib != null) {
							try {
								streamLib.setCameraRotation(Rotation.ROTATION_180);
								videoOrientation = Rotation.ROTATION_180;
							} catch (IllegalStateException e) {
								Log.e("Selsania_MainActivity", "Camera rotate failed", e);
							}
						}
					}
				} else if (orientation > 160 && orientation < 200 && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					if (ENABLE_CAMERA_ROTATION) {
						if (streamLib != null) {
							try {
								streamLib.setCameraRotation(Rotation.ROTATION_180);
								videoOrientation = Rotation.ROTATION_180;
							} catch (IllegalStateException e) {
								Log.e("Selsania_MainActivity", "Camera rotate failed", e);
							}
						}
					}
				} else if (orientation > 250 && orientation < 290 && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					if (ENABLE_CAMERA_ROTATION) {
						if (streamLib != null) {
							try {
								streamLib.setCameraRotation(Rotation.ROTATION_0);
								videoOrientation = Rotation.ROTATION_0;
							} catch (IllegalStateException e) {
								Log.e("Selsania_MainActivity", "Camera rotate failed", e);
							}
						}
					}
				} else if (((orientation > 340 && orientation <= 360) || (orientation >= 0 && orientation < 20))
						&& config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					if (ENABLE_CAMERA_ROTATION) {
						if (streamLib != null) {
							try {
								streamLib.setCameraRotation(Rotation.ROTATION_0);
								videoOrientation = Rotation.ROTATION_0;
							} catch (IllegalStateException e) {
								Log.e("Selsania_MainActivity", "Camera rotate failed", e);
							}
						}
					}
				}
			}

		};

		// Enabled only after the encoder exists, because the callbacks pass rotations to
		// streamLib.
		orientation.enable();

		streamConnectionStatusTextView = (TextView)findViewById(R.id.stream_connection_status);
		streamConnectionStatusTextView.setText(getString(R.string.warn_stream_interrupted));
		streamConnectionStatusLayout = (ViewFlipper)findViewById(R.id.stream_connection_status_layout);
		// Set to flip every 1500 ms, but the layout is hidden right away and stays hidden in the
		// code here.
		streamConnectionStatusLayout.setFlipInterval(1500);
		streamConnectionStatusLayout.setVisibility(View.GONE);


		networkStatus = (TextView)findViewById(R.id.network_status);
		networkStatusOverlay = (LinearLayout) findViewById(R.id.network_status_overlay);
		// Stays invisible until StartStreamingTask.onPreExecute shows it. onStop and the stop
		// branch of toggleStreaming hide it again.
		networkStatusOverlay.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// This runs after onCreate has built streamLib, or failed to.
		updateZoomConrtol();
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Loads Intent Extras
	 */
	private void loadIntentExtras() {
		Intent intent = getIntent();

// override preferences with given stream name
		String intent_streamName = intent.getStringExtra("stream_name");
		// The extra is written into the PREF_CODE_KEY preference so that loadPreferences, which
		// runs later, reads the same name back.
		if (intent_streamName != null) {
			editStringPreference(PreferenceEnum.PREF_CODE_KEY.getValue(), intent_streamName);
			streamName = intent_streamName;
		}

// override preferences with given server url
		String intent_url = intent.getStringExtra("url");
		// As with the stream name, the extra is stored under PREF_URI_KEY so the preference read
		// in loadPreferences agrees with it.
		if (intent_url != null) {
			editStringPreference(PreferenceEnum.PREF_URI_KEY.getValue(), intent_url);
			serverUrl = intent_url;
		}

		channelName = intent.getStringExtra("channel_name");
		// Replaces the default link; when the "shareable_url" extra is missing, the field becomes
		// null.
		shareable_link = intent.getStringExtra("shareable_url");
		isSoloChannel = intent.getBooleanExtra("isSolo", false);
		stream_token = intent.getStringExtra("stream_token");
	}

	/**
	 * Restart the activity after lifecycle pause. Acquires the user preferences and reinitializes the encoder.
	 */
	@Override
	protected void onRestart() {
		Log.i(getClass().getName(), "restart");
		super.onRestart();

// disable surface view, that is has to be initialized from beginning
		SurfaceView surface = (SurfaceView) findViewById(R.id.surface);
		// This local surface is the same preview view as the field. Hiding it while the encoder is
		// rebuilt and showing it at the end lets its surface be set up again.
		surface.setVisibility(SurfaceView.INVISIBLE);

// load changed preferences
		loadPreferences();
		// As in onCreate, GPS updates are asked for only when the network has no fix
		location = null;
		// onStop removed the updates, so they are requested again; location was cleared so that
		// GPS can also be asked if the network provider has no fix.
		initLocationService();
		toggleDisplayDebugData();

// Initialize nanoStream object using the given values
		abcSettings = new AdaptiveBitrateControlSettings(abcMode);

		String LOG_FOLDER_PATH = "logs";                                 // String after external path for directory where logs should be stored
		String LOG_FILE_PATH = "";                               // Absolute path for directory where logs should be stored
		String LOG_FILE_NAME = "nanoStreamRTMP.log";                     // Name of log file
		int LOG_LEVEL = Logging.LogLevel.ERROR.ordinal();  // Minimum log level
		int MAX_LOG_FILE_COUNT = 1;                                      // Maximum count of log files

		File f = null;
		try {
			if (LOG_FOLDER_PATH != null)
				f = new File(getExternalFilesDir(LOG_FOLDER_PATH), "");
			if (f != null)
				LOG_FILE_PATH = f.getAbsolutePath();
		}
		catch(Exception e)
		{
			Logging.log(Logging.LogLevel.ERROR, "onRestart", "Failed to get log path. ", e);
		}

		Logging.LogSettings logSettings;
		/* Creating a LogSettings instance */

		if (LOG_FILE_NAME == null || LOG_FILE_PATH == null || LOG_FILE_NAME.isEmpty() || LOG_FILE_PATH.isEmpty())
		{
			logSettings = new Logging.LogSettings(); //you can create LogSettings without parameters in order to disable logging
		}
		else
		{
			logSettings = new Logging.LogSettings(LOG_FILE_PATH, LOG_FILE_NAME,
					Logging.LogLevel.values()[LOG_LEVEL], MAX_LOG_FILE_COUNT,
					(debug_mode) ? 1 : 0);
		}


		try {
			// Cleared before the new path is built, so a path from the previous session is not
			// returned when building a new one fails.
			mp4FilePath = "";
			if (recordMp4) {
				try {
					TimeZone tz = TimeZone.getTimeZone("UTC");
					DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
					df.setTimeZone(tz);
					String nowAsISO = df.format(new Date());
					String fname = nowAsISO + ".mp4";
					File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
					File subDir = new File(path, "Selsania");
					subDir.mkdirs();
					mp4FilePath = new File(subDir, fname).getAbsolutePath();
				}
				catch(Exception e)
				{
					recordMp4 = false;
					Logging.log(Logging.LogLevel.ERROR, "onCreate", "Failed to get video path. %s", e);
					Toast.makeText(this, "Failed to get video path.", Toast.LENGTH_LONG).show();
				}
			}
			VideoSettings vSettings = new VideoSettings(new Resolution(width, height), BIT_RATE, FRAME_RATE, 5, nanoStream.VideoSourceType.INTERNAL_BACK, true, false, AspectRatio.RATIO_16_9);
			AudioSettings aSettings = new AudioSettings(AUDIO_CHANNELS, AUDIO_BITRATE, AUDIO_SAMPLE_RATE);

			nanoStreamSettings nanoSettings = new nanoStreamSettings(true, vSettings, true, aSettings, surface.getHolder(), APIKeys.decodeString(encryptedLicense), serverUrl, streamName, authUser, authPass, this, abcSettings, logSettings, true, recordMp4, mp4FilePath);

			// A fresh encoder replaces the one onStop released. It uses the preferences just
			// reloaded and a new backup file name.
			streamLib = new nanoStream(nanoSettings);
			streamLib.setDeviceProperties(Selsania.getDeviceProperties());
		} catch (NanostreamException e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
		}

// Initialize the camera
		try {
			if (streamLib != null) {
				streamLib.init();
			}
		} catch (NanostreamException e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
		// Shown again after init, once the new encoder owns the preview holder.
		surface.setVisibility(SurfaceView.VISIBLE);

	}

	/**
	 * Create the option menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override    
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);  // ALWAYS call super first!

		// On landscape the main layout shows, the screen locks, and isFlipped lets onResume
		// restore this later. Portrait shows the rotate prompt instead.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rotateLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			isFlipped = true;
			new HideShareMessage().execute();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			rotateLayout.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.INVISIBLE);
		}

		// The title prompt is shown after each configuration change, in either orientation. Unlike
		// the one in onCreate, it sends and shows the title even when the entry is empty.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("What's happening now?");
		alert.setMessage("Please enter a stream title");

// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				Log.d(getClass().getName(), value);
				try {
					APIServices.getInstance().ChannelServices.updateStreamTitle(stream_token, value, new APIServices.ResponseCallback(){
						@Override
						public void onSuccess(Object response){
							JSONObject json  = (JSONObject) response;
							try {
								streamTitle.setText(json.getString("title"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						@Override
						public void onError(Throwable e, Object errorResponse) {
							Log.e(getClass().getName(), "Failed to update Stream Title");
							Toast.makeText(getApplicationContext(), "Failed to update Stream Title", Toast.LENGTH_LONG).show();
						}
					});
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				streamTitle.setText(value);

			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	} 

	/**
	 * Called when the application is paused.
	 */
	@Override
	protected void onPause() {
		Log.i(getClass().getName(), "pause");
		super.onPause();
	}

	/**
	 * Restores the landscape layout and enables the orientation listener.
	 */
	@Override
	protected void onResume() {
		surface.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
		// The landscape layout is reapplied only after onConfigurationChanged has seen landscape,
		// which set isFlipped.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && isFlipped) {
			rotateLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		Log.i(getClass().getName(), "resume");
		// Turns the listener back on in case onStop or a stream start turned it off.
		orientation.enable();
		super.onResume();
	}

	/**
	 * Activity started, register the chat message receiver.
	 */
	@Override
	protected void onStart() {
		Log.i(getClass().getName(), "start");
		super.onStart();

		// Joins the chat stream while the activity is visible, and turns on reconnecting; onStop
		// undoes both.
		MessagingSystem messagingSystem = MessagingSystem.getInstance();
		if(messagingSystem != null) {
			messagingSystem.addMessageReceiver(chatMsgReceiver);
			messagingSystem.setReconnect(true);
		}
	}

	/**
	 * Activity stopped. Cleaning up.
	 */
	@Override
	protected void onStop() {
		Log.i(getClass().getName(), "stop");
		super.onStop();
		try {
			// The stop call is sent each time the activity stops, whether or not a stream was
			// running. Its result is only logged.
			APIServices.getInstance().ChannelServices.stopStream(stream_token, new APIServices.ResponseCallback(){
				@Override
				public void onSuccess(Object response){
					Log.i("SELSANIA_STREAMAPI_STREAM_STOP", "stopped");
				}
				@Override
				public void onError(Throwable e, Object errorResponse) {
					Log.i("SELSANIA_STREAMAPI_STREAM_STOP", "stop failed");
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Releases the encoder and camera. onRestart builds a new one, and until then the methods
		// that check streamLib treat it as absent.
		if (streamLib != null) {
			streamLib.release();
			streamLib = null;
		}

		invalidateOptionsMenu();
		// Cancels pending status reports so none run after the stop.
		sendHandler.removeCallbacks(sendStatus);
		elapsedTime.stop();
		toggleCameraButton.setColorFilter(null);
		toggleCameraButton.setEnabled(true);
		networkStatusOverlay.setVisibility(View.INVISIBLE);

		elapsedTime.setBase(SystemClock.elapsedRealtime());
		elapsedTime.setText("00:00:00");
		// Puts the controls back into the idle state: red symbol, zero time, title shown, sound
		// and torch icons reset, and the start icon.
		recordSymbol.setTextColor(Color.rgb(255, 0, 0));
		recordSymbol.setVisibility(View.VISIBLE);
		streamTitleLayout.setVisibility(View.VISIBLE);
		toggleAudioButton.setImageResource(R.drawable.btn_audio_unmuted);
		toggleTorchButton.setImageResource(R.drawable.btn_flash_off);
		// onRestart builds the encoder on the back camera, which may use the torch
		facingFrontCam = false;
		toggleTorchButton.setColorFilter(null);
		toggleTorchButton.setEnabled(true);
		toggleStreamButton.setImageResource(R.drawable.btn_start);

		// The listener is turned on again in onResume, before the screen is shown.
		orientation.disable();
		// onRestart requests the location updates again
		locMgr.removeUpdates(this);

		// Leaves the chat stream and turns off reconnecting until onStart joins again.
		MessagingSystem messagingSystem = MessagingSystem.getInstance();
		if(messagingSystem != null) {
			messagingSystem.removeMessageReceiver(chatMsgReceiver);
			messagingSystem.setReconnect(false);
		}
	}

	/**
	 * Activity will be destroyed. Flushes the tracker and stops the status updates.
	 */
	@Override
	protected void onDestroy() {
		Log.i(getClass().getName(), "destroy");

		// Flushes the tracker's queued events while the activity still exists.
		MixPanelWrapper t = (MixPanelWrapper) ((Selsania) getApplication()).getTracker(Selsania.TrackerName.MIXPANEL_TRACKER);
		t.flush();

		super.onDestroy();
		sendHandler.removeCallbacks(sendStatus);
		// Stops DisplayConnectionListener from receiving data-connection changes after the
		// activity is gone.
		network.listen(connectionListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Shows the debug information if debug is enabled by the user in settings
	 */
	private void toggleDisplayDebugData() {
		if (debug_mode) {
			Log.d("DEBUG_MODE", "SHOW " + debugFragment.toString());
			// commitAllowingStateLoss lets this run after the state has been saved, such as from
			// the preference listener while the settings screen is in front.
			getFragmentManager().beginTransaction().show(debugFragment).commitAllowingStateLoss();
		} else {
			Log.d("DEBUG_MODE", "HIDE " + debugFragment.toString());
			getFragmentManager().beginTransaction().hide(debugFragment).commitAllowingStateLoss();
		}
	}

	///////////////////////////////////////////////////////////
	//
	//	OTHER CLASSES / ONCLICK HANDLERS
	//
	///////////////////////////////////////////////////////////

	/**
	 * Start button pressed, toggle button
	 * @param clicked unused
	 */
	public void toggleStreaming(View clicked) {
		if (streamLib == null) {
			Toast.makeText(getApplicationContext(), "nanoStream failed to initialize", Toast.LENGTH_LONG).show();
			return;
		}
		// When the encoder is not running, the button starts a stream; otherwise it stops the
		// stream and leaves the screen.
		if (!streamLib.hasState(EncoderState.RUNNING)) {
			// Without any connected network, the start ends here after a toast, and no encoder
			// state changes.
			if (this.isNetworkAvailable() == false) {
				Toast.makeText(getApplicationContext(), "Cannot find available network. Please check your device settings.",
						Toast.LENGTH_LONG).show();
				return;
			}
			else
			{
				Toast.makeText(getApplicationContext(), "Starting...", Toast.LENGTH_SHORT).show();
			}
			/* set up stream parameter */
			if (ABC_ENABLED) {// set maximal video bitrate on correct mobile network
				estimateBandwidth();
				// Integer math divides before it multiplies. For Wi-Fi, 700000 / 2 * 3 = 1050000;
				// for UMTS, 300000 / 2 * 3 = 450000.
				abcSettings.SetMaximumBitrate(estimatedBitrate / 2 * 3);
				streamLib.updateAdaptiveBitrateParameter(abcSettings,
						estimatedBitrate,
						estimatedAudioBitrate,
						FRAME_RATE);
				if (bandwidthHasChanged) {// apply bandwidth parameters if switching network type
					// Only the bitrate argument carries a value here, and bandwidthHasChanged is
					// cleared afterward so the next start does not apply it again unless a new
					// estimate raises it.
					streamLib.updateVideoParameter(0, 0, estimatedBitrate, 0);
					streamLib.updateAudioParameter(estimatedAudioBitrate);
					bandwidthHasChanged = false;
				}
			}
			// An encoder that was stopped or only created is initialized again before starting. A
			// failing init ends the start with a toast.
			if (streamLib.hasState(EncoderState.STOPPED) || streamLib.hasState(EncoderState.CREATED)) {
				try {
					Log.d("StreamToogle", "init");
					streamLib.init();
				} catch (NanostreamException e) {
					Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
					return;
				}
			}

			// Do time consuming tasks asynchronously, so that the GUI will not freeze
			new StartStreamingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

			((Selsania) getApplication()).getTracker(Selsania.TrackerName.APP_TRACKER).track("ui_action", "StreamingView", "button_press", "Start Streaming");
			// The start event collects encoder test results from preferences, device build
			// details, stream parameters, crop-adjusted height, video orientation and display
			// rotation.
			TrackerWrapperInterface t = ((Selsania) getApplication()).getTracker(Selsania.TrackerName.MIXPANEL_TRACKER);

			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				JSONObject props = new JSONObject();
				// -1 and 0 are the defaults when no encoder test result or test version has been
				// stored.
				props.put(getString(R.string.mixpanel_prop_enc_test_result), prefs.getInt(PreferenceEnum.PREF_ENC_TEST_RESULT.getValue(), -1));
				props.put(getString(R.string.mixpanel_prop_enc_test_version), prefs.getInt(PreferenceEnum.PREF_ENC_TEST_VER.getValue(), 0));
				props.put(getString(R.string.mixpanel_prop_sysinfo_api_level), android.os.Build.VERSION.SDK);
				props.put(getString(R.string.mixpanel_prop_sysinfo_device), android.os.Build.DEVICE);
				props.put(getString(R.string.mixpanel_prop_sysinfo_product), android.os.Build.PRODUCT);
				props.put(getString(R.string.mixpanel_prop_sysinfo_cpu), android.os.Build.CPU_ABI + " / " + android.os.Build.CPU_ABI2);
				props.put(getString(R.string.mixpanel_prop_sysinfo_board), android.os.Build.BOARD);
				props.put(getString(R.string.mixpanel_prop_sysinfo_id), android.os.Build.ID);
				props.put(getString(R.string.mixpanel_prop_sysinfo_hardware), android.os.Build.HARDWARE);
				props.put(getString(R.string.mixpanel_prop_sysinfo_serial), android.os.Build.SERIAL);
				props.put(getString(R.string.mixpanel_prop_sysinfo_fingerprint), android.os.Build.FINGERPRINT);
				props.put(getString(R.string.mixpanel_prop_sysinfo_display), android.os.Build.DISPLAY);

				props.put(getString(R.string.mixpanel_prop_sysinfo_stream_sdk), "2.8.5");
				props.put(getString(R.string.mixpanel_prop_stream_token), stream_token);
				props.put(getString(R.string.mixpanel_prop_stream_adaptive), abcMode.toString());
				props.put(getString(R.string.mixpanel_prop_video_framerate), FRAME_RATE);
				props.put(getString(R.string.mixpanel_prop_video_bitrate), Utility.getKBit(BIT_RATE));
				props.put(getString(R.string.mixpanel_prop_video_width), width);
				// With cropping on, the reported height comes from nanoStream.getCroppedHeight for
				// the current width and height rather than the raw height.
				if(doCrop){
					props.put(getString(R.string.mixpanel_prop_video_height), nanoStream.getCroppedHeight(width, height));
				} else {
					props.put(getString(R.string.mixpanel_prop_video_height), height);
				}
				props.put(getString(R.string.mixpanel_prop_video_enc_profile), "Baseline");
				props.put(getString(R.string.mixpanel_prop_video_orientation), videoOrientation.toString());

				props.put(getString(R.string.mixpanel_prop_audio_bitrate), Utility.getAudioBitrate(AUDIO_BITRATE));
				props.put(getString(R.string.mixpanel_prop_audio_samplerate), AUDIO_SAMPLE_RATE);
				props.put(getString(R.string.mixpanel_prop_audio_channels), AUDIO_CHANNELS);

				String displayRotation = "unknown";
				switch (((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
					case Surface.ROTATION_0:
						displayRotation = "Portrait";
						break;
					case Surface.ROTATION_90:
						displayRotation = "LandscapeRight";
						break;
					case Surface.ROTATION_180:
						displayRotation = "PortraitUpsideDown";
						break;
					case Surface.ROTATION_270:
						displayRotation = "LandscapeLeft";
						break;
					default:
						displayRotation = "unknown";
				}
				props.put(getString(R.string.mixpanel_prop_display_rotation), displayRotation);
				t.track(getString(R.string.mixpanel_start_streaming), props);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Marked connected right away, before the start task finishes. Because of this, the
			// first code 0 event is not counted as a reconnect.
			streamConnectionStatus = 1;

		} else {
			((Selsania) getApplication()).getTracker(Selsania.TrackerName.APP_TRACKER).track("ui_action", "StreamingView", "button_press", "Stop Streaming");
			TrackerWrapperInterface t = ((Selsania) getApplication()).getTracker(Selsania.TrackerName.MIXPANEL_TRACKER);
			t.track(getString(R.string.mixpanel_stop_streaming));
			// The statistics are cleared, and mFirst and mInitMinMax are set again, so a later
			// stream starts from empty sums and skips its first report.
			mBufferFillness = 0;
			mOutBitrate = 0L;
			mBitrate = 0L;
			mFramerate = 0L;
			mStatisticsCount = 0;
			mBufferFillnessMax = 0;
			mOutBitrateMax = 0L;
			mBitrateMax = 0L;
			mFramerateMax = 0L;
			mBufferFillnessMin = 0;
			mOutBitrateMin = 0L;
			mBitrateMin = 0L;
			mFramerateMin = 0L;
			mInitMinMax = true;
			mFirst = true;

			streamConnectionStatus = 0;

			if (!is_guest) {
				Toast.makeText(getApplicationContext(), "Stopping...", Toast.LENGTH_SHORT).show();
			}
			user_stopped = true;

			// Status reports are cancelled before the encoder stops, so none are sent after the
			// user stops.
			sendHandler.removeCallbacks(sendStatus);
			streamLib.stop();

			chatFragment.setStreaming(false);

			toggleCameraButton.setColorFilter(null);
			toggleCameraButton.setEnabled(true);
			networkStatusOverlay.setVisibility(View.INVISIBLE);

			elapsedTime.stop();
			elapsedTime.setBase(SystemClock.elapsedRealtime());
			elapsedTime.setText("00:00:00");
			recordSymbol.setTextColor(Color.rgb(255, 0, 0));
			recordSymbol.setVisibility(View.VISIBLE);

			toggleStreamButton.setImageResource(R.drawable.btn_start);
			streamTitleLayout.setVisibility(View.VISIBLE);

			// A guest picks between signing up, which opens RegisterActivity with isGuest, and
			// later. Both choices finish this activity.
			if (is_guest) {
				//show guest dialog using AlertDialog
				AlertDialog.Builder signUpAlert = new AlertDialog.Builder(this);
				signUpAlert.setTitle(R.string.sign_up_alert_title);
				signUpAlert.setMessage(R.string.sign_up_alert_msg);
				signUpAlert.setPositiveButton("Sign Up", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
						intent.putExtra("isGuest", true);
						startActivity(intent);
						MainActivity.this.finish();
					}
				});
				signUpAlert.setNegativeButton("Later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.finish();
					}
				});
				signUpAlert.show();

			}
			else {
				// The caller receives RESULT_OK with this class's name as "sender", and "mp4Path"
				// only when a backup path exists.
				Intent data = new Intent();
				data.putExtra("sender", getClass().toString());
				// mp4Path is added only when a backup path was set in onCreate or onRestart.
				if (!mp4FilePath.isEmpty()) {
					data.putExtra("mp4Path", mp4FilePath);
				}
				setResult(Activity.RESULT_OK, data);

				finish();
			}
		}
	}

	/**
	 * Sets the estimated bitrate for the current network type
	 */
	private void estimateBandwidth() {
		// Wi-Fi is checked before mobile, so an active Wi-Fi connection decides the estimate even
		// when mobile data is connected too.
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (wifi.isConnected()) {
			estimatedBitrate = 700 * 1000; // 700 kbit
			estimatedAudioBitrate = 256 * 256; // 64 kbit
			bandwidthHasChanged = true;
		} else if (mobile.isConnected()) {
			switch (mobile.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					estimatedBitrate = 100 * 1000;
					// Slow mobile types use 100 * 1000 = 100000 bit/s of video and 128 * 256 =
					// 32768 of audio. Only EDGE and GPRS among them raise bandwidthHasChanged.
					estimatedAudioBitrate = 128 * 256;
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					estimatedBitrate = 100 * 1000;
					estimatedAudioBitrate = 128 * 256;
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					bandwidthHasChanged = true;
					estimatedBitrate = 100 * 1000;
					estimatedAudioBitrate = 128 * 256;
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					estimatedBitrate = 100 * 1000;
					estimatedAudioBitrate = 128 * 256;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					estimatedBitrate = 100 * 1000;
					estimatedAudioBitrate = 128 * 256;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					estimatedBitrate = 300 * 1000;
					estimatedAudioBitrate = 128 * 256;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					estimatedBitrate = 300 * 1000;
					estimatedAudioBitrate = 128 * 256;
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					bandwidthHasChanged = true;
					estimatedBitrate = 100 * 1000;
					estimatedAudioBitrate = 128 * 256;
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					bandwidthHasChanged = true;
					estimatedBitrate = 300 * 1000;
					estimatedAudioBitrate = 128 * 256;
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					estimatedBitrate = 300 * 1000;
					estimatedAudioBitrate = 128 * 256;
					bandwidthHasChanged = true;
					break;
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					// HSPAP and LTE get the highest mobile estimate, 500000 bit/s of video with
					// 65536 of audio, and both raise the flag.
					estimatedBitrate = 500 * 1000;
					estimatedAudioBitrate = 256 * 256;
					bandwidthHasChanged = true;
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					estimatedBitrate = 300 * 1000;
					estimatedAudioBitrate = 128 * 256;
					bandwidthHasChanged = true;
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					estimatedBitrate = 100 * 1000;
					estimatedAudioBitrate = 128 * 256;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					bandwidthHasChanged = true;
					estimatedBitrate = 500 * 1000;
					estimatedAudioBitrate = 256 * 256;
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					estimatedBitrate = 300 * 1000;
					estimatedAudioBitrate = 128 * 256;
					bandwidthHasChanged = true;
					break;
				// An unlisted subtype leaves the estimates and the flag as they were.
				default:
					break;
			}
		}

		// The stored bitrate strings fire PreferenceChangeListener, which copies the video bitrate
		// into BIT_RATE. loadPreferences reads both values at the next rebuild. The audio key has
		// no case in the listener.
		if (bandwidthHasChanged) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putString(PreferenceEnum.PREF_BITRATE_KEY.getValue(), Integer.toString(estimatedBitrate));
			prefEditor.putString(PreferenceEnum.PREF_AUDIO_BITRATE_KEY.getValue(), Integer.toString(estimatedAudioBitrate));
			prefEditor.commit();
		}
	}

	/**
	 * Torchlight pressed, toggle button
	 * @param clicked button clicked
	 */
	public void toggleTorchlight(View clicked) {
		if (streamLib != null) {
			// The torch is set to the opposite of its current state, and the icon follows the
			// state read back afterward, so it matches what the encoder reports.
			streamLib.toggleTorch(!streamLib.isTorchEnabled());
			if (streamLib.isTorchEnabled()) {
				((ImageView) clicked).setImageResource(R.drawable.btn_flash_on);
			} else {
				((ImageView) clicked).setImageResource(R.drawable.btn_flash_off);
			}
		}
	}

	/**
	 * Mute button pressed, toggle button
	 * @param clicked button clicked
	 */
	public void toggleAudioMute(View clicked) {
		if (streamLib != null) {
			// The icon is switched before the mute call, according to the state read before the
			// change.
			if (streamLib.isAudioMuted()) {
				((ImageView) clicked).setImageResource(R.drawable.btn_audio_unmuted);
				streamLib.unmuteAudio();
			} else {
				((ImageView) clicked).setImageResource(R.drawable.btn_audio_muted);
				streamLib.muteAudio();
			}
		}
	}

	/**
	 * Shows a dialog to choose an existing video or record a new one, unless streaming is running.
	 * @param clicked button clicked
	 */
	public void selectVideoUpload(View clicked) {
		// Uploading is offered only with an encoder present and not streaming.
		if(streamLib == null || streamLib.hasState(EncoderState.RUNNING))
			return;
		final CharSequence[] uploadOptions = { "Choose Existing", "Take Video", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle("Upload Video");
		builder.setItems(uploadOptions, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int index) {
				// Index 2, Cancel, matches neither branch, and the dialog just closes.
				if (0 == index) {
					uploadMovie();
				} else if (1 == index) {
					recordMovie();
				}
			}
		});
		builder.show();
	}

	/**
	 * Switch camera pressed, switch between back and front camera.
	 * @param clicked button clicked
	 */
	public void toggleCamera(View clicked) {
		if (streamLib == null) {
			Toast.makeText(getApplicationContext(), "nanoStream failed to initialize", Toast.LENGTH_LONG).show();
			return;
		}

		try {
			// On success, the camera side flips and zoom returns to zero: zoomOut(0) sets the
			// progress to (max / maxZoom) * 0 = 0. If rotateCamera throws, facingFrontCam and the
			// zoom stay as they were.
			streamLib.rotateCamera();
			facingFrontCam = !facingFrontCam;
			zoomOut(0);
		} catch (NanostreamException e) {
			// A device with a single camera gets the library's description of N_CAMERA_NOSECOND;
			// any other failure is only printed.
			if (e.getCode() == nanoResults.N_CAMERA_NOSECOND) {
				Toast.makeText(getApplicationContext(), nanoResults.GetDescription(nanoResults.N_CAMERA_NOSECOND), Toast.LENGTH_LONG).show();
			} else {
				e.printStackTrace();
			}
		}

		// When not streaming, the controls are reset to the idle state after the switch.
		if (!streamLib.hasState(EncoderState.RUNNING)) {
			/** reset steaming elements parameters */
			elapsedTime.stop();
			elapsedTime.setBase(SystemClock.elapsedRealtime());
			elapsedTime.setText("00:00:00");
			recordSymbol.setTextColor(Color.rgb(255, 0, 0));
			recordSymbol.setVisibility(View.VISIBLE);
			invalidateOptionsMenu();
			streamTitleLayout.setVisibility(View.VISIBLE);
			toggleStreamButton.setImageResource(R.drawable.btn_start);
		}
		// The front side turns the torch off if it was on, then greys out and disables its button.
		// The back side enables the button again.
		if (facingFrontCam) {
			if (streamLib.isTorchEnabled()) {
				toggleTorchButton.setImageResource(R.drawable.btn_flash_off);
				streamLib.toggleTorch(false);
			}
			toggleTorchButton.setColorFilter(Color.argb(100, 0, 0, 0));
			toggleTorchButton.setEnabled(false);
		} else {
			toggleTorchButton.setColorFilter(null);
			toggleTorchButton.setEnabled(true);
		}

		// The new camera may have a different zoom range, or none.
		updateZoomConrtol();
	}

	/**
	 * Chat button pressed, toggle chat
	 * @param clicked button clicked
	 */
	public void toggleChat(View clicked) {
		// Resets the color that ChatMessageReceiver set to blue for a new message.
		chatToggle.setBackgroundResource(R.drawable.black_button);

		// The chat panel and the controls take turns. Closing the chat also hides the keyboard,
		// and opening it focuses the input.
		if (chat.getVisibility() == View.VISIBLE) {
			chat.setVisibility(View.INVISIBLE);
			controls.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(chatInput.getWindowToken(), 0); 
		}
		else {
			chat.setVisibility(View.VISIBLE);
			controls.setVisibility(View.INVISIBLE);
			chatInput.requestFocus();
		}
	}

	/**
	 * View the about dialog.
	 * @param clicked button clicked
	 */
	public void viewAbout(View clicked) {
		try {
			String appName = getResources().getString(R.string.app_name);
			// The version name comes from the package info. The nanoStream version shown is the
			// same fixed string sent in the start event.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			Toast.makeText(this, appName + "-Version : " + versionName + "\n" + "nanoStream-Version : " + "2.8.5", Toast.LENGTH_LONG).show();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Share the live url via a ShareDialog
	 */
	public void doShare(View view) {
		String msg = "I am streaming live to #Selsania! Check out my video at ";

		// While streaming, the chosen-share dialog is opened with the message and link. Otherwise
		// a general ShareDialog shares the message followed by the link.
		if (streamLib != null && streamLib.hasState(EncoderState.RUNNING)) {
			SelectedShareDialog dialog = new SelectedShareDialog(msg, shareable_link, false);
			dialog.show(getFragmentManager(), "selsania_selectedshare_url");
		} else {
			ShareDialog sd = new ShareDialog();

			if (streamLib != null && streamLib.hasState(EncoderState.RUNNING)) {
				ArrayList<String> filter = new ArrayList<String>();
				filter.add("com.facebook.orca");
				filter.add("com.facebook.katana");
				filter.add("com.whatsapp");
				filter.add("com.google.android.talk");
				filter.add("com.google.android.gm");
				filter.add("com.skype.raider");
				sd.setPackageFilter(filter);
			} else {
				sd.setPackageFilter(null);
			}

			sd.share(msg+" "+shareable_link, null, getFragmentManager(), "Selsania_share_url");
		}
	}

	/**
	 * Share the live url via Facebook
	 */
	public void doShareFb(View view) {
		String msg = "I am streaming live to #Selsania! Check out my video at ";
		// Opens the Facebook share directly with the same message and link used by doShare.
		SelectedShareDialog dialog = new SelectedShareDialog(msg, shareable_link, false);
		dialog.openFb(this);
	}

	/**
	 * Share the live url via Twitter
	 */
	public void doShareTwitter(View view) {
		String msg = "I am streaming live to #Selsania! Check out my video at ";
		SelectedShareDialog dialog = new SelectedShareDialog(msg, shareable_link, false);
		dialog.openTwitter(this);
	}

	/**
	 * Open the settings screen.
	 * @param clicked button clicked
	 */
	public void showSettings(View clicked) {
		Toast.makeText(getApplicationContext(), "Showing Settings...", Toast.LENGTH_LONG).show();
		// Changes made there reach this activity through PreferenceChangeListener, and through
		// onRestart when this activity was stopped meanwhile.
		Intent intent = new Intent(this, PreferenceActivity.class);
		startActivity(intent);
	}

	/**
	 * Upload a video from the phone
	 * @param clicked button clicked
	 */
	public void uploadMovieClicked(View clicked) {
		uploadMovie();
	}

	/**
	 * Upload a video from the phone
	 */
	public void uploadMovie() {
		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		// Only MP4 content is offered. The pick comes back to onActivityResult under CHOSE_VIDEO.
		galleryIntent.setType("video/mp4");
		startActivityForResult(galleryIntent, CHOSE_VIDEO);
	}

	/**
	 * Record new video
	 * @param clicked button clicked
	 */
	public void recordMovie(View clicked) {
		recordMovie();
	}

	/**
	 * Record new video
	 */
	public void recordMovie() {
		// Releases the encoder and camera before the capture activity starts. onRestart builds a
		// new encoder when the user returns.
		if (streamLib != null) {
			streamLib.release();
			streamLib = null;
		}
		invalidateOptionsMenu();
		streamTitleLayout.setVisibility(View.VISIBLE);
		toggleAudioButton.setImageResource(R.drawable.btn_audio_unmuted);
		toggleTorchButton.setImageResource(R.drawable.btn_flash_off);
		toggleStreamButton.setImageResource(R.drawable.btn_start);

		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
	}

	/**
	 * Open dialogs to edit stream title
	 * @param clicked button clicked
	 */
	public void editStreamTitle(View clicked) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Stream Name");
		builder.setMessage("Enter a name for the stream.");

		// Set up the input
		final EditText newChannel = new EditText(this);
		builder.setView(newChannel);

		// Set up the buttons
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sets only the text shown on screen; unlike the title prompts, nothing is sent to
				// the stream API.
				streamTitle.setText(newChannel.getText().toString());
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Canceled.
			}
		});

		builder.create().show();
	}

	/**
	 * Checks if network is online.
	 * @return true if network is online, false otherwise.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {/* create a manager for checking connectivity */
			// Returns true as soon as any network reports CONNECTED. A missing service or list
			// counts as offline.
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {/* get all network info */
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A chosen or recorded video opens FileUploadActivity with the stream name and the file
		// URI. A recording first asks whether to upload now; a gallery pick starts at once.
		// Cancelled or failed results do nothing.
		if (resultCode == RESULT_OK && (requestCode == CHOSE_VIDEO || requestCode == REQUEST_VIDEO_CAPTURE)) {
			final Intent intent = new Intent(this, FileUploadActivity.class);
			intent.putExtra("stream_name", streamName);
			intent.putExtra("file_uri", data.getData());
			if (requestCode == REQUEST_VIDEO_CAPTURE) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Upload");
				alert.setMessage("Do you want to upload the video right now?");
				alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
				alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startActivity(intent);
					}
				});
				alert.show();
			} else {
				startActivity(intent);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	///////////////////////////////////////////////////////////
	//
	//	THREADS / ASYNC TASKS
	//
	///////////////////////////////////////////////////////////

	Timer timer;
	/**
	 * Starts the stream in the background and updates the controls.
	 */
	private class StartStreamingTask extends AsyncTask<Void, Void, NanostreamException> {

		/**
		 * Starts the encoder off the UI thread. The first status report is posted one second
		 * later. A start failure is returned instead of thrown, so onPostExecute can show it on
		 * the UI thread.
		 */
		@Override
		protected NanostreamException doInBackground(Void... params) {
			Log.d("RELOAD_ENDED", "STARTING STREAM");
			if (streamLib != null) {
				try {
					streamLib.start();
					chatFragment.setStreaming(true);
					sendHandler.postDelayed(sendStatus, 1 * 1000);

				} catch (NanostreamException e) {
					return e;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(NanostreamException possibleException) {

			// Streaming start procedure is done!
			if (possibleException == null) {
				// On success, the chronometer base is set to now, totalPauseTime is cleared and
				// saveTime is set, so the time shown counts from this start.
				elapsedTime.setBase(SystemClock.elapsedRealtime());
				totalPauseTime = 0;
				saveTime = true;
				elapsedTime.setText("00:00:00");
				recordSymbol.setTextColor(Color.rgb(255, 0, 0));
				elapsedTime.start();
				streamTitleLayout.setVisibility(View.GONE);
				toggleStreamButton.setImageResource(R.drawable.btn_stop);
				toggleStreamButton.setEnabled(true);

				orientation.disable();

			} else {
				// On failure, the start button is restored and enabled again, and the error text
				// is shown.
				toggleStreamButton.setImageResource(R.drawable.btn_start);
				toggleStreamButton.setEnabled(true);
				Toast.makeText(getApplicationContext(), possibleException.toString(), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			Log.d("RELOAD_ENDED", "PREEXECUTE");
			// When the encoder cannot switch cameras during a stream, the camera button is greyed
			// out and disabled. onStop and the stop branch of toggleStreaming enable it again.
			if (streamLib.isOnTheFlyCameraSwitchingAllowed() == false) {
				toggleCameraButton.setColorFilter(Color.argb(100, 0, 0, 0));
				toggleCameraButton.setEnabled(false);
			}

			networkStatusOverlay.setVisibility(View.VISIBLE);

			// The loading animation is set as the button image and started, and the button stays
			// disabled until onPostExecute runs.
			toggleStreamButton.setImageResource(R.anim.loading);
			toggleStreamButton.setEnabled(false);

			orientation.disable();

			AnimationDrawable progressAnimation = (AnimationDrawable) toggleStreamButton.getDrawable();
			progressAnimation.start();
		}

	}

	/**
	 * Shows the streamed time as HH:mm:ss by formatting a millisecond count as a UTC time of day.
	 * For example, 3725000 ms gives 01:02:05; counts of 24 hours or more start again at 00:00:00.
	 */
	private class StreamTimeElapseListener implements Chronometer.OnChronometerTickListener {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
		Date currentTime;
		long last;

		public StreamTimeElapseListener() {
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			currentTime = new Date();
			last = 0;
		}

		@Override
		public void onChronometerTick(Chronometer chronometer) {
			// After a reconnect the base is now and totalPauseTime holds the earlier streamed
			// time. For example, 60 s before a drop and 10 s after the reconnect gives 60000 +
			// 10000 ms, shown as 00:01:10.
			long elapsedTime = SystemClock.elapsedRealtime() - chronometer.getBase() + totalPauseTime;
			currentTime.setTime(elapsedTime);
			chronometer.setText(formatter.format(currentTime));

			// The chronometer ticks about once a second, so the time advances by at least 500 ms
			// between ticks and the symbol switches on nearly every tick.
			if(elapsedTime >= last + 500) {
				// The record symbol blinks while the time is running
				if(recordSymbol.getVisibility() == View.VISIBLE) {
					recordSymbol.setVisibility(View.INVISIBLE);
				} else {
					recordSymbol.setVisibility(View.VISIBLE);
				}
				last = elapsedTime;
			}
		}
	}

	///////////////////////////////////////////////////////////
	//
	//	TRACKING RUNNGES / STATISTICS
	//
	///////////////////////////////////////////////////////////

	final Handler sendHandler = new Handler();
	/**
	 * Default for the MP4 backup, overwritten by loadPreferences before each encoder build.
	 */
	private boolean recordMp4 = true;
	/**
	 * Time of the first drop in an outage, used to measure the reconnect duration.
	 */
	private Long timestamp = 0L;
	/**
	 * True from the first code 2 event of an outage until the next code 0 reconnect, so one outage
	 * yields one reconnecting event.
	 */
	boolean disconnect = false;
	boolean doCrop = true;
	/**
	 * Tracks which camera is in use. toggleCamera flips it after a successful switch, and the
	 * torch button is disabled while it is true.
	 */
	private boolean facingFrontCam = false;

	/**
	 * Runs on the UI thread through sendHandler. It copies the statistics, resets them, and after
	 * the first run sends their averages, minimums and maximums. It then reports stream status to
	 * the API and posts itself again after 30 seconds.
	 */
	private Runnable sendStatus = new Runnable() {
		public void run() {
			double buffFill = mBufferFillness;
			Long l_outBitrate = mOutBitrate;
			Long l_bitrate = mBitrate;
			Long l_fps = mFramerate;
			double buffFillMin = mBufferFillnessMin;
			Long l_outBitrateMin = mOutBitrateMin;
			Long l_bitrateMin = mBitrateMin;
			Long l_fpsMin = mFramerateMin;
			double buffFillMax = mBufferFillnessMax;
			Long l_outBitrateMax = mOutBitrateMax;
			Long l_bitrateMax = mBitrateMax;
			Long l_fpsMax = mFramerateMax;
			int count = mStatisticsCount;
			// The first run after a start skips the rollup and resets, and only clears mFirst.
			if (!mFirst) {
				try {
					mBufferFillness = 0;
					mOutBitrate = 0L;
					mBitrate = 0L;
					mFramerate = 0L;
					mStatisticsCount = 0;

					mBufferFillnessMax = 0;
					mOutBitrateMax = 0L;
					mBitrateMax = 0L;
					mFramerateMax = 0L;

					mBufferFillnessMin = 0;
					mOutBitrateMin = 0L;
					mBitrateMin = 0L;
					mFramerateMin = 0L;
					mInitMinMax = true;

					// With no accepted samples, no statistics event is sent, which also avoids
					// dividing by zero.
					if(count > 0)
					{
						TrackerWrapperInterface t = ((Selsania) getApplication()).getTracker(Selsania.TrackerName.MIXPANEL_TRACKER);
						JSONObject props = new JSONObject();
						// The buffer average is rounded to two decimals: a sum of 3.5 over 3
						// samples gives 1.1666, times 100 rounds to 117, which becomes 1.17. The
						// Long averages truncate, so 1001 over 2 gives 500.
						props.put(getString(R.string.mixpanel_prop_buffer_fillness), Math.round((buffFill / count) * 100.0) / 100.0);
						props.put(getString(R.string.mixpanel_prop_output_bitrate), (l_outBitrate / count));
						props.put(getString(R.string.mixpanel_prop_bitrate), (l_bitrate / count));
						props.put(getString(R.string.mixpanel_prop_framerate), (l_fps / count));

						props.put(getString(R.string.mixpanel_prop_buffer_fillness_max), buffFillMax);
						props.put(getString(R.string.mixpanel_prop_output_bitrate_max), l_outBitrateMax);
						props.put(getString(R.string.mixpanel_prop_bitrate_max), l_bitrateMax);
						props.put(getString(R.string.mixpanel_prop_framerate_max), l_fpsMax);

						props.put(getString(R.string.mixpanel_prop_buffer_fillness_min), buffFillMin);
						props.put(getString(R.string.mixpanel_prop_output_bitrate_min), l_outBitrateMin);
						props.put(getString(R.string.mixpanel_prop_bitrate_min), l_bitrateMin);
						props.put(getString(R.string.mixpanel_prop_framerate_min), l_fpsMin);
						t.track(getString(R.string.mixpanel_stream_statistics), props);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			mFirst = false;

			TimeZone tz = TimeZone.getTimeZone("UTC");
			// The timestamp is UTC to the minute, with a literal Z.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
			df.setTimeZone(tz);
			String date = df.format(new Date());

			int face_count=0;

			int orientation = 1;

			try {
				APIServices.ResponseCallback statusCallback = new APIServices.ResponseCallback() {
					@Override
					public void onSuccess(Object response) {
						Log.d("Stream Status", response != null ? response.toString() : "Success");
					}
					@Override
					public void onError(Throwable e, Object errorResponse) {
						if (errorResponse != null && errorResponse.toString() != null) {
							Log.d("Stream Status Err", errorResponse.toString());
						} else {
							Log.d("Stream Status Err", "");
						}
					}
				};

				// Coordinates are sent only when GPS upload is allowed, the GPS provider is on and
				// a fix exists. initLocationService is tried once to get one. Otherwise the report
				// goes without coordinates.
				boolean gps = false;
				if(gps_do_upload)
				{
					LocationManager locManager = (LocationManager)getSystemService(LOCATION_SERVICE);
					if(locManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
					{
						if(location == null)
							initLocationService();
						if(location != null)
						{
							gps = true;
							double lat = location.getLatitude();
							double lng = location.getLongitude();
							APIServices.getInstance().ChannelServices.streamStatus(stream_token, lat, lng, date, orientation, face_count, statusCallback);
						}
					}
				}
				if(!gps)
					APIServices.getInstance().ChannelServices.streamStatus(stream_token, date, orientation, face_count, statusCallback);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Removing first keeps a single pending report. The next one follows 30 * 1000 = 30000
			// ms later.
			sendHandler.removeCallbacks(sendStatus);
			sendHandler.postDelayed(sendStatus, 30 * 1000);
		}
	};

	/**
	 * Informs the user about the currently used connection type and shows a recommended bitrate.
	 */
	private class DisplayConnectionListener extends PhoneStateListener {
		public DisplayConnectionListener() {
			super();
		}

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			// Wi-Fi wins whatever the data state. With Wi-Fi off and mobile data not connected,
			// both labels keep their previous text.
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(wifi.isConnected())
			{
				networkText.setText("WIFI");
				recommendedBitrateText.setText(R.string.recommendedWIFIBitrate);
			}
			else if(state == TelephonyManager.DATA_CONNECTED)
			{
				// Each known mobile type gets its name and, where a resource exists, a recommended
				// bitrate. Unknown types show "Unknown" with no value.
				switch(networkType)
				{
					case TelephonyManager.NETWORK_TYPE_CDMA:
						networkText.setText("CDMA");
						recommendedBitrateText.setText(R.string.noAvailableValue);
						break;
					case TelephonyManager.NETWORK_TYPE_EDGE:
						networkText.setText("EDGE");
						recommendedBitrateText.setText(R.string.recommendedEDGEBitrate);
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
						networkText.setText("EVDO Rev. 0");
						recommendedBitrateText.setText(R.string.noAvailableValue);
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						networkText.setText("EVDO Rev. A");
						recommendedBitrateText.setText(R.string.noAvailableValue);
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
						networkText.setText("EVDO Rev. B");
						recommendedBitrateText.setText(R.string.noAvailableValue);
						break;
					case TelephonyManager.NETWORK_TYPE_EHRPD:
						networkText.setText("EHRPD");
						recommendedBitrateText.setText(R.string.noAvailableValue);
						break;
					case TelephonyManager.NETWORK_TYPE_GPRS:
						networkText.setText("GPRS");
						recommendedBitrateText.setText(R.string.recommendedGPRSBitrate);
						break;
					case TelephonyManager.NETWORK_TYPE_HSDPA:
						networkText.setText("HSPDA");
						recommendedBitrateText.setText(R.string.recommendedHSDPABitrate);
						break;
					case TelephonyManager.NETWORK_TYPE_HSPA:
						networkText.setText("HSPA");
						recommendedBitrateText.setText(R.string.recommendedHSPABitrate);
						break;
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						networkText.setText("HSPAP");
						recommendedBitrateText.setText(R.string.recommendedHSPAPBitrate);
						break;
					case TelephonyManager.NETWORK_TYPE_HSUPA:
						networkText.setText("HSUPA");
						recommendedBitrateText.setText(R.string.recommendedHSUPABitrate);
						break;
					case TelephonyManager.NETWORK_TYPE_IDEN:
						networkText.setText("IDEN");
						recommendedBitrateText.setText(R.string.noAvailableValue);
						break;
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						networkText.setText("1xRTT");
						recommendedBitrateText.setText(R.string.noAvailableValue);
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						networkText.setText("LTE");
						recommendedBitrateText.setText(R.string.recommendedLTEBitrate);
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
						networkText.setText("UMTS");
						recommendedBitrateText.setText(R.string.recommendedUMTSBitrate);
						break;
					default:
						networkText.setText("Unknown");
						recommendedBitrateText.setText(R.string.noAvailableValue);
						break;
				}
			}
			super.onDataConnectionStateChanged(state, networkType);
		}
	}

	/**
	 * Do not put time consuming tasks into this event.
	 */
	@Override
	public void onNanostreamEvent(NanostreamEvent event) {
		// Called from the encoder, so the work is passed to the UI thread. Type 2 carries
		// statistics and type 0 notifications; other types are dropped.
		if (event.GetType() == 2) { // Statistic event
			runOnUiThread(new ViewStatisticsRunnabe(event));
		} else if (event.GetType() == 0) { // Notification event
			runOnUiThread(new NotificationRunable(event));
		}
	}

	/**
	 * Displays each notification event to the user in a toast.
	 */
	private class NotificationRunable implements Runnable {

		private NanostreamEvent m_event;

		public NotificationRunable(NanostreamEvent event) {
			m_event = event;
		}

		@Override
		public void run() {
			// Code 2 marks the stream as out. The chronometer stops and the time streamed since
			// the start or the last reconnect is added to totalPauseTime. Code 1 is silent, and
			// any other code is shown as a toast.
			if(m_event.GetCode() == 2) {
				// Only the first code 2 of an outage records the reconnecting event and its start
				// time; repeated drops just update the label and toast.
				if(disconnect == false) {
					disconnect = true;
					TrackerWrapperInterface t = ((Selsania) getApplication()).getTracker(Selsania.TrackerName.MIXPANEL_TRACKER);
					t.track(getString(R.string.mixpanel_stream_reconnecting));
					timestamp = System.currentTimeMillis();
				}
				networkStatus.setText("Out");
				networkStatus.setTextColor(Color.RED);
				streamConnectionStatus = 0;
				// saveTime makes sure a streamed segment is added only once. For example, a base
				// at T and a drop at T + 60 s add 60000 ms and stop the chronometer.
				if(saveTime){
					elapsedTime.stop();
					totalPauseTime += SystemClock.elapsedRealtime() - elapsedTime.getBase();
					saveTime = false;
				}

				Toast.makeText(getApplicationContext(), R.string.warn_stream_interrupted, Toast.LENGTH_SHORT).show();
			} else if(m_event.GetCode() == 0 && streamConnectionStatus == 0) {
				// A code 0 while marked out counts as a reconnect. The base is reset to now and
				// saveTime is set again, so the next drop adds only the new segment.
				streamConnectionStatus = 1;
				elapsedTime.setBase(SystemClock.elapsedRealtime());
				elapsedTime.start();
				saveTime = true;

				Toast.makeText(getApplicationContext(), R.string.warn_stream_reconnected, Toast.LENGTH_SHORT).show();

				try {
					disconnect = false;
					TrackerWrapperInterface t = ((Selsania) getApplication()).getTracker(Selsania.TrackerName.MIXPANEL_TRACKER);
					JSONObject props = new JSONObject();
					// Reconnect time is the time since the outage's first drop, in milliseconds.
					props.put(getString(R.string.mixpanel_prop_reconnect_time), (System.currentTimeMillis() - timestamp));
					t.track(getString(R.string.mixpanel_stream_reconnected), props);
				} catch(JSONException e) {
					e.printStackTrace();
				}
			} else if(m_event.GetCode() != 1) {
				Toast.makeText(getApplicationContext(), m_event.GetDescription(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Display the stream statistics on the screen.
	 */
	private class ViewStatisticsRunnabe implements Runnable {

		private NanostreamEvent m_event;
		private DecimalFormat format;

		public ViewStatisticsRunnabe(NanostreamEvent event) {

			m_event = event;

			format = new DecimalFormat("#0.00");
		}

		@Override
		public void run() {


			// Param2 is divided by 100 for the fill shown as a percentage, so 250 becomes 2.50.
			// Param1 and Param3 are divided by 1000 for kbps, so 480000 becomes 480.
			double buffFill = m_event.GetParam2() / 100.0;

			Long l_outBitrate = m_event.GetParam1()/1000;
			Long l_bitrate = m_event.GetParam3()/1000;
			Long l_fps = m_event.GetParam4();

			// A sample is accumulated only when the output bitrate is 0 to 5000 kbps and the fill
			// is not negative. Other samples are logged but still displayed below.
			if((l_outBitrate >= 0 && l_outBitrate <= 5000) && buffFill >= 0)
			{
				mBufferFillness += buffFill;
				mOutBitrate += l_outBitrate;
				mBitrate += l_bitrate;
				mFramerate += l_fps;
				mStatisticsCount++;

				// The first accepted sample after a reset seeds both the minimum and the maximum,
				// so the zeros left by the reset are not taken as values.
				if(mInitMinMax)
				{
					mInitMinMax = false;
					mBufferFillnessMin = buffFill;
					mOutBitrateMin = l_outBitrate;
					mBitrateMin = l_bitrate;
					mFramerateMin = l_fps;
					mBufferFillnessMax = buffFill;
					mOutBitrateMax = l_outBitrate;
					mBitrateMax = l_bitrate;
					mFramerateMax = l_fps;
				}

				mBufferFillnessMin = Math.min(buffFill, mBufferFillnessMin);
				mOutBitrateMin = Math.min(l_outBitrate, mOutBitrateMin);
				mBitrateMin = Math.min(l_bitrate, mBitrateMin);
				mFramerateMin = Math.min(l_fps, mFramerateMin);

				mBufferFillnessMax = Math.max(buffFill, mBufferFillnessMax);
				mOutBitrateMax = Math.max(l_outBitrate, mOutBitrateMax);
				mBitrateMax = Math.max(l_bitrate, mBitrateMax);
				mFramerateMax = Math.max(l_fps, mFramerateMax);
			}
			else
			{
				Log.d("ViewStatistics", "output Bitrat " + l_bitrate + "kBit/s");
				Log.d("ViewStatistics", "Buffer Fillnes " + buffFill * 100 + "%");
			}

			// if stream statistic is drawn first time and we already received statistical data
			// drawn it with 0.5 transparency
			if (qualityContainer.getAlpha() == 0 && m_event.GetParam1() != 0
					&& m_event.GetParam2() != 0 && m_event.GetParam3() != 0
					&& m_event.GetParam4() != 0) {
				qualityContainer.setAlpha((float) 0.5);
			}

			// The color follows the raw Param2. 1000 or more is red, 750 to 999 is yellow, and
			// below 750 is green; exactly 750 matches the yellow branch first.
			int qualityColor = Color.YELLOW;
			if (m_event.GetParam2() >= 1000) {
				qualityColor = Color.rgb(255, 0, 0);
			} else if (m_event.GetParam2() < 1000 && m_event.GetParam2() >= 750) {
				qualityColor = Color.YELLOW;
			} else if (m_event.GetParam2() <= 750) {
				qualityColor = Color.GREEN;
			}

			outputBitrate.setText(Long.toString(l_outBitrate) + "kbps");
			outputBitrate.setTextColor(qualityColor);
			bufferFillness.setText(format.format(buffFill) + "%");
			bufferFillness.setTextColor(qualityColor);
			bitrate.setText(Long.toString(l_bitrate) + "kbps");
			framerate.setText((m_event.GetParam4()) + "fps");

			// While connected, a fill from 0 to 5 shows "Good", above 5 up to 10 "Medium", and
			// anything else "Low", including negatives. While out, the label shows "Out".
			if(streamConnectionStatus == 1){
				if(buffFill >= 0 && buffFill <= 5) {
					networkStatus.setText("Good");
					networkStatus.setTextColor(Color.GREEN);
				}
				else if(buffFill > 5 && buffFill <= 10) {
					networkStatus.setText("Medium");
					networkStatus.setTextColor(Color.YELLOW);

				}
				else {
					networkStatus.setText("Low");
					networkStatus.setTextColor(Color.RED);
				}
			}
			else {
				networkStatus.setText("Out");
				networkStatus.setTextColor(Color.RED);
			}
		}
	}

	///////////////////////////////////////////////////////////
	//
	//	HELPERS / CUSTOM DIALOGS
	//
	///////////////////////////////////////////////////////////

	/**
	 * Write preferences for the key
	 * @param key key to look up the specific key-value
	 * @param value value, that has to be set for the specific key
	 */
	private void editStringPreference(String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// commit writes the value before returning, ahead of the loadPreferences call that reads
		// it back.
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * Inserts the current values of the user's preference for stream setup. (e.g. Bitrate, frame rate, ..)
	 */
	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

// Load bitrate from the preferences
		BIT_RATE = Integer.parseInt(prefs.getString(PreferenceEnum.PREF_BITRATE_KEY.getValue(), String.valueOf(BIT_RATE)));

// Load frame rate from the preferences
		FRAME_RATE = Integer.parseInt(prefs.getString(PreferenceEnum.PREF_FPS_KEY.getValue(), String.valueOf(FRAME_RATE)));

// Load audio bitrate from the preferences
		AUDIO_BITRATE = Integer.parseInt(prefs.getString(PreferenceEnum.PREF_AUDIO_BITRATE_KEY.getValue(), String.valueOf(AUDIO_BITRATE)));

// Load audio sample rate from the preferences
		AUDIO_SAMPLE_RATE = Integer.parseInt(prefs.getString(PreferenceEnum.PREF_AUDIO_SAMPLERATE_KEY.getValue(), String.valueOf(AUDIO_SAMPLE_RATE)));

// Load target resolution from the preferences. Default: the current width and height
		String[] sizeParts = prefs.getString(PreferenceEnum.PREF_RESOLUTION_KEY.getValue(), width + "x" + height).split("x");
		// The resolution is stored as "WIDTHxHEIGHT", so "1280x720" gives 1280 and 720. The
		// default is built from the current fields.
		width = Integer.parseInt(sizeParts[0]);
		height = Integer.parseInt(sizeParts[1]);

// Load url from the preferences
		serverUrl = prefs.getString(PreferenceEnum.PREF_URI_KEY.getValue(), serverUrl);

// Load target stream name from the preferences
		streamName = prefs.getString(PreferenceEnum.PREF_CODE_KEY.getValue(), streamName);

		authUser = prefs.getString(PreferenceEnum.PREF_AUTH_USER_KEY.getValue(), authUser);

		authPass = prefs.getString(PreferenceEnum.PREF_AUTH_PASS_KEY.getValue(), authPass);

// Load if gps should be sent with statistics
		gps_do_upload = prefs.getBoolean(PreferenceEnum.PREF_GPS_UPLOAD.getValue(), gps_do_upload);

		debug_mode = prefs.getBoolean(PreferenceEnum.PREF_DEBUG_MODE.getValue(), debug_mode);

		recordMp4 = prefs.getBoolean(PreferenceEnum.PREF_MP4_BACKUP.getValue(), recordMp4);

		// With no stored value, adaptive control is on, in QUALITY_DEGRADE_AND_FRAME_DROP mode.
		ABC_ENABLED = prefs.getBoolean(PreferenceEnum.PREF_ABC_MODE.getValue(), true);
		if (ABC_ENABLED) {
			abcMode = AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP;
		} else {
			abcMode = AdaptiveBitrateControlMode.DISABLED;
		}
	}

	/**
	 * Applies changed preferences to the stream parameters.
	 */
	private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Copies each changed setting into the field loadPreferences fills, so it takes effect at
		 * the next encoder build. debug_mode is the exception, applied to the debug fragment at
		 * once. A new abcMode reaches abcSettings only when onCreate or onRestart rebuilds it.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Log.i(getClass().getName(), "Preference changed");

			if (PreferenceEnum.PREF_RESOLUTION_KEY.equalsValue(key)) {
				// A value with more than two parts, such as "640x480x1", throws. One with fewer
				// parts fails on the sizes[1] index, and a non-numeric part fails in parseInt.
				String[] sizes = sharedPreferences.getString(key, "320x240").split("x");
				if (sizes.length > 2) {
					throw new RuntimeException(new IllegalArgumentException("Wrong resolution value."));
				}
				width = Integer.parseInt(sizes[0]);
				height = Integer.parseInt(sizes[1]);
			}

			if (PreferenceEnum.PREF_BITRATE_KEY.equalsValue(key)) {
				String value = sharedPreferences.getString(key, "500000");
				BIT_RATE = Integer.parseInt(value);
			}

			if (PreferenceEnum.PREF_FPS_KEY.equalsValue(key)) {
				FRAME_RATE = Integer.parseInt(sharedPreferences.getString(key, "15"));
			}

			if (PreferenceEnum.PREF_URI_KEY.equalsValue(key)) {
				serverUrl = sharedPreferences.getString(PreferenceEnum.PREF_URI_KEY.getValue(), serverUrl);
			}

			if (PreferenceEnum.PREF_CODE_KEY.equalsValue(key)) {
				streamName = sharedPreferences.getString(PreferenceEnum.PREF_CODE_KEY.getValue(), streamName);
			}

			if (PreferenceEnum.PREF_AUTH_USER_KEY.equalsValue(key)) {
				authUser = sharedPreferences.getString(PreferenceEnum.PREF_AUTH_USER_KEY.getValue(), authUser);
			}

			if (PreferenceEnum.PREF_AUTH_PASS_KEY.equalsValue(key)) {
				authPass = sharedPreferences.getString(PreferenceEnum.PREF_AUTH_PASS_KEY.getValue(), authPass);
			}

			if (PreferenceEnum.PREF_GPS_UPLOAD.equalsValue(key)) {
				gps_do_upload = sharedPreferences.getBoolean(key, gps_do_upload);
			}

			if (PreferenceEnum.PREF_DEBUG_MODE.equalsValue(key)) {
				debug_mode = sharedPreferences.getBoolean(key, debug_mode);
				toggleDisplayDebugData();
			}

			if (PreferenceEnum.PREF_ABC_MODE.equalsValue(key)) {
				ABC_ENABLED = sharedPreferences.getBoolean(PreferenceEnum.PREF_ABC_MODE.getValue(), true);
				if (ABC_ENABLED) {
					abcMode = AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP;
				} else {
					abcMode = AdaptiveBitrateControlMode.DISABLED;
				}
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// Called for both network and GPS updates; the latest fix from either replaces the stored
		// one.
		this.location = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	/**
	 * Asks for updates at most every 30000 ms, with no minimum distance. It returns false only
	 * when neither provider is enabled. The network provider is asked first, and GPS only when the
	 * network has no last known fix.
	 */
	private boolean initLocationService() {
		float MIN_DISTANCE = 0;
		long MIN_TIME = 30000;
		locMgr = (LocationManager)getSystemService(LOCATION_SERVICE);

		boolean GPSEnabled = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if(!GPSEnabled && !networkEnabled) {
			return false;
		}

		if (networkEnabled) {
			locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);  
			Log.d("Network", "Network Enabled");
			if (locMgr != null) {   
				location = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);  
			}
		}   
		if (GPSEnabled) {
			if (location == null) {
				locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);    
				Log.d("GPS", "GPS Enabled");
				if (locMgr != null) 
				{   
					location = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);  
				}  
			}  
		} 
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the scale detector and is reported as handled.
		scaleGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Called if zoom on pinch get active. This function calculate the new zoom level to match to the hand movement.
	 * @param scaleFactor factor of scaling
	 */
	public void pinch2Zoom(float scaleFactor) {
		if (streamLib.hasZoom() == false) { return;	}
		// Ratios are in hundredths, so 120 means 1.2x. With ratios 100, 120, 150 and 200 at index
		// 1 and a scale of 1.3, the new ratio is 1.56; the zoom-in loop stops at index 3, the
		// first at 1.56 or above, and calls zoomIn(3).
		List<Integer> zoomRatios = streamLib.getZoomRatios();
		if (zoomRatios == null) {	return;	}
		int zoomFactor = streamLib.getZoom();
		float zoomRatio =  ((float) zoomRatios.get(zoomFactor).intValue()) / 100.0f;
		float _newRatio = zoomRatio * scaleFactor;
		if (_newRatio >= ((float) zoomRatios.get(streamLib.getMaxZoomFactor()).intValue()) / 100.0f) {
			// the maximum zoom is reached, the zoom stays as it is
			zoomFactor = streamLib.getMaxZoomFactor();
		} else if (_newRatio > 1.f) {
			if (scaleFactor > 1.f){// zoom in
				for(int i = zoomFactor; i < zoomRatios.size(); ++i){
					if ( (((float) zoomRatios.get(i).intValue()) / 100.0f) >= _newRatio) {
						zoomIn(i);
						return;
					}
				}
			} else { // zoom out
				// Zooming out scans down to index 1. With the same ratios at index 2 and a scale
				// of 0.9, the new ratio is 1.35, and the loop stops at index 1 (1.2), calling
				// zoomOut(1). A new ratio of 1.0 or below changes nothing.
				for(int i = zoomFactor; i > 0; --i){
					if ( (((float) zoomRatios.get(i).intValue()) / 100.0f) <= _newRatio) {
						zoomOut(i);
						return;
					}
				}
			}
		}
	}

	/**
	 * Shows the zoom controls only if the camera supports zoom.
	 */
	public void updateZoomConrtol() {
		// Without streamLib there is no zoom. It is called again after each camera switch.
		if (streamLib == null || streamLib.hasZoom() == false) {
			zoomSeekBar.setVisibility(View.GONE);
			zoomPlusBtn.setVisibility(View.GONE);
			zoomMinusBtn.setVisibility(View.GONE);
		} else {
			// The range follows the camera now in use
			zoomSeekBar.setMax(streamLib.getMaxZoomFactor());
			zoomSeekBar.setVisibility(View.VISIBLE);
			zoomPlusBtn.setVisibility(View.VISIBLE);
			zoomMinusBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Increases the zoom level.
	 * @param _view button clicked
	 */
	public void zoomIn(View _view) {
		if (zoomSeekBar.getProgress() < zoomSeekBar.getMax()) {
			// A button press moves a tenth of the range, rounded. With a maximum of 30 the step is
			// 3, so progress 28 becomes 31, clipped to 30. The seek bar listener then applies the
			// zoom.
			int _seekBarStep = Math.round(zoomSeekBar.getMax() / 10.f);
			_seekBarStep += zoomSeekBar.getProgress();
			if (_seekBarStep > zoomSeekBar.getMax()) {
				_seekBarStep = zoomSeekBar.getMax();
			}
			zoomSeekBar.setProgress(_seekBarStep);
		}
	}

	/**
	 * Increases the zoom level.
	 * @param _zoomFactor zoom step to set
	 */
	public void zoomIn(int _zoomFactor){
		if (zoomSeekBar.getProgress() < zoomSeekBar.getMax()) {
			int _seekBarStep = zoomSeekBar.getMax();
			int _zoomMax = streamLib.getMaxZoomFactor();
			// The seek bar's maximum equals the maximum zoom factor, so max / zoomMax is 1 and the
			// progress becomes the requested factor. For example, zoomIn(3) sets progress 3 and
			// the listener calls setZoom(3).
			_seekBarStep = (_seekBarStep / _zoomMax) * _zoomFactor;
			if (_seekBarStep > zoomSeekBar.getMax()) {
				_seekBarStep = zoomSeekBar.getMax();
			}
			zoomSeekBar.setProgress(_seekBarStep);
		}
	}

	/**
	 * Decrease the zoom level.
	 * @param _view button clicked
	 */
	public void zoomOut(View _view) {
		if (zoomSeekBar.getProgress() > 0) {
			// Moves down by a rounded tenth of the range: with a maximum of 30, progress 2 minus 3
			// gives -1, which is clipped to 0.
			int _seekBarStep = Math.round(zoomSeekBar.getMax() / 10.f);
			_seekBarStep = zoomSeekBar.getProgress() - _seekBarStep;
			if (_seekBarStep < 0) {
				_seekBarStep = 0;
			}
			zoomSeekBar.setProgress(_seekBarStep);
		}
	}

	/**
	 * Decrease the zoom level.
	 * @param _zoomFactor zoom step to set
	 */
	public void zoomOut(int _zoomFactor) {
		if (zoomSeekBar.getProgress() > 0) {
			int _seekBarStep = zoomSeekBar.getMax();
			int _zoomMax = streamLib.getMaxZoomFactor();
			// Uses the same one-to-one mapping as zoomIn(int). toggleCamera calls this with 0 to
			// reset the zoom after a camera switch.
			_seekBarStep = (_seekBarStep / _zoomMax) * _zoomFactor;
			if (_seekBarStep < 0) {
				_seekBarStep = 0;
			}
			zoomSeekBar.setProgress(_seekBarStep);
		}
	}
}
