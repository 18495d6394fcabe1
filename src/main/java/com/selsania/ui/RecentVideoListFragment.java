/*
 * Shows the user's live and recent videos in one list and keeps it in step with network
 * availability. Each load (on view creation, resume, swipe, reconnect or reload) sends two
 * requests whose answers fill one shared list, live entries at its head and recent ones after
 * them. The answer to the recent-videos request builds a new adapter and hides the progress
 * overlay. Failures go through ListErrorHandler, which shows a dialog, or a toast if the dialog
 * cannot be shown. A NetworkStateReceiver is registered per created view; this fragment leaves its
 * listener set when it pauses and joins again when it resumes.
 */
package com.selsania.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.selsania.R;
import com.selsania.activities.VideoplayerActivity;
import com.selsania.util.APIServices;
import com.selsania.util.BlockingClickListener;
import com.selsania.util.NetworkStateReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the receiver's listener: networkAvailable and networkUnavailable toggle the offline
 * banner and can trigger a reload.
 */
public class RecentVideoListFragment extends Fragment implements NetworkStateReceiver.NetworkStateReceiverListener {

    /* Helper Interface */
    private static interface errorHandler {
        /**
         * The response may be null or something other than a JSONObject; the implementation falls
         * back to the Throwable's message in those cases.
         */
        void handle(Throwable error, Object response);
    }

    private static final boolean REUSE_ELEMENT = true;
    private View fragmentView;
    private VideolistAdapter videoAdapter;
    private boolean stopped;
    private Activity m_Activity;
    private SwipeRefreshLayout mainLayout;
    /**
     * Looked up from the fragment manager rather than created here; every non-background fillList
     * calls it, so it must be found before the first load.
     */
    private ProgressFragment progress;
    private ScrollView scrollView;
    private LinearLayout myvideoList;
    private LinearLayout networkStatus;
    private ListView myVideoListView;
    private NetworkStateReceiver networkStateReceiver;
    /**
     * Starts false and is set true in onCreateView only when an active network is connected or
     * connecting; networkAvailable reads the previous value before overwriting it.
     */
    private boolean isConnected;

    @Override
    public void onPause() {
        // Only the listener is removed here; the receiver stays registered with the activity until
        // onDestroyView, so broadcasts while paused do not reach this fragment.
        SetStopped(true);
        if (networkStateReceiver != null)
            networkStateReceiver.removeListener(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        SetStopped(true);

        // remove receiver so we won't check for network connection anymore
        if (networkStateReceiver != null)
            networkStateReceiver.removeListener(this);

        super.onStop();
    }

    @Override
    public void onDetach() {
        SetStopped(true);

        // remove receiver so we won't check for network connection anymore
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
        // Releases the adapter built by the last recent-videos answer.
        if (videoAdapter != null)
            videoAdapter.freeSpace();
        SetStopped(true);
        // remove receiver so we won't check for network connection anymore
        if (networkStateReceiver != null)
            networkStateReceiver.removeListener(this);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        SetStopped(false);
        // make sure that lib is unblocked, when a user has canceled some actions with the back key, but the lib is still blocked
        BlockingClickListener.unblock();

        // listen for network changes again, if the receiver was already created
        if (networkStateReceiver != null)
            networkStateReceiver.addListener(this);

        // Every resume starts a foreground load, so the progress overlay is shown again.
        fillList(null, false);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // m_Activity is assigned in onAttach, which the framework calls before onCreateView.
        if (m_Activity != null) {
            final String title = this.m_Activity.getResources().getString(R.string.title_activity_recentvideos_list);
            this.m_Activity.getActionBar().setTitle(title);
        }

        // The inflated view is kept across view recreations; only the first call inflates it and
        // wires the list, colours and refresh listener.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.myvideo_list_fragment, container, false);

            mainLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.myvideo_list_container);
            mainLayout.setColorSchemeResources(android.R.color.holo_blue_dark, R.color.selsania_blue, android.R.color.holo_blue_dark, R.color.selsania_blue);

            progress = (ProgressFragment) getFragmentManager().findFragmentById(R.id.invitation_progress_fragment);

            myVideoListView = (ListView)fragmentView.findViewById(R.id.myvideo_list_list_view);
            myVideoListView.setDividerHeight(25);

            // swiping down reloads the list in the background
            mainLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // background is true, so only the swipe spinner shows instead of the progress
                    // overlay.
                    fillList(savedInstanceState, true);
                }
            });
        } else {
            // remove from parent, if view has one
            final ViewGroup parent = (ViewGroup) fragmentView.getParent();
            // A view can have only one parent; returning it while it is still attached to the old
            // container would make the framework's addView fail.
            if (parent != null)
                parent.removeView(fragmentView);
        }

        networkStatus = (LinearLayout) fragmentView.findViewById(R.id.myvideo_networkStatusNotifyLayout);
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // When no network is active the banner keeps its layout visibility and isConnected keeps
        // its previous value.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            networkStatus.setVisibility(View.GONE);
            isConnected = true;
        }

        // This fragment is removed as a listener in onPause, onStop, onDetach and onDestroy.
        // onResume adds it back only if a receiver has already been created here. The receiver
        // itself is unregistered in onDestroyView.
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        m_Activity.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        SetStopped(false);
        // Foreground load, so the progress overlay covers mainLayout until an answer arrives.
        fillList(savedInstanceState, false);
        return fragmentView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_Activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // make sure that lib is unblocked, when a user has canceled some actions with the back key
        BlockingClickListener.unblock();
        super.onCreate(savedInstanceState);
    }

    /**
     * Records the lifecycle state; each pause, stop, detach and destroy sets it true, and onResume
     * and onCreateView set it false.
     */
    public void SetStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Sends the live and recent requests together, so their answers can come in either order; both
     * callbacks share one list created per call.
     */
    private void fillList(final Bundle savedInstanceState, final boolean background) {
        // A swipe load skips the overlay; the SwipeRefreshLayout spinner is cleared in every
        // callback instead.
        if (!background) progress.showProgress(true, mainLayout);

        try {
            // One list per load, shared by both callbacks; the adapter built by the recent answer
            // holds this same list.
            final ArrayList<JSONObject> data = new ArrayList<JSONObject>();
            APIServices.getInstance().MyVideoService.listLiveVideos(new APIServices.ResponseCallback() {
                // Live entries go first, also when the recent videos were answered earlier.
                int pos = 0;
                @Override
                public void onSuccess(Object resp) {
                    // Skips answers that arrive before onCreateView has found the list view.
                    if (myVideoListView == null) return;
                    final Bitmap thumbnail = Bitmap.createBitmap(720, 350, Bitmap.Config.RGB_565);
                    thumbnail.eraseColor(Color.BLACK);
                    JSONArray myvideos = (JSONArray) resp;
                    for (int idx = 0; idx < myvideos.length(); idx++) {
                        try {
                            final JSONObject video = myvideos.getJSONObject(idx);
                            video.put("live", true);
                            // pos keeps live entries at the head in server order: with recent
                            // [R1,R2] already in data, live [L1,L2] gives [L1,L2,R1,R2].
                            data.add(pos++, video);
                        } catch (JSONException e) {
                            // A bad entry raises the error dialog with a null response, so the
                            // JSONException message is used, and the loop goes on with the next
                            // entry.
                            onError(e, null);
                        }
                    }
                    // Notifies whatever adapter the field holds at this moment; if the recent
                    // answer has not come yet this may be null or the previous load's adapter.
                    if (videoAdapter != null) videoAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(Throwable error, Object resp) {
                    new ListErrorHandler().handle(error, resp);
                    mainLayout.setRefreshing(false);
                }
            });

            APIServices.getInstance().MyVideoService.listRecentVideos(new APIServices.ResponseCallback() {
                @Override
                public void onSuccess(Object resp) {
                    if (myVideoListView == null) return;
                    final Bitmap thumbnail = Bitmap.createBitmap(720, 350, Bitmap.Config.RGB_565);
                    thumbnail.eraseColor(Color.BLACK);
                    final JSONArray myvideos = (JSONArray) resp;
                    for (int idx = 0; idx < myvideos.length(); idx++) {
                        try {
                            final JSONObject video = myvideos.getJSONObject(idx);
                            video.put("live", false);
                            // Appended, so recent entries always stay behind any live entries
                            // inserted at the head.
                            data.add(video);
                        } catch (JSONException e) {
                            onError(e, null);
                        }
                    }

                    // Each load gets an adapter on its own list, which a later live answer still fills.
                    // The adapter it replaces is freed, so it stops listening for network changes.
                    if (videoAdapter != null) videoAdapter.freeSpace();
                    // The adapter is built only here, so a load whose recent request fails leaves
                    // the previous adapter and list on screen.
                    videoAdapter = new VideolistAdapter(m_Activity, data, false);

                    myVideoListView.setAdapter(videoAdapter);

                    // Apart from ListErrorHandler, this is the only place that hides the overlay
                    // shown at the start of fillList.
                    progress.showProgress(false, mainLayout);
                    mainLayout.setRefreshing(false);
                }

                @Override
                public void onError(Throwable error, Object resp) {
                    new ListErrorHandler().handle(error, resp);
                    mainLayout.setRefreshing(false);
                }
            });
        } catch(UnsupportedEncodingException e) {
            // These checked exceptions come from starting the requests and are only logged.
            Log.e("ChannelList", e.getMessage(), e);
        } catch(JSONException e) {
            Log.e("ChannelList", e.getMessage(), e);
        }
    }

    public void reload() {
        // Always a foreground load with the progress overlay.
        fillList(null, false);
    }

    public void disabelListView() {
        if (myVideoListView != null) {
            // getChildCount covers only the rows currently attached to the ListView, not every
            // adapter item.
            for (int idx = 0; idx < myVideoListView.getChildCount(); idx++) {
                myVideoListView.getChildAt(idx).setEnabled(false);
            }
        }
    }

    public void enableListView() {
        if (myVideoListView != null) {
            for (int idx = 0; idx < myVideoListView.getChildCount(); idx++) {
                myVideoListView.getChildAt(idx).setEnabled(true);
            }
        }
    }

    /**
     * Opens the player for one video URL.
     */
    private class MyVideoClickListener extends BlockingClickListener {

        private final String vidUrl;

        public MyVideoClickListener(String url) {
            this.vidUrl = url;

        }

        @Override
        public void onBlockingClick(View v) {
            String url = null;
            try {
                // The URL is passed percent-encoded in UTF-8; if encoding failed, url stays null
                // and the intent carries a null extra.
                url = URLEncoder.encode(vidUrl, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // getView() is the fragment's root view, so this needs the view to exist at click
            // time.
            Context context = getView().getContext();
            Intent i = new Intent(context, VideoplayerActivity.class);
            i.putExtra("url", url);
            startActivity(i);
        }

    }

    // #############################################################################################
    // ## Network Receiver LIsteners
    // #############################################################################################
    @Override
    public void networkAvailable() {
        networkStatus.setVisibility(View.GONE);

        // reload the list only if the app was offline before
        if (!isConnected) {
            fillList(null, false);
        }

        isConnected = true;

    }

    @Override
    public void networkUnavailable() {
        // Shows the offline banner without touching the current list contents.
        networkStatus.setVisibility(View.VISIBLE);

        isConnected = false;
    }

    /**
     * Turns a failed request into a message for the user and always hides the progress overlay
     * first.
     */
    private class ListErrorHandler implements errorHandler {

        @Override
        public void handle(Throwable error, Object resp) {
            progress.showProgress(false, mainLayout);

            String errorMsg;
            try {
                // A null response jumps to the catch so the Throwable's message is used; a
                // non-JSONObject response or a missing message key ends up there as well.
                if (resp == null) throw new Exception();
                errorMsg = ((JSONObject)resp).getString("message");
            } catch (Exception e) {
                errorMsg = error.getMessage();
            }
            // For example "UnknownHostException exception: ..." becomes the generic connection
            // text, and a null message does too; any other message is shown unchanged.
            if (errorMsg != null) {
                if (errorMsg.startsWith("UnknownHostException exception:")) {
                    errorMsg = "Could not reach Selsania. Check your internet connection and try again.";

                } else if (errorMsg.startsWith("The target server failed")) {
                    // if a request fails because the servers are not reachable this is the error the lib returns:
                    errorMsg = "Could not reach Selsania. Check your internet connection and try again.";

                } else if (errorMsg.startsWith("Sorry! No peer certificate")) {
                    // in case of a certificate error the client throws this exception
                    errorMsg = "Could not reach Selsania. Check your internet connection and try again.";
                }
            } else {
                errorMsg = "Could not reach Selsania. Check your internet connection and try again.";
            }

            AlertDialog.Builder errorDialog = new AlertDialog.Builder(m_Activity);
            errorDialog.setTitle("Sorry!");
            errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
            errorDialog.setMessage(errorMsg);
            errorDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing, just exit
                }
            });

            try {
                // the dialog cannot be shown if the activity is no longer running;
                // in that case make a toast for the error
                errorDialog.show();
            } catch(Exception ex1) {
                Toast.makeText(m_Activity, errorMsg, Toast.LENGTH_LONG).show();
            }

        }
    }

}
