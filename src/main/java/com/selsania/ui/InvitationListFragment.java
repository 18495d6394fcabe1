/*
 * Shows a swipe-to-refresh list of the user's channels, fetched from the server with a fixed "My
 * Channel" entry put at position 0, and lets the user join a channel by tapping a row or typing a
 * code into a dialog. Joining chains three asynchronous server calls: subscribe with the code,
 * start the channel with the returned token, then fetch the chat room with the stream token. It
 * then launches MainActivity for a result with the stream details. A NetworkStateReceiver created
 * in onCreateView toggles a banner and the isConnected flag, which gates row taps and reloads the
 * list when the network comes back. Server errors from listing and joining are shown through
 * ListErrorHandler.
 */
package com.selsania.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsania.R;
import com.selsania.Selsania;
import com.selsania.activities.MainActivity;
import com.selsania.activities.MenuActivity;
import com.selsania.util.APIServices;
import com.selsania.util.BlockingClickListener;
import com.selsania.util.DownloadImageTask;
import com.selsania.util.MixPanelWrapper;
import com.selsania.util.NetworkStateReceiver;
import com.selsania.util.TrackerWrapperInterface;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitationListFragment extends Fragment implements NetworkStateReceiver.NetworkStateReceiverListener {
    /**
     * Starts true so rows respond before the receiver reports anything; networkAvailable reloads
     * the list only on a false-to-true change of this flag.
     */
    private boolean isConnected = true;

    /**
     * Kept across onCreateView calls, so a recreated view reuses the inflated layout, its widget
     * lookups and the adapter already set on the list.
     */
    private View view;
    private Button joinChannelCode;
    private ListView list;
    private LinearLayout networkStatus;
    private RelativeLayout mainLayout;
    private ProgressFragment progress;
    private SwipeRefreshLayout invitationListContainer;
    /**
     * Request code for the MainActivity launch in joinChannel; the launch goes through m_Activity,
     * so the result arrives at the activity.
     */
    private final static int REQUEST_STOP_STREAM_MSG = 1002;

    /**
     * Set true in onPause, onStop, onDetach, onDestroy and just before the stream activity starts;
     * set false in onResume and onCreateView.
     */
    private boolean stopped;
    private NetworkStateReceiver networkStateReceiver;
    /**
     * Assigned in onAttach and used for dialogs, receiver registration, the adapter context and
     * launching MainActivity, so most methods here need the fragment to be attached.
     */
    private Activity m_Activity;

    /**
     * Only flushed in onDestroy, through a cast to MixPanelWrapper, and only when non-null.
     */
    protected TrackerWrapperInterface mMixpanel;

     @Override
    public void onPause() {
        // The listener is removed in each of onPause, onStop, onDetach and onDestroy, while the
        // receiver stays registered until onDestroyView; between pause and resume broadcasts still
        // arrive but no longer reach this fragment.
        SetStopped(true);
        if (networkStateReceiver != null)
            networkStateReceiver.removeListener(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        SetStopped(true);
        if (networkStateReceiver != null)
            networkStateReceiver.removeListener(this);
        super.onStop();
    }

    @Override
    public void onDetach() {
        SetStopped(true);
        if (networkStateReceiver != null)
            networkStateReceiver.removeListener(this);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // The receiver registered with this view in onCreateView goes with it.
        m_Activity.unregisterReceiver(networkStateReceiver);
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        SetStopped(true);
        if (mMixpanel != null)
            ((MixPanelWrapper)mMixpanel).flush();
        if (networkStateReceiver != null)
            networkStateReceiver.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // onResume undoes what onPause did: it clears the stopped flag, unblocks click handling,
        // and puts the listener back on the receiver that onCreateView registered.
        SetStopped(false);
        BlockingClickListener.unblock();
        if (networkStateReceiver != null)
            networkStateReceiver.addListener(this);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title is also set in onCreate; the null guard covers calls made before onAttach has
        // stored the activity.
        if (m_Activity != null) {
            String title = m_Activity.getResources().getString(R.string.title_activity_invitation_list);
            m_Activity.getActionBar().setTitle(title);
        }
        if (view == null) {
            view = inflater.inflate(R.layout.invitation_list_fragment, container, false);
            mainLayout = (RelativeLayout) view.findViewById(R.id.invitation_fragment_layout);
            // The progress overlay is a separate fragment found through the fragment manager
            // rather than inside the inflated view.
            progress = (ProgressFragment) getFragmentManager().findFragmentById(R.id.invitation_progress_fragment);
            list = (ListView) view.findViewById(R.id.invitation_list_view);
            invitationListContainer = (SwipeRefreshLayout) view.findViewById(R.id.invitation_list_container);
            invitationListContainer.setColorSchemeResources(android.R.color.holo_blue_light, R.color.selsania_blue,
                    android.R.color.holo_blue_light, R.color.selsania_blue);
            networkStatus = (LinearLayout) view.findViewById(R.id.invitation_networkStatusNotifyLayout);
        }
        else {
            // The reused view may still be attached to a previous parent,
            // so detach it before returning it again
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        // Sets the banner's starting state: it is hidden only when a network is connected or
        // connecting, otherwise it keeps its current visibility until the receiver reports.
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            networkStatus.setVisibility(View.GONE);
        }

        SetStopped(false);

        // A foreground load shows the progress overlay; the swipe listener below passes true
        // because SwipeRefreshLayout shows its own spinner during a pull.
        fillList(savedInstanceState, false);
        invitationListContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (list != null)
                    fillList(null, true);
            }
        });
        // The join button's listener is reassigned on each call, replacing any listener set on a
        // reused view.
        joinChannelCode = (Button) view.findViewById(R.id.join_channel_link);
        joinChannelCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openJoinDialog(v);
            }
        });

        // A receiver is created and registered on every call and unregistered in onDestroyView. The
        // listener is then managed by the add/remove calls in the lifecycle methods.
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        m_Activity.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        m_Activity = activity;
        super.onAttach(activity);
    }

    public void onJoinChannelClick(View view) {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Click handling is unblocked at creation as well as on resume, so row taps are accepted
        // on a freshly created fragment.
        BlockingClickListener.unblock();

        if (m_Activity != null) {
            String title = m_Activity.getResources().getString(R.string.title_activity_invitation_list);
            m_Activity.getActionBar().setTitle(title);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Only records the flag; no work is started or cancelled here.
     */
    public void SetStopped(boolean stopped) {
        this.stopped = stopped;

    }

    /**
     * Renders one row per JSONObject: position 0 is the "My Channel" entry built from login
     * preferences, and every other position uses the channel's name, code and image_url.
     * Thumbnails are cached per URL in an LruCache shared with DownloadImageTask.
     */
    public class ChannelListAdapter extends ArrayAdapter<JSONObject> {
        int layoutResourceId = R.layout.invitation_list_element;
        List<JSONObject> data = null;
        Context mContext;
        /**
         * Sized in kilobytes because sizeOf returns KB; with a 256 MB heap, maxMemory is 262144 KB
         * and cacheSize 32768 KB, so about 32 MB of bitmaps are held before the least recently
         * used are evicted.
         */
        private LruCache<String, Bitmap> mMemoryCache;
        /**
         * Both thumbnail sizes are overwritten in the constructor from the screen size; these
         * starting values only matter before that.
         */
        private int THUMBNAIL_HEIGHT = 350;
        private int THUMBNAIL_WIDTH = -1;
        /**
         * Holds only the most recently started download; earlier tasks keep running without a
         * reference here.
         */
        DownloadImageTask task = null;

        public ChannelListAdapter(Context context, List<JSONObject> objects) {
            super(context, R.layout.invitation_list_element, objects);
            data = objects;
            mContext = context;

            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };

            // Rows span the full screen width and are a third of it tall, so a 1080 px wide
            // display gives 1080 x 360 rows.
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            THUMBNAIL_WIDTH = size.x;
            THUMBNAIL_HEIGHT = THUMBNAIL_WIDTH/3;
        }

        /**
         * The bitmaps are freed while the entries are still there; clear() then goes through the
         * adapter, so the list view is notified before the backing list is emptied.
         */
        public void freeSpace() {
            for(JSONObject obj : data) {
                try {
                    // Entries without image_url, or with an empty one, are skipped; the cache
                    // entry is removed before recycling so the cache cannot hand out a recycled
                    // bitmap.
                    if(obj.has("image_url") && !obj.getString("image_url").equals("")) {
                        String path = obj.getString("image_url");
                        Bitmap pic = mMemoryCache.get(path);
                        mMemoryCache.remove(path);
                        if (pic != null)
                            pic.recycle();
                    }
                }
                catch (JSONException e) {
                    // A malformed entry is logged and skipped, and the loop goes on to the rest.
                    e.printStackTrace();
                }
            }
            this.clear();
            data.clear();
        }

        @Override
        public View getView(int calledPosition, View convertView, ViewGroup parent) {
            View row = convertView;

            // Only newly inflated rows get the fixed thumbnail size; recycled rows already carry
            // it.
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                row.setLayoutParams(new AbsListView.LayoutParams(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT));
            }

            TextView title = (TextView) row.findViewById(R.id.invitationElementText);
            TextView subtext = (TextView) row.findViewById(R.id.invitationElementSubtext);
            ImageView background = (ImageView) row.findViewById(R.id.invitationElementBackground);
            TextView invisibleId = (TextView) row.findViewById(R.id.invitationElementId);

            // A recycled row showing another position gets the placeholder image back
            String oldIdString = invisibleId.getText().toString();
            if(oldIdString != null && !oldIdString.equals("")) {
                try {
                    // The hidden text view stores the position this row last showed; text that is
                    // not a number is ignored by the empty catch and the image is left as is.
                    int oldId = Integer.parseInt(oldIdString);
                    if(oldId != calledPosition)
                        background.setImageResource(R.drawable.channel_watermark);

                }
                catch(NumberFormatException e) {

                }
            }
            // The same hidden view and position are passed to DownloadImageTask for rows whose
            // image is not cached yet.
            invisibleId.setText(Integer.toString(calledPosition));

            // Position 0 ignores its data entry and shows the logged-in user's login name from the
            // "com.selsania.login" preferences.
            if(calledPosition == 0) {
                // My Channel Case
                SharedPreferences loginPrefs = Selsania.getAppContext().getSharedPreferences("com.selsania.login", Context.MODE_PRIVATE);
                title.setText(Selsania.getAppContext().getString(R.string.my_chanel));
                subtext.setText(loginPrefs.getString("login", ""));
                background.setImageResource(R.drawable.mychannel);

                row.setOnClickListener(new BlockingClickListener() {
                    @Override
                    public void onBlockingClick(View view) {
                        // Only acts when the host is MenuActivity and the network is up; a
                        // JSONException while building tracking properties skips the rest of
                        // tracking but still loads the stream.
                        if (mContext instanceof MenuActivity && isConnected) {
                            try {
                                TrackerWrapperInterface t = (((Selsania) ((MenuActivity) mContext).getApplication()).getTracker(Selsania.TrackerName.APP_TRACKER));
                                t.track("ui_action", "Channel Screen Android", "button_press", Selsania.getAppContext().getString(R.string.my_chanel));
                                t = (((Selsania) ((MenuActivity) mContext).getApplication()).getTracker(Selsania.TrackerName.MIXPANEL_TRACKER));
                                JSONObject props = new JSONObject();
                                props.put(getString(R.string.mixpanel_prop_code), getString(R.string.my_chanel));
                                t.track(getString(R.string.mixpanel_join_channel), props);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }

                            ((MenuActivity) mContext).loadSoloStream(null);
                        }
                    }
                });
            }
            else {
                // All other channel
                final JSONObject channel = data.get(calledPosition);
                try{
                    // A missing code or name throws here and skips the rest of this row's binding,
                    // so the row keeps whatever the recycled view held.
                    row.setOnClickListener(new InvitationClickListener(channel.getString("code")));

                    title.setText(channel.getString("name"));
                    subtext.setText("");

                    String imageUrl = null;
                    if(channel.has("image_url") && channel.getString("image_url") != null){
                        imageUrl = channel.getString("image_url");
                    }
                    if(imageUrl != null) {
                        // A cache miss starts a download on the shared thread pool so several rows
                        // load in parallel; a hit sets the cached bitmap at once.
                        if(mMemoryCache.get(imageUrl) == null) {
                            task = new DownloadImageTask(background, invisibleId, calledPosition, THUMBNAIL_HEIGHT, THUMBNAIL_WIDTH, mMemoryCache);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
                        }
                        else {
                            background.setImageBitmap(mMemoryCache.get(imageUrl));
                        }

                    }

                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return row;
        }
    }

    /**
     * The background flag only picks which indicator shows while loading; onSuccess clears both
     * the overlay and the swipe spinner either way.
     */
    private void fillList(Bundle savedInstanceState, boolean background) {
        if (!background)
            progress.showProgress(true, mainLayout);
        try {
            APIServices.getInstance().ChannelServices.list(new APIServices.ResponseCallback() {
                @Override
                public void onSuccess(Object response) {
                    final JSONArray channels = (JSONArray) response;
                    // Create data structure for display
                    final List<JSONObject> objects = new ArrayList<JSONObject>();

                    // The first element of the list is "My Channel"
                    try {
                        // Placeholder for position 0; getView draws that row from preferences and
                        // gives it its own click handler, so its code is not used by row taps.
                        JSONObject elem = new JSONObject("{\"invite\":false,\"code\":\"private\",\"name\":\"My Channel\"}");
                        objects.add(elem);
                    }
                    catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    // Add all others
                    for (int i = 0; i < channels.length(); i++) {
                        try {
                            final JSONObject channel = channels.getJSONObject(i);
                            objects.add(channel);
                        } catch (JSONException e) {
                            onError(e, null);
                        }
                    }
                    // A new adapter, and so a new bitmap cache, is created on each successful
                    // load, replacing the previous adapter.
                    list.setAdapter(new ChannelListAdapter(m_Activity, objects));

                    progress.showProgress(false, mainLayout);
                    invitationListContainer.setRefreshing(false);
                }

                @Override
                public void onError(Throwable e, Object errorResponse) {
                    (new ListErrorHandler()).handle(e, errorResponse);
                    invitationListContainer.setRefreshing(false);
                }
            });
        } catch (UnsupportedEncodingException e) {
            // Exceptions thrown while building the request are only logged; no error dialog is
            // shown for them.
            Log.e("ChannelList", e.getMessage(), e);
        } catch (JSONException e) {
            Log.e("ChannelList", e.getMessage(), e);
        }
    }

    /**
     * Each failing step hides the progress overlay and passes the error to the given handler; only
     * full success of all three calls reaches the activity launch.
     */
    private void joinChannel(final String channelCode, final errorHandler handler) {
        progress.showProgress(true, mainLayout);
        try {
            APIServices.getInstance().ChannelServices.subscribeParticipant(new String[]{channelCode}, null, new APIServices.ResponseCallback() {
                @Override
                public void onSuccess(Object response) {
                    final JSONObject jsonResponse = (JSONObject) response;
                    try {
                        // Only the first channel in the response is used; an empty or missing
                        // "channels" array throws and reaches onError below.
                        final JSONObject channel = jsonResponse.getJSONArray("channels").getJSONObject(0);
                        Log.d("SELSANIA_SUBSCRIBE", channel.toString());
                        // The values read here are discarded, but the calls still throw when "id"
                        // or "short_url" is missing, so such a response fails the join.
                        channel.getString("id");
                        final String token = channel.getString("token");
                        final String name = channel.getString("name");
                        channel.getString("short_url");

                        // The subscription token, not the user-entered code, is what starts the
                        // channel.
                        APIServices.getInstance().ChannelServices.startChannel(new String[]{token}, new APIServices.ResponseCallback() {
                            @Override
                            public void onSuccess(Object response) {
                                JSONObject object = (JSONObject) response;
                                try {
                                    // Every one of the four stream fields is required; any missing
                                    // key throws and goes to this callback's onError with the full
                                    // response.
                                    final JSONObject streams = object.getJSONObject("streams");
                                    Log.d("SELSANIA_START", streams.toString());
                                    final String stream_token = streams.getString("token");
                                    final String rtmp_url = streams.getString("rtmp_endpoint");
                                    final String rtmp_stream_id = streams.getString("rtmp_stream_id");
                                    final String watchUrl = streams.getString("url");
                                    try {
                                        APIServices.getInstance().ChannelServices.GetChatRoom("stream", stream_token, new APIServices.ResponseCallback() {
                                            @Override
                                            public void onError(Throwable e, Object errorResponse) {
                                                progress.showProgress(false, mainLayout);
                                                handler.handle(e, errorResponse);
                                                Log.d("SELSANIA_CHATROOM", errorResponse != null ? errorResponse.toString() : "No response message");
                                            }

                                            @Override
                                            public void onSuccess(Object response) {
                                                Log.d("SELSANIA_CHATROOM", response.toString());
                                                // A missing chat_messages object or room key is
                                                // logged and leaves the room as an empty string, and
                                                // the stream still launches.
                                                JSONObject chat_msg = null;
                                                try {
                                                    chat_msg = ((JSONObject) response).getJSONObject("chat_messages");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                String _chat_room = "";
                                                if (chat_msg != null) {
                                                    try {
                                                        _chat_room = chat_msg.getString("room");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                final String chat_room = _chat_room;
                                                // The intent is built and started on the UI thread
                                                // because this callback may run on another thread.
                                                m_Activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Intent intent = new Intent(m_Activity, MainActivity.class);
                                                        intent.putExtra("stream_name", rtmp_stream_id);
                                                        intent.putExtra("url", rtmp_url);
                                                        intent.putExtra("channel", channelCode);
                                                        intent.putExtra("screen_name", Selsania.loggedInUser.getFullName());
                                                        intent.putExtra("channel_name", name);
                                                        intent.putExtra("shareable_url", watchUrl);
                                                        intent.putExtra("stream_token", stream_token);
                                                        intent.putExtra("chat_room", chat_room);
                                                        // The fragment is marked stopped before leaving for
                                                        // the stream screen, and the overlay is hidden only
                                                        // after the launch is issued.
                                                        SetStopped(true);
                                                        m_Activity.startActivityForResult(intent, REQUEST_STOP_STREAM_MSG);
                                                        progress.showProgress(false, mainLayout);
                                                    }
                                                });
                                            }
                                        });
                                    } catch (UnsupportedEncodingException e) {
                                        // A failure building the chat room request is only
                                        // printed; the handler is not called for it.
                                        e.printStackTrace();
                                    }
                                } catch (JSONException e) {
                                    onError(e, response);
                                }
                            }

                            @Override
                            public void onError(Throwable e, Object errorResponse) {
                                progress.showProgress(false, mainLayout);
                                handler.handle(e, errorResponse);
                                Log.e("SELSANIA_SUBSCRIBE", "START FAILED", e);
                            }
                        });
                    } catch (JSONException e) {
                        // Parse and request-building failures are sent to this callback's own
                        // onError, which hides the overlay and reports through the handler.
                        onError(e, jsonResponse);
                    } catch (UnsupportedEncodingException e) {
                        onError(e, jsonResponse);
                    }
                }

                @Override
                public void onError(Throwable e, Object errorResponse) {
                    progress.showProgress(false, mainLayout);
                    handler.handle(e, errorResponse);
                    Log.e("SELSANIA_SUBSCRIBE", "SUBSCRIPTION FAILED", e);
                }
            });
        } catch (UnsupportedEncodingException e) {
            // Failures thrown before any request is sent go straight to the handler, which hides
            // the progress overlay shown above.
            handler.handle(e, null);
        } catch (JSONException e) {
            handler.handle(e, null);
        }
    }

    @Override
    public void networkAvailable() {
        // Reloads with the progress overlay only when the previous state was offline, so repeated
        // availability reports do not refetch.
        networkStatus.setVisibility(View.GONE);
        if(isConnected == false) {
            fillList(null, false);
        }
        isConnected = true;
    }

    @Override
    public void networkUnavailable() {
        // Going offline only shows the banner and clears the flag; the list keeps its current
        // contents.
        networkStatus.setVisibility(View.VISIBLE);
        isConnected = false;
    }

    public void openJoinDialog(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(m_Activity);
        alert.setTitle("Been invited to a Channel?");
        alert.setMessage("Enter the Channel Code");

// Set an EditText view to get user input
        final EditText input = new EditText(m_Activity);
        alert.setView(input);

        // The code is joined only when the active network is CONNECTED and the text is non-empty;
        // otherwise the dialog closes with no message.
        alert.setPositiveButton("Join", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ConnectivityManager manager = (ConnectivityManager) m_Activity.
                        getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo ni = manager.getActiveNetworkInfo();
                if (ni != null) {
                    if (ni.getState() == NetworkInfo.State.CONNECTED) {
                        String code = input.getText().toString();
                        if (!TextUtils.isEmpty(code)) {
                            try {
                                // Tracking comes before the join; a JSONException there is printed
                                // and the join still goes ahead.
                                TrackerWrapperInterface t = (((Selsania) InvitationListFragment.this.getActivity().getApplication()).getTracker(Selsania.TrackerName.MIXPANEL_TRACKER));
                                JSONObject props = new JSONObject();
                                props.put(getString(R.string.mixpanel_prop_code), code);
                                t.track(getString(R.string.mixpanel_join_channel_by_code), props);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }

                            joinChannel(code, new ListErrorHandler());
                        }

                        return;
                    }
                }

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelled.
            }
        });

        alert.show();
    }

    /**
     * Takes the message from the response's "message" field; a null response, a non-JSONObject
     * response or a missing key falls back to the throwable's message.
     */
    private class ListErrorHandler implements errorHandler {
        @Override
        public void handle(Throwable e, Object response) {
            progress.showProgress(false, mainLayout);
            String errorMessage = null;
            try {
                if (response == null)
                    throw new Exception();
                errorMessage = ((JSONObject) response).getString("message");
            } catch (Exception e1) {
                errorMessage = e.getMessage();
            }
            // Three known connection-failure prefixes are replaced by one generic message; any
            // other text is shown unchanged, and a null message gives a dialog with no text.
            if (errorMessage != null && errorMessage.startsWith("UnknownHostException exception:")) {
                errorMessage = "Could not reach Selsania. Check your internet connection and try again.";
            } else if (errorMessage != null && errorMessage.startsWith("The target server failed")) {
                errorMessage = "Could not reach Selsania. Check your internet connection and try again.";
            } else if (errorMessage != null && errorMessage.startsWith("Sorry! No peer certificate")) {
                errorMessage = "Could not reach Selsania. Check your internet connection and try again.";
            }
            AlertDialog.Builder error = new AlertDialog.Builder(m_Activity);
            error.setTitle("Sorry!");
            error.setIcon(android.R.drawable.ic_dialog_alert);
            error.setMessage(errorMessage);
            error.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                }
            });
            try {
                // If showing the dialog throws, the same message is shown as a long Toast.
                error.show();
            }
            catch (Exception e1) {
                Toast.makeText(m_Activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Lets joinChannel report its failures through whatever handler the caller gives it; both
     * callers here pass a ListErrorHandler.
     */
    private interface errorHandler {
        void handle(Throwable e, Object response);
    }

    /**
     * Binds one channel code per row; taps while offline are ignored, otherwise the tap is tracked
     * and joinChannel is started with a ListErrorHandler.
     */
    public class InvitationClickListener extends BlockingClickListener {
        private final String code;
        public InvitationClickListener(final String code) {
            this.code = code;
        }

        @Override
        public void onBlockingClick(View view) {
            if (isConnected) {

                try {
                    // A JSONException while building the tracking properties is printed, and the
                    // join is still attempted.
                    TrackerWrapperInterface t = (((Selsania) InvitationListFragment.this.getActivity().getApplication()).getTracker(Selsania.TrackerName.MIXPANEL_TRACKER));
                    JSONObject props = new JSONObject();
                    props.put(getString(R.string.mixpanel_prop_code), code);
                    t.track(getString(R.string.mixpanel_join_channel), props);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                joinChannel(code, new ListErrorHandler());
            }
        }
    }
}
