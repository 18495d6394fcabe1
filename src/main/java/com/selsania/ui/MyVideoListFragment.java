/*
 * Shows the list of videos returned by the video service's listMyVideos call in a pull-to-refresh
 * list, with the newest at the top and at most 30 rows. The view is inflated once and kept. Later
 * onCreateView calls detach it from its old parent and attach it again. Each load either shows the
 * shared ProgressFragment overlay or, on a swipe, relies on the swipe spinner. A connectivity
 * receiver created with each view toggles a "no network" banner and triggers a fresh load when the
 * connection comes back. Lifecycle callbacks add and remove this fragment as that receiver's
 * listener. Fetch errors go through ListErrorHandler, which shows a dialog or falls back to a
 * toast.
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
import android.support.v4.app.FragmentManager;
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

public class MyVideoListFragment extends Fragment implements NetworkStateReceiver.NetworkStateReceiverListener {

    private static final boolean REUSE_ELEMENT = true;
    /**
     * Becomes true when a connection is seen, either at view creation or through networkAvailable.
     * Only a change from false to true triggers a reload.
     */
    private boolean isConnected;
    private Activity m_Activity;
    private LinearLayout myvideoList = null;
    private ListView myVideoListView;
    private ScrollView scrollView;
    private View fragmentView;
    private LinearLayout networkStatus;
    private ProgressFragment progress;
    private SwipeRefreshLayout mainLayout;
    private boolean stopped;
    private VideolistAdapter videoAdapter;
    private NetworkStateReceiver networkStateReceiver;

    @Override
    public void onPause(){
        // Removes this fragment as the receiver's listener so connectivity callbacks do not reach
        // a paused screen. onResume adds it back, and onStop, onDetach and onDestroy repeat the
        // removal.
        SetStopped(true);
        if (networkStateReceiver != null){
            networkStateReceiver.removeListener(this);
        }
        super.onPause();
    }

    @Override
    public void onStop(){
        SetStopped(true);
        if (networkStateReceiver != null){
            networkStateReceiver.removeListener(this);
        }
        super.onStop();
    }

    @Override
    public void onDetach(){
        SetStopped(true);
        if (networkStateReceiver != null){
            networkStateReceiver.removeListener(this);
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView(){
        // The receiver registered with this view in onCreateView goes with it.
        m_Activity.unregisterReceiver(networkStateReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy(){
        // The adapter exists only after a successful fetch, so it is still null if no response
        // ever arrived.
        if (videoAdapter != null) {
            videoAdapter.freeSpace();
        }
        SetStopped(true);
        if (networkStateReceiver != null){
            networkStateReceiver.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onResume(){
        SetStopped(false);
        // unblock is static, so this resets state shared by every BlockingClickListener, not just
        // the ones this fragment created.
        BlockingClickListener.unblock();

        if(networkStateReceiver != null)
        {
            networkStateReceiver.addListener(this);
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // m_Activity is set in onAttach, which the framework runs before onCreateView. The check
        // only keeps the title update from running without it.
        if(m_Activity != null) {
            String title = m_Activity.getResources().getString(R.string.title_activity_myvideos_list);
            m_Activity.getActionBar().setTitle(title);
        }

        // The view is kept across view destruction. When it is reused it may still be attached to
        // its previous container, and it must be removed first, because adding a view that already
        // has a parent throws IllegalStateException.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.myvideo_list_fragment, container, false);

            mainLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.myvideo_list_container);
            mainLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                    R.color.selsania_blue, android.R.color.holo_blue_dark,
                    R.color.selsania_blue);
            FragmentManager fm = getFragmentManager();
            // The progress overlay is looked up through the fragment manager, not created here.
            // fillList needs its view to exist, because showProgress throws until it does.
            progress = (ProgressFragment) fm.findFragmentById(R.id.invitation_progress_fragment);

            myVideoListView = (ListView) fragmentView.findViewById(R.id.myvideo_list_list_view);
            // ListView divider height is given in pixels, not dp.
            myVideoListView.setDividerHeight(25);
            mainLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A swipe passes background=true so the full overlay stays hidden. The swipe
                    // spinner is stopped in onSuccess or onError.
                    fillList(savedInstanceState, true);
                }
            });
        }
        else{
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null)
                parent.removeView(fragmentView);
        }

        networkStatus = (LinearLayout) fragmentView.findViewById(R.id.myvideo_networkStatusNotifyLayout);
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Without an active network, neither the banner nor isConnected changes here, so the
        // banner keeps whatever visibility it already had.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            networkStatus.setVisibility(View.GONE);
            isConnected = true;
        }

        // A new receiver is registered on every onCreateView, listening for system connectivity
        // broadcasts, and unregistered in onDestroyView.
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        m_Activity.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        SetStopped(false);
        // The first load shows the overlay, which hides the list until the response arrives.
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
        BlockingClickListener.unblock();
        super.onCreate(savedInstanceState);
    }

    public void SetStopped(boolean stopped){
        this.stopped = stopped;
    }

    private class MyVideoClickListener extends BlockingClickListener{

        private final String vidUrl;

        public MyVideoClickListener(String vidUrl){
            this.vidUrl = vidUrl;
        }


        public void onBlockingClick(View v) {
            String url=null;
            try {
                url = URLEncoder.encode(vidUrl,"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Context context = getView().getContext();
            Intent i = new Intent(context,VideoplayerActivity.class);
            i.putExtra("url", url);
            startActivity(i);
        }
    }

    /**
     * Runs the fetch asynchronously through the callback. Exceptions thrown while the request is
     * being set up are only logged, so in that case neither callback runs.
     */
    private void fillList(final Bundle savedInstanceState, final boolean background){
        if (!background) {
            progress.showProgress(true, mainLayout);
        }
        try {
            APIServices.getInstance().MyVideoService.listMyVideos(new APIServices.ResponseCallback(){

                @Override
                public void onSuccess(Object response){
                    if (myVideoListView != null) {
                        JSONArray myvideos;
                        Bitmap thumbnail = Bitmap.createBitmap(720 ,350 , Bitmap.Config.RGB_565);
                        thumbnail.eraseColor(Color.BLACK);
                        myvideos = (JSONArray)response;
                        ArrayList<JSONObject> data = new ArrayList<>();
                        // Keeps the last 30 array elements, in reverse order. With 50 elements,
                        // the last index is 49 and num = 19, so x runs from 49 down to 20 and
                        // gives 30 rows. With 10 elements, num stays -1 and all 10 are taken. With
                        // 0 elements, the loop does not run.
                        int num = -1;
                        if( (myvideos.length()-1) >=  30)
                        {
                            num = (myvideos.length()-1)-30;
                        }
                        for(int x = myvideos.length()-1; x > num; x--) {

                            try {
                                JSONObject video = myvideos.getJSONObject(x);
                                data.add(video);

                            } catch (JSONException e) {
                                // A malformed element is reported through onError, which shows its
                                // own dialog. The loop goes on with the remaining elements.
                                onError(e, null);
                            }
                        }

                        // The adapter is created once. Later loads refill the same instance, so
                        // the list keeps one adapter across refreshes.
                        if (videoAdapter == null) {
                            videoAdapter = new VideolistAdapter(m_Activity, data, REUSE_ELEMENT);
                        } else {
                            videoAdapter.clear();
                            videoAdapter.addAll(data);
                        }
                        myVideoListView.setAdapter(videoAdapter);
                        // Both the overlay and the swipe spinner are cleared, because either one
                        // may have started this load.
                        progress.showProgress(false, mainLayout);
                        mainLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onError(Throwable e, Object errorResponse) {
                    new ListErrorHandler().handle(e, errorResponse);
                    mainLayout.setRefreshing(false);
                    return;
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e("ChannelList", e.getMessage(), e);
        } catch (JSONException e) {
            Log.e("ChannelList", e.getMessage(), e);
        }
    }

    /**
     * Reloads with the overlay shown, the same as the first load.
     */
    public void reload(){
        fillList(null,false);
    }


    /**
     * getChildCount counts only the row views currently laid out, so rows that scroll into view
     * later keep their own enabled state. enableListView has the same limit.
     */
    public void disabelListView() {
        if(myVideoListView == null) return;
        for(int i=0;i<myVideoListView.getChildCount();i++){
            View v = myVideoListView.getChildAt(i);
            v.setEnabled(false);
        }
    }
    public void enableListView() {
        if(myVideoListView == null) return;
        for(int i=0;i<myVideoListView.getChildCount();i++){
            View v = myVideoListView.getChildAt(i);
            v.setEnabled(true);
        }
    }

    @Override
    public void networkAvailable() {
        networkStatus.setVisibility(View.GONE);
        if (!isConnected) {
            fillList(null, false);
        }
        isConnected = true;
    }

    @Override
    public void networkUnavailable() {
        // No reload happens here. The list keeps its last contents until the connection returns.
        networkStatus.setVisibility(View.VISIBLE);
        isConnected = false;
    }

    private interface errorHandler {
        void handle(Throwable e, Object response);
    }

    private class ListErrorHandler implements errorHandler {
        public void handle(Throwable e, Object response) {
            // Takes the message from the response's "message" field. If the response is null, is
            // not a JSONObject, or lacks that field, it uses the throwable's message instead.
            // Three known network-failure prefixes and a null message all become one generic
            // connection text. Any other message is shown as it is.
            progress.showProgress(false, mainLayout);
            String errorMessage;
            try{
                if (response == null)
                    throw new Exception();
                errorMessage = ((JSONObject) response).getString("message");
            }catch (Exception newe){
                errorMessage = e.getMessage();
            }
            if (errorMessage!= null){
                if (errorMessage.startsWith("UnknownHostException exception:")){
                    errorMessage = "Could not reach Selsania. Check your internet connection and try again.";
                }else if (errorMessage.startsWith("The target server failed")){
                    errorMessage = "Could not reach Selsania. Check your internet connection and try again.";
                }else if (errorMessage.startsWith("Sorry! No peer certificate")){
                    errorMessage = "Could not reach Selsania. Check your internet connection and try again.";
                }
            }else{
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
                // show can throw when the activity's window is no longer valid, for example after
                // it has finished. The toast is the fallback in that case.
                error.show();
            }catch (Exception newe){
                Toast.makeText(m_Activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
