/*
 * Start screen that lets a user sign in, sign up or stream as a guest, and offers a hidden tap
 * gesture for changing the API endpoint. A connectivity broadcast receiver keeps isConnected
 * current, and every button first checks it and shows a network alert when offline. Each online
 * action requests a server session through the shared APIServices instance and continues from that
 * request's callbacks. The waitForApi flag is set before a request and cleared in the callbacks or
 * in onActivityResult, so repeated taps cannot start a second request while one is pending. Guest
 * streaming and joining by slug chain several nested API calls before opening MainActivity with
 * the stream details as intent extras.
 */
package com.selsania.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selsania.R;
import com.selsania.Selsania;
import com.selsania.ui.ProgressFragment;
import com.selsania.util.APIServices;
import com.selsania.util.HelloHandlingResponseCallback;
import com.selsania.util.NetworkStateReceiver;
import com.selsania.util.PreferenceEnum;
import com.selsania.util.PushReceiver;
import com.selsania.util.SocialUtils;
import com.selsania.util.TrackerWrapperInterface;
import com.selsania.util.User;
import com.urbanairship.UAirship;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the listener of its own NetworkStateReceiver, so the connectivity callbacks at the
 * bottom of the class run on this activity.
 */
public class StartScreenActivity extends FragmentActivity implements NetworkStateReceiver.NetworkStateReceiverListener {
    /**
     * Slug of the channel being joined; set by startBySlug and later sent as a tracking property
     * once the guest stream is ready.
     */
    private String inviteCode = null;
    private String apiURL;
    /**
     * Starts true, so the buttons work before the first connectivity broadcast arrives; only
     * networkAvailable and networkUnavailable change it afterwards.
     */
    private boolean isConnected = true;
    private RelativeLayout terms_layout;
    private ProgressFragment progress;
    private FrameLayout mainLayout;
    private NetworkStateReceiver networkStateReceiver;
    private ImageView backgroundImage;
    private LinearLayout networkStatus;
    private String invitationCode;
    /**
     * Guards against duplicate session requests: each button sets it before calling the API and
     * does nothing while it is still true.
     */
    private boolean waitForApi = false;

    @Override
    public void onBackPressed() {
        // The listener is detached first so connectivity changes during shutdown no longer reach
        // this activity; the receiver itself stays registered until onDestroy.
        networkStateReceiver.removeListener(this);
        // Sends the whole task to the background instead of only finishing this screen.
        moveTaskToBack(true);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call at the end of onCreate; without it the receiver
        // would outlive the activity.
        unregisterReceiver(networkStateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(Selsania.getAppContext());
        // The stored endpoint wins over the default from resources; setAPIEndpoint writes the same
        // preference key.
        this.apiURL = defaultPref.getString(PreferenceEnum.PREF_API_URL.getValue(), getResources().getString(R.string.pref_api_url_std));

        setContentView(R.layout.activity_start_screen);
        progress = (ProgressFragment) getSupportFragmentManager().findFragmentById(R.id.startscreen_progress_fragment);
        mainLayout = (FrameLayout) findViewById(R.id.startscreen_MainLayout);
        backgroundImage = (ImageView) findViewById(R.id.startscreenBackgroundImageView);
        // Keeps the soft keyboard closed when the screen opens, since this screen has no text
        // field of its own.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Hidden gesture: taps moving up-left, then right, then down-left open the API endpoint dialog
        backgroundImage.setOnTouchListener(new View.OnTouchListener() {
            // Gesture state: -1 coordinates mean no anchor tap yet, and step counts the taps
            // accepted so far (0 to 3).
            float lastX = -1;
            float lastY = -1;
            int step = 0;
            /**
             * Called when a touch event is dispatched to a view. This allows listeners to
             * get a chance to respond before the target view.
             *
             * @param v     The view the touch event has been dispatched to.
             * @param event The MotionEvent object containing full information about
             *              the event.
             * @return True if the listener has consumed the event, false otherwise.
             */
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is examined, so each tap is judged by where the finger lands;
                // moves and lifts are ignored.
                int action = event.getAction();
                event.getPointerCount();
                boolean doToast = false;
                // Masking strips the pointer index bits, so a second finger landing is not
                // mistaken for a first tap.
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        // The first tap only records an anchor point; every later tap is compared
                        // with the previous accepted tap and replaces it as the new anchor.
                        if (lastX == -1 && lastY == -1 && step == 0) {
                            lastX = event.getX();
                            lastY = event.getY();
                            Log.d("COORDS", "Step" + step + " Last" + lastX + "/" + lastY + " Current" + event.getX() + "/" + event.getY());
                            step = 1;
                        } else {
                            if (step == 1) {
                                if (doToast) {
                                    Toast.makeText(StartScreenActivity.this, "In two steps you can change the api endpoint.", Toast.LENGTH_SHORT ).show();
                                }
                                // Step 1 needs a tap both left of and above the anchor. Example:
                                // anchor (500, 800), tap (300, 600) gives diffX 200 and diffY 200,
                                // both positive, so the state moves to step 2.
                                float diffX = lastX-event.getX();
                                float diffY = lastY-event.getY();
                                Log.d("COORDS", "Step" + step + " Last" + lastX + "/" + lastY + " Current" + event.getX() + "/" + event.getY() + " Diff" + diffX + "/" + diffY);
                                if (diffX > 0 &&
                                        diffY > 0) {
                                    lastX = event.getX();
                                    lastY = event.getY();
                                    step = 2;
                                } else {
                                    // Any tap in the wrong direction discards all progress; the
                                    // next tap becomes a fresh anchor.
                                    reset();
                                }
                            } else {
                                if (step == 2) {
                                    // Step 2 needs a tap to the right and within 100 px
                                    // vertically. Example: from (300, 600) a tap at (700, 650)
                                    // gives diffX 400 and diffY 50, so the state moves to step 3.
                                    float diffX = event.getX() - lastX;
                                    float diffY = event.getY() - lastY;
                                    Log.d("COORDS", "Step" + step + " Last" + lastX + "/" + lastY + " Current" + event.getX() + "/" + event.getY() + " Diff" + diffX + "/" + diffY);
                                    if (diffX > 0 &&
                                            (diffY >= -100 && diffY <= 100)) {
                                        lastX = event.getX();
                                        lastY = event.getY();
                                        step = 3;
                                    } else {
                                        reset();
                                    }
                                } else {
                                    if (step == 3) {
                                        // Step 3 needs a tap to the left and below. Example: from
                                        // (700, 650) a tap at (400, 900) gives diffX 300 and diffY
                                        // 250, so the endpoint dialog opens.
                                        float diffX = lastX - event.getX();
                                        float diffY = event.getY() - lastY;
                                        Log.d("COORDS", "Step" + step + " Last" + lastX + "/" + lastY + " Current" + event.getX() + "/" + event.getY() + " Diff" + diffX + "/" + diffY);
                                        if (diffY > 0 &&
                                              diffX > 0) {
                                            setAPIEndpoint();
                                            // Resetting after success means the whole four-tap
                                            // sequence must be repeated to open the dialog again.
                                            reset();
                                        } else {
                                            reset();
                                        }
                                    } else {
                                        // Any other combination of state falls back to a clean
                                        // start.
                                        reset();
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Returning false leaves the event unconsumed. The view then receives no further
                // events for that touch, which is enough here because only the down event of each
                // tap matters.
                return false;
            }

            // Restores the no-anchor state that the first branch of onTouch checks for.
            private void reset() {
                lastX = -1;
                lastY = -1;
                step = 0;
            }
        });

        terms_layout = (RelativeLayout) findViewById(R.id.startscreen_terms_layout);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // Adds 100 px to the bottom padding of the terms layout on KitKat and newer; older
            // versions keep the layout's own padding.
            terms_layout.setPadding(terms_layout.getPaddingLeft(), terms_layout.getPaddingTop(), terms_layout.getPaddingRight(), terms_layout.getPaddingBottom()+100);
        }

        // The receiver is created and registered here and unregistered in onDestroy; it reports
        // through networkAvailable and networkUnavailable.
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

    }

    /**
     * Click handler that takes the clicked view. When offline it only shows an alert. Otherwise it
     * requests a session and opens the login choice screen on success.
     */
    public void openSignIn(View view) {
        if (!isConnected) {
            AlertDialog.Builder error = new AlertDialog.Builder(this);
            error.setTitle("There seems to be a network issue");
            error.setMessage("Please check you internet connection and try again.");
            error.setIcon(android.R.drawable.ic_dialog_alert);
            error.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            error.show();
        } else {
            // A second tap while a session request is pending falls through and does nothing.
            if (!waitForApi) {
                waitForApi = true;
                APIServices.getInstance().requestSession(new APIServices.ResponseCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        waitForApi = false;
                        Intent intent = new Intent(StartScreenActivity.this, SelectNextSigningActivity.SelectLoginActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(Throwable e, Object errorResponse) {
                        waitForApi = false;
                        // On a failed session request a new instance of this start screen is
                        // launched, and the flag is cleared so the buttons respond again.
                        Intent intent = new Intent(StartScreenActivity.this, StartScreenActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }

    }

    /**
     * Same flow as openSignIn, but a successful session also records a sign-up tracking event and
     * opens the register screen for a result.
     */
    public void openSignUp(View view) {
        if (!isConnected) {
            AlertDialog.Builder error = new AlertDialog.Builder(this);
            error.setTitle("There seems to be a network issue");
            error.setMessage("Please check you internet connection and try again.");
            error.setIcon(android.R.drawable.ic_dialog_alert);
            error.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            error.show();
        } else {
            if (!waitForApi) {
                waitForApi = true;
                APIServices.getInstance().requestSession(new APIServices.ResponseCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        waitForApi = false;
                        TrackerWrapperInterface t = ((Selsania) getApplication()).getTracker(Selsania.TrackerName.MIXPANEL_TRACKER);
                        t.track(getString(R.string.mixpanel_tab_sign_up_btn));

                        Intent registerIntent = new Intent(StartScreenActivity.this, SelectNextSigningActivity.SelectRegisterActivty.class);
                        // Started for a result so that onActivityResult can show the email
                        // verification notice when registration returns RESULT_OK.
                        startActivityForResult(registerIntent, SIGN_UP_DONE_REQUEST_CODE);
                    }

                    @Override
                    public void onError(Throwable e, Object errorResponse) {
                        waitForApi = false;
                        Intent intent = new Intent(StartScreenActivity.this, StartScreenActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.start_screen, menu);
        return true;
    }

    public void loginWithInvitationCodeRequest(View view) {
    }

    /**
     * Opens the terms page in whatever app handles ACTION_VIEW for the URI, normally a browser.
     */
    public void openTermsofService(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sample-host.example/tos"));
        startActivity(browserIntent);
    }

    /**
     * Same as openTermsofService, for the privacy page.
     */
    public void openPrivacyPolicy(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sample-host.example/privacy"));
        startActivity(browserIntent);
    }

    /**
     * Starts a guest stream through four steps: a session request, then startChannel, then
     * GetChatRoom for the new stream token, then MainActivity with the stream details. A progress
     * overlay covers the main layout while the calls run.
     */
    public void startGuestStream(View view) {
        if (!isConnected) {
            AlertDialog.Builder error = new AlertDialog.Builder(this);
            error.setTitle("There seems to be a network issue");
            error.setMessage("Please check you internet connection and try again.");
            error.setIcon(android.R.drawable.ic_dialog_alert);
            error.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            error.show();
        } else {
            if (!waitForApi) {
                waitForApi = true;
                // Shown before the request; the error callbacks and onActivityResult hide it
                // again.
                progress.showProgress(true, mainLayout);
                APIServices.getInstance().requestSession(new APIServices.ResponseCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        try {
                            // An empty token array is passed; the response must hold a "streams"
                            // object, which is parsed below.
                            APIServices.getInstance().ChannelServices.startChannel(new String[]{}, new APIServices.ResponseCallback() {
                                @Override
                                public void onSuccess(Object response) {
                                    final JSONObject object = (JSONObject) response;
                                    try {
                                        final JSONObject streams = object.getJSONObject("streams");
                                        // The stream's creator replaces the global logged-in user,
                                        // so the guest session has a user object for later
                                        // screens.
                                        Selsania.loggedInUser = new User(streams.getJSONObject("creator"));
                                        // Any of these four fields missing throws JSONException,
                                        // which is routed to this callback's onError below.
                                        final String stream_token = streams.getString("token");
                                        final String rtmp_url = streams.getString("rtmp_endpoint");
                                        final String rtmp_stream_id = streams.getString("rtmp_stream_id");
                                        final String watchUrl = streams.getString("url");
                                        try {
                                            APIServices.getInstance().ChannelServices.GetChatRoom("stream", stream_token, new APIServices.ResponseCallback() {
                                                @Override
                                                public void onSuccess(final Object response) {
                                                    Log.d("SELSANIA_CHATROOM", response.toString());
                                                    final JSONObject chatResponse = (JSONObject) response;
                                                    JSONObject chat_msg = null;
                                                    try {
                                                        chat_msg = chatResponse.getJSONObject("chat_messages");
                                                    } catch (JSONException E) {
                                                        E.printStackTrace();
                                                    }
                                                    // The chat room defaults to an empty string when the
                                                    // response has no "chat_messages" object or no
                                                    // "room" field, so the stream still starts without
                                                    // chat.
                                                    String _chat_room = "";
                                                    try {
                                                        if (chat_msg != null)
                                                            _chat_room = chat_msg.getString("room");
                                                    } catch (JSONException E) {
                                                        E.printStackTrace();
                                                    }
                                                    final String chat_room = _chat_room;
                                                    // Starting the activity and hiding the overlay are
                                                    // posted to the UI thread, since view changes must
                                                    // run there.
                                                    StartScreenActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Intent intent = new Intent(StartScreenActivity.this, MainActivity.class);
                                                            intent.putExtra("stream_name", rtmp_stream_id);
                                                            intent.putExtra("url", rtmp_url);
                                                            intent.putExtra("channel", "guest");
                                                            intent.putExtra("screen_name", "no-screenname");
                                                            intent.putExtra("channel_name", "My Channel");
                                                            intent.putExtra("shareable_url", watchUrl);
                                                            intent.putExtra("isSolo", true);
                                                            intent.putExtra("stream_token", stream_token);
                                                            intent.putExtra("chat_room", chat_room);
                                                            intent.putExtra("is_guest", true);
                                                            // Started for a result with code 1002. No branch in
                                                            // onActivityResult matches it, but the common reset
                                                            // there still clears waitForApi and hides the
                                                            // overlay when MainActivity returns.
                                                            startActivityForResult(intent, 1002);
                                                            progress.showProgress(false, mainLayout);
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onError(Throwable error, Object errorResponse) {
                                                    waitForApi = false;
                                                    progress.showProgress(false, mainLayout);
                                                    Log.d("SELSANIA_CHATROOM", errorResponse != null ? errorResponse.toString() : "No response message");
                                                }
                                            });
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                            waitForApi = false;
                                        }
                                    } catch (JSONException e) {
                                        // Calls the startChannel callback's own onError, which
                                        // clears the flag, hides the overlay and logs the failure.
                                        onError(e, response);
                                        waitForApi = false;
                                    }
                                }

                                @Override
                                public void onError(Throwable error, Object errorResponse) {
                                    waitForApi = false;
                                    progress.showProgress(false, mainLayout);
                                    Log.e("SELSANIA_START_GUEST", "START FAILED" + String.valueOf(errorResponse), error);
                                }
                            });
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException ex) {
                            Log.e("SELSANIA_START_GUEST", "START FAILED", ex);
                        }
                    }

                    @Override
                    public void onError(Throwable e, Object errorResponse) {
                        waitForApi = false;
                        progress.showProgress(false, mainLayout);
                    }
                });
            }
        }
    }

    public void loginWithInvitationCode(View view) {
    }

    /**
     * Every returning activity clears the pending-request flag and hides the overlay before the
     * request code is checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        waitForApi = false;
        progress.showProgress(false, mainLayout);
        super.onActivityResult(requestCode, resultCode, data);
        // A terms acceptance that returns RESULT_OK continues with loginWithInvitationCode, which
        // is passed the root content view as its click view.
        if (requestCode == ACCEPT_TOS_FOR_JOIN_CHANNEL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                this.loginWithInvitationCode(findViewById(android.R.id.content));
            }
        } else {
            if (requestCode == SIGN_UP_DONE_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    showEmailVerificationNotice(this);
                }
            }
        }

    }
    /**
     * Static and taking a Context, so other screens can show the same notice. The dialog cannot be
     * dismissed with back or an outside tap, only with its button.
     */
    public static void showEmailVerificationNotice(Context ctx) {
        AlertDialog.Builder verficationDialogBuilder = new AlertDialog.Builder(ctx);
        verficationDialogBuilder.setMessage(Selsania.getAppContext().getString(R.string.dialog_text_email_verificaton));
        verficationDialogBuilder.setTitle(Selsania.getAppContext().getString(R.string.dialog_header_email_verificaton));
        verficationDialogBuilder.setCancelable(false);
        verficationDialogBuilder.setPositiveButton(Selsania.getAppContext().getString(R.string.button_accept_email_verificaton),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }
        );
        AlertDialog verificationDialog = verficationDialogBuilder.create();
        verificationDialog.show();
    }

    /**
     * Joins an existing channel as a guest. The session request is followed by
     * subscribeParticipant with the slug, then loadProfile, then startChannel with the channel's
     * token, then GetChatRoom, and finally MainActivity opens. Every failure along the way, thrown
     * or reported, goes to the private onError, which hides the progress overlay.
     */
    private void startBySlug(final String slug) {
        inviteCode = slug;
        showProgress(true);
        // HelloHandlingResponseCallback takes this activity, and its error method receives a
        // JSONObject instead of a plain Object.
        APIServices.getInstance().requestSession(new HelloHandlingResponseCallback(this) {

            @Override
            public void onSuccess(Object response) {
                Log.d("SELSANIA_HELLO_SLUG", response.toString());
                try {
                    APIServices.getInstance().ChannelServices.subscribeParticipant(new String[]{
                            slug
                    }, null, new APIServices.ResponseCallback() {

                        @Override
                        public void onSuccess(Object response) {
                            Log.d("SELSANIA_HELLO_SLUG", response.toString());
                            JSONObject object = (JSONObject) response;
                            try {
                                // Only the first entry of "channels" is used; an empty array
                                // throws JSONException and ends in onError.
                                JSONObject channel = object.getJSONArray("channels").getJSONObject(0);
                                Log.d("SELSANIA_SUBSCRIBE", channel.toString());
                                final String id = channel.getString("id");
                                final String token = channel.getString("token");
                                final String name = channel.getString("name");
                                // These values are final so the nested callbacks below can read
                                // them after this method has returned.
                                final String short_url = channel.getString("short_url");
                                //Fetching profile
                                APIServices.getInstance().UserServices.loadProfile(null, new APIServices.ResponseCallback() {

                                    @Override
                                    public void onSuccess(Object response) {
                                        Log.d("SELSANIA_HELLO_SLUG", response.toString());
                                        JSONObject object = (JSONObject) response;
                                        // The profile updates the existing user object in place,
                                        // or creates one when no user is logged in yet.
                                        if (Selsania.loggedInUser != null) {
                                            Selsania.loggedInUser.parse((JSONObject) response);
                                        } else {
                                            Selsania.loggedInUser = new User((JSONObject) response);
                                        }
                                        try {
                                            // Starts the stream on the subscribed channel by
                                            // passing its token as the only array element.
                                            APIServices.getInstance().ChannelServices.startChannel(new String[]{
                                                    token
                                            }, new APIServices.ResponseCallback() {

                                                @Override
                                                public void onSuccess(Object response) {
                                                    final JSONObject object = (JSONObject) response;
                                                    try {
                                                        final JSONObject streams = object.getJSONObject("streams");
                                                        Log.d("SELSANIA_START", streams.toString());
                                                        final String stream_token = streams.getString("token");
                                                        final String rtmp_url = streams.getString("rtmp_endpoint");
                                                        final String rtmp_stream_id = streams.getString("rtmp_stream_id");
                                                        try {
                                                            APIServices.getInstance().ChannelServices.GetChatRoom("stream", stream_token, new APIServices.ResponseCallback() {

                                                                @Override
                                                                public void onSuccess(final Object response) {
                                                                    JSONObject chat_msg = null;
                                                                    try {
                                                                        chat_msg = ((JSONObject) response).getJSONObject("chat_messages");
                                                                    } catch (JSONException E) {
                                                                        E.printStackTrace();
                                                                    }
                                                                    String _chat_room = "";
                                                                    try {
                                                                        _chat_room = chat_msg.getString("room");
                                                                    } catch (JSONException E) {
                                                                        E.printStackTrace();
                                                                    }

                                                                    try {
                                                                        // Tracks the guest join with the slug as a property;
                                                                        // a JSONException while building the properties is
                                                                        // only printed, and the stream still opens.
                                                                        TrackerWrapperInterface t = ((Selsania) getApplication()).getTracker(Selsania.TrackerName.MIXPANEL_TRACKER);
                                                                        JSONObject props = new JSONObject();
                                                                        props.put(getString(R.string.mixpanel_prop_code), inviteCode);
                                                                        t.track(getString(R.string.mixpanel_join_channel_as_guest), props);
                                                                    } catch (JSONException E) {
                                                                        E.printStackTrace();
                                                                    }

                                                                    final String chat_room = _chat_room;
                                                                    Intent intent = new Intent(StartScreenActivity.this, MainActivity.class);
                                                                    intent.putExtra("stream_name", rtmp_stream_id);
                                                                    intent.putExtra("url", rtmp_url);
                                                                    // Unlike the guest stream, the slug is passed as the
                                                                    // channel and the channel's own name and short URL
                                                                    // replace the fixed values.
                                                                    intent.putExtra("channel", slug);
                                                                    intent.putExtra("chat_room", chat_room);
                                                                    intent.putExtra("channel_name", name);
                                                                    intent.putExtra("shareable_url", short_url);
                                                                    intent.putExtra("stream_token", stream_token);
                                                                    intent.putExtra("is_guest", true);
                                                                    startActivity(intent);
                                                                    progress.showProgress(false, mainLayout);
                                                                }

                                                                @Override
                                                                public void onError(Throwable error, Object errorResponse) {
                                                                    StartScreenActivity.this.onError(error, errorResponse);
                                                                }
                                                            });
                                                        } catch (UnsupportedEncodingException e) {
                                                            StartScreenActivity.this.onError(e, response);
                                                        }
                                                    } catch (JSONException e) {
                                                        StartScreenActivity.this.onError(e, response);
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable error, Object errorResponse) {
                                                    StartScreenActivity.this.onError(error, errorResponse);

                                                }
                                            });
                                        } catch (UnsupportedEncodingException e) {
                                            StartScreenActivity.this.onError(e, response);
                                        } catch (JSONException e) {
                                            StartScreenActivity.this.onError(e, response);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable error, Object errorResponse) {
                                        StartScreenActivity.this.onError(error, errorResponse);
                                    }
                                });
                            } catch (JSONException e) {
                                StartScreenActivity.this.onError(e, response);
                            }
                        }

                        @Override
                        public void onError(Throwable error, Object errorResponse) {
                            StartScreenActivity.this.onError(error, errorResponse);
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                    StartScreenActivity.this.onError(e, null);
                } catch (JSONException e) {
                    StartScreenActivity.this.onError(e, null);
                }
            }

            @Override
            public void onError(Throwable error, JSONObject errorResponse) {
                StartScreenActivity.this.onError(error, errorResponse);
            }

        });
    }

    /**
     * The annotation tells lint that this method targets the given API level; the call only
     * forwards to the progress fragment with the main layout as the covered view.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(boolean show) {
        this.progress.showProgress(show, this.mainLayout);
    }

    /**
     * Dialog opened by the hidden gesture. It is prefilled with the current endpoint, or with the
     * resource default when none is stored.
     */
    private void setAPIEndpoint(){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Selsania.getAppContext());
        final EditText input = new EditText(this);
        input.setText(prefs.getString(PreferenceEnum.PREF_API_URL.getValue(), getResources().getString(R.string.pref_api_url_std)));
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle("New Endpoint");
        builder.setMessage("Please enter the new API endpoint");

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing but close the dialog
            }
        });
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The stored login is removed before the new endpoint is saved, so a session from
                // the old server is not carried over.
                SocialUtils.removeLogin(StartScreenActivity.this);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(PreferenceEnum.PREF_API_URL.getValue(), input.getText().toString() );
                // The URL is committed before push is reconfigured, so a failure in the try block
                // below still leaves the new endpoint saved.
                edit.commit();
                try {
                    // Push is disabled, then Urban Airship is set up again with a production flag.
                    // The flag is false only when the new URL contains the staging host string.
                    // For example, any other URL keeps it true, and that value is stored in the
                    // production preference.
                    UAirship.shared().getPushManager().setPushEnabled(false);
                    boolean isProduction = true;
                    String strApiUrl = input.getText().toString();
                    if (strApiUrl!=null) {
                        if (strApiUrl.contains("staging.sample-host.example")) {
                            isProduction = false;
                            //Updating prefs
                            edit.putBoolean(PreferenceEnum.PREF_PRODUCTION.getValue(), isProduction);
                            edit.commit();
                        } else {
                            //Updating prefs
                            edit.putBoolean(PreferenceEnum.PREF_PRODUCTION.getValue(), isProduction);
                            edit.commit();
                        }
                    }
                    PushReceiver.SetupUrbanAirship(StartScreenActivity.this.getApplication(), isProduction);
                } catch (Exception e ) {
                    Log.e(this.getClass().getName(), "setAPIEndpoint: Failed to reinititialize urban airship.");
                    e.printStackTrace();
                }
            }
        });
        builder.setView(input);
        builder.show();
    }

    /**
     * Shared failure handler for the slug flow. It first hides the progress overlay. The message
     * comes from the response's "message" field. When the response is null, not a JSONObject, or
     * lacks that field, the message falls back to the throwable's message, or to the
     * invitation-failure string when there is none.
     */
    private void onError(Throwable error, Object errorResponse) {
        this.showProgress(false);
        String message = null;
        try {
            message = ((JSONObject) errorResponse).getString("message");
        } catch (Exception e) {
            if (error == null || error.getMessage() == null) {
                message = getString(R.string.error_invitation_code_failed);
            } else {
                message = error.getMessage();
            }
        }
        // Only failures that carry a throwable are logged; response-only errors are not.
        if (error != null) {
            Log.e("Selsania.startscreen.loginwithinvite", message, error);
        }
        if (message.startsWith("UnknownHostException exception:")) {
            getString(R.string.error_host_unreachable);
        } else if (message.startsWith("No peer certificate")) {
            getString(R.string.error_host_unreachable);
        }
    }

    @Override
    public void networkAvailable() {
        // Called by the receiver when connectivity returns, so the next tap on a button starts its
        // request.
        isConnected = true;
    }

    @Override
    public void networkUnavailable() {
        // Called by the receiver when connectivity is lost, so the buttons show the network alert
        // instead of calling the API.
        isConnected = false;
    }

    /**
     * Request codes compared in onActivityResult; they must differ from each other and from 1002,
     * the code used for the guest stream.
     */
    public final static int ACCEPT_TOS_FOR_JOIN_CHANNEL_REQUEST_CODE = 12;
    public final static int SIGN_UP_DONE_REQUEST_CODE = 20;

}
