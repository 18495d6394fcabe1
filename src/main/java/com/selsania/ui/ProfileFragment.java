/*
 * Shows the logged-in user's profile and lets the user edit name, bio, location, website and
 * picture, and connect or disconnect Twitter and Facebook. onCreateView inflates the layout once,
 * registers a connectivity receiver and calls loadData, which fetches the profile, stores it in
 * Selsania.loggedInUser, opens a change transaction, fills the views and binds the social rows.
 * Edits from the dialogs go into the shared transact field. sendUpdateIfUserChanged commits that
 * transaction after each edit, on loss of focus, in onStop and before a new profile replaces it.
 * Successful commits and picture uploads refresh the hosting MenuActivity through notifyActivity.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.selsania.R;
import com.selsania.Selsania;
import com.selsania.activities.MenuActivity;
import com.selsania.util.APIServices;
import com.selsania.util.FacebookAuthFragment;
import com.selsania.util.NetworkStateReceiver;
import com.selsania.util.ReloadableFragment;
import com.selsania.util.SocialUtils;
import com.selsania.util.TrackerWrapperInterface;
import com.selsania.util.User;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends FacebookAuthFragment, which supplies the authFacebook call used by the Facebook connect
 * row. The three interfaces bring reload/IsStopped/onPostReload, isFocused and the
 * networkAvailable/networkUnavailable callbacks, all implemented below.
 */
public class ProfileFragment extends FacebookAuthFragment implements
        ReloadableFragment, FocusListeningFragment,
        NetworkStateReceiver.NetworkStateReceiverListener {


    /**
     * Each editable profile field has a row layout and a value TextView. displayUserdata fills the
     * TextViews and shows the rows, edit() toggles the rows' clickability, and prepareEditor
     * attaches an edit dialog to each row.
     */
    private RelativeLayout fullnameLayout;
    private TextView fullnameText;
    private RelativeLayout aboutLayout;
    private TextView aboutText;
    private RelativeLayout locationLayout;
    private TextView locationText;
    private RelativeLayout websiteLayout;
    private TextView websiteText;
    private RelativeLayout twitterLayout;
    private TextView twitterText;
    private RelativeLayout facebookLayout;
    private TextView facebookText;
    private TextView headName;
    private TextView headUserID;
    private ImageView headImage;
    /**
     * Inflated on the first onCreateView and reused afterwards, so the lookups stored in the
     * fields below stay valid across view recreations.
     */
    private View view;
    /**
     * Set in onAttach and used as the Context for dialogs, toasts and receiver registration;
     * callbacks fall back to getActivity() when it is null.
     */
    private Activity m_Activity;
    /**
     * Shown while the header image downloads and hidden by either outcome of the image callback.
     */
    private ProgressBar headImageProgress;

    /**
     * Pencil icons that edit() shows or hides; btn_edit_picture opens the camera/gallery chooser
     * instead of a text dialog.
     */
    private ImageView btn_edit_fullname;
    private ImageView btn_edit_about;
    private ImageView btn_edit_location;
    private ImageView btn_edit_website;
    private ImageView btn_edit_picture;
    /**
     * Request codes for startActivityForResult; onActivityResult compares against them to tell a
     * camera result from a gallery result. The two values only need to differ from each other.
     */
    private int TAKEPICTURE = 120;
    private int SELECT_PICTURE = 420;

    /**
     * Created once, with the first view, and listened to by this fragment. It is registered in
     * every onCreateView and unregistered in onDestroyView, so registrations and unregistrations
     * stay paired.
     */
    private NetworkStateReceiver networkStateReceiver;
    /**
     * "No network" notice, shown by default and hidden when the first check or a later broadcast
     * reports a connection.
     */
    private LinearLayout networkStatus;
    /**
     * Returned by IsStopped(). Every SetStopped call in this class passes true.
     */
    private boolean stopped;

    /**
     * Public setter, so code outside this class can also change the flag that IsStopped() reports.
     */
    public void SetStopped(boolean stopped){
        this.stopped = stopped;
    }

    @Override
    public void onPause() {
        SetStopped(true);
        super.onPause();
    }

    @Override
    public void onDetach() {
        SetStopped(true);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Registered again with the next view in onCreateView.
        m_Activity.unregisterReceiver(networkStateReceiver);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        SetStopped(true);
        super.onDestroy();
    }

    /**
     * Runs on every view creation. The first call builds the view; later calls detach and reuse
     * it. Both paths then start a profile load, rebind the edit dialogs, open a transaction and
     * enable editing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // m_Activity is set in onAttach, which precedes onCreateView, so this normally holds; the
        // title is skipped otherwise.
        if(m_Activity != null){
            String title = m_Activity.getResources().getString(R.string.title_menu_profile);

            m_Activity.getActionBar().setTitle(title);
        }

        // The inflated view is kept across onCreateView() calls. The lookups, the initial network
        // check and the receiver's creation below therefore run once per fragment instance; the
        // receiver is registered again with each later view.
        if (view == null) {
            view = inflater.inflate(R.layout.profile_fragment, container, false);

            fullnameText = (TextView) view.findViewById(R.id.profile_view_name_value);
            fullnameLayout = (RelativeLayout) view.findViewById(R.id.profile_view_name_layout);
            aboutText = (TextView) view.findViewById(R.id.profile_view_about_value);
            aboutLayout = (RelativeLayout) view.findViewById(R.id.profile_view_about_layout);
            locationText = (TextView) view.findViewById(R.id.profile_view_location_value);
            locationLayout = (RelativeLayout) view.findViewById(R.id.profile_view_location_layout);
            websiteText = (TextView) view.findViewById(R.id.profile_view_website_value);
            websiteLayout = (RelativeLayout) view.findViewById(R.id.profile_view_website_layout);
            twitterText = (TextView) view.findViewById(R.id.profile_view_twitter_value);
            twitterLayout = (RelativeLayout) view.findViewById(R.id.profile_view_twitter_layout);
            facebookText = (TextView) view.findViewById(R.id.profile_view_facebook_value);
            facebookLayout =(RelativeLayout) view.findViewById(R.id.profile_view_facebook_layout);

            headImage = (ImageView) view.findViewById(R.id.profile_view_head_image);
            headName = (TextView) view.findViewById(R.id.profile_view_head_fullname);
            headUserID = (TextView) view.findViewById(R.id.profile_view_head_username);
            headImageProgress = (ProgressBar) view.findViewById(R.id.profile_view_head_image_loading);

            btn_edit_fullname  = (ImageView) view.findViewById(R.id.profile_view_name_edit);
            btn_edit_about     = (ImageView) view.findViewById(R.id.profile_view_about_edit);
            btn_edit_location  = (ImageView) view.findViewById(R.id.profile_view_location_edit);
            btn_edit_website   = (ImageView) view.findViewById(R.id.profile_view_website_edit);
            btn_edit_picture   = (ImageView) view.findViewById(R.id.profile_view_head_image_edit);

            networkStatus = (LinearLayout) view.findViewById(R.id.profile_view_networkStatusNotifyLayout);


            // getActivity() is used here rather than m_Activity; both refer to the attached
            // activity at this point.
            ConnectivityManager cm = (ConnectivityManager)
                    getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            // hide the "no network" notice while a connection is available
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                networkStatus.setVisibility(View.GONE);
            }



            // The receiver calls back networkAvailable/networkUnavailable on this fragment, which
            // toggle the notice below the header.
            networkStateReceiver = new NetworkStateReceiver();
            networkStateReceiver.addListener(this);
            m_Activity.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


        } else {
            // The kept view may still be a child of the previous container. A View can have only
            // one parent, and returning it while still attached would fail when the new container
            // adds it.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            // Re-registers the same receiver instance that onDestroyView unregistered.
            m_Activity.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // loadData answers asynchronously, so prepareEditor runs first. The edit dialogs therefore
        // start with whatever text the TextViews hold now: the layout's text on the first
        // creation, or the previously loaded values on a reused view.
        loadData();
        prepareEditor();
        // Opens a transaction on the current user. loadData opens a new one once the fresh profile
        // arrives. Commit success refreshes the menu activity; failure shows a toast.
        transact = Selsania.loggedInUser.beginTransaction();
        if(transact != null){

            transact.setCallback(new APIServices.ResponseCallback() {
                @Override
                public void onSuccess(Object response) {

                    notifyActivity();
                }

                @Override
                public void onError(Throwable e, Object errorResponse) {
                    toast("Sorry, wasn't able to save your profile data");
                }
            });
        }
        // Must come after prepareEditor, which sets every row back to not clickable after
        // attaching its listener. This call makes the rows clickable again and shows the edit
        // icons.
        edit(true);

        return view;
    }



    @Override
    public void onStop() {
        SetStopped(true);
        // Commits any edits still pending in the transaction before the fragment leaves the
        // screen.
        sendUpdateIfUserChanged();
        super.onStop();
    }

    @Override
    public void onResume() {
        SetStopped(true);


        super.onResume();
    }

    /*
     * Receives the picture taken with the camera or chosen from the gallery
     * (both started with startActivityForResult()) and uploads it as the profile picture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks (any result other than RESULT_OK) and unrelated request codes
        // skip the upload and go straight to the super call.
        if((requestCode == TAKEPICTURE || requestCode == SELECT_PICTURE) && resultCode == Activity.RESULT_OK){

            try {
                Bitmap photo = null;
                if(requestCode == TAKEPICTURE){
                    // The camera result carries its bitmap in the "data" extra, the way
                    // ACTION_IMAGE_CAPTURE returns an image when no output Uri is given.
                    photo = (Bitmap) data.getExtras().get("data");
                } else if(requestCode == SELECT_PICTURE){

                    try {
                        // Decodes the full-size image from the returned content Uri. An
                        // OutOfMemoryError here shows a toast and returns early, before
                        // super.onActivityResult.
                        photo = MediaStore.Images.Media.getBitmap(m_Activity.getContentResolver(), data.getData());
                    } catch (OutOfMemoryError e) {
                        Toast.makeText(m_Activity, "Sorry, the choosen picture is too large.", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // The upload runs with the decoded bitmap and the logged-in user's full name. Only
                // a successful response updates the screen.
                APIServices.getInstance().UserServices
                        .uploadPicture(photo, Selsania.loggedInUser.getFullName(),
                                       new APIServices.ResponseCallback() {
                    @Override
                    public void onSuccess(Object response) {

                        try {
                            // Prefers the stored activity and falls back to getActivity(). Any
                            // exception from the tracker is caught so that a tracking failure
                            // cannot stop the display update below.
                            Activity act = m_Activity;
                            if(act == null){
                                act = getActivity();
                            }
                            if(act != null){
                                TrackerWrapperInterface t = ((Selsania) act.getApplication()).getTracker(
                                        Selsania.TrackerName.MIXPANEL_TRACKER);
                                t.track(act.getString(R.string.mixpanel_upload_profile_pic));
                            } else {
                                Log.e("Selsania_mixpanel", "Wasn't able to log user action : upload profile pic");
                            }
                        } catch(Exception ex){
                            Log.e("Selsania_mixpanel", "Wasn't able to log user action : upload profile pic", ex);
                        }




                        // The response is expected to be a JSONObject. Only the screen is
                        // refreshed from it; Selsania.loggedInUser is not replaced here.
                        User thisUser = new User((JSONObject) response );

                        // Refreshes the header image and fields from the returned user, then asks
                        // the menu activity to reload its copy of the user data.
                        displayUserdata(thisUser);

                        notifyActivity();
                    }

                    @Override
                    public void onError(Throwable e, Object errorResponse) {
                        // Upload errors are only logged; the previous picture stays on screen.
                        Log.e("SELSANIA_UPLOAD_PICTURE",
                                errorResponse != null ? errorResponse.toString() : "No error response", e);
                    }
                });


            } catch (FileNotFoundException e) {
                Log.e("UPLOAD PIC", "CHOOSE PIC FAILED", e);
            } catch (IOException e) {
                Log.e("UPLOAD PIC","CHOOSE PIC FAILED", e);
            }

        }
        // Reached for every request code except the early return on OutOfMemoryError.
        super.onActivityResult(requestCode, resultCode, data);


    }

    /**
     * Tells the hosting MenuActivity to refresh its user data. If the activity is not a
     * MenuActivity, the cast throws inside the try and the failure is only logged.
     */
    private void notifyActivity() {
        try {
            Activity act = m_Activity;
            if(act == null){
                act = getActivity();
            }
            if(act != null){
                ((MenuActivity) act).updateUserData();
            } else {
                Log.e("ProfileFragment", "Failed to update profile data in menu");
            }
        } catch(Exception ex){
            Log.e("ProfileFragment", "Failed to update profile data in menu", ex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

    }

    /**
     * This interface is used for the EditClickListener to notify the user about
     * the performed change.
     *
     */
    private interface PerformChangeInterface{

        /**
         * Receives the text confirmed with Ok, as a String.
         */
        public void change(Object value);
        /**
         * Returns the text to put back into the dialog's EditText after Cancel.
         */
        public String cancel(Object oldValue);
    }

    /**
     * This listener reacts to certain click events to perform the different editing tasks.
     *
     */
    private class EditClickListener implements View.OnClickListener {

        private PerformChangeInterface changer;
        private String oldValue;
        EditText valueText;
        AlertDialog dialog;
        public EditClickListener(String message, String title, String oldValue,
                PerformChangeInterface changer ){


            this.changer = changer;
            this.oldValue = oldValue;

            // With setCancelable(false), Back and outside taps do not close the dialog, so it ends
            // only through Ok or Cancel.
            AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
            builder.setCancelable(false);

            builder.setTitle(title);
            builder.setMessage(message);

            valueText = new EditText(m_Activity);
            // The initial text is the value captured when prepareEditor created this listener.
            valueText.setText(oldValue);
            builder.setView(valueText);


            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Passes the typed text as a String to the field's change handler.
                    EditClickListener.this.changer.change(valueText.getEditableText().toString());
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Every cancel handler in prepareEditor ignores its argument and returns the
                    // transaction's current value. Example: the saved name is "Ann", the user
                    // types "Bob" and cancels; the EditText is reset to "Ann", so the next opening
                    // shows the saved value.
                    valueText.setText(EditClickListener.this.changer.cancel(EditClickListener.this.oldValue));
                }
            });
            dialog = builder.create();
        }

        @Override
        public void onClick(View v) {
            // Opens the dialog built in the constructor.
            dialog.show();
        }
    }


    /**
     * Shared by every edit handler and by sendUpdateIfUserChanged. It is replaced in onCreateView
     * and again whenever loadData receives a profile. The change handlers check it for null; the
     * cancel handlers read it directly and need it set.
     */
    private User.UserChangeTransaction transact;

    /**
     * A listener class to intent "chooser", allowing the user to querry a picture to be choosen as profile image
     *TAKEPICTURE = 120;
        SELECT_PICTURE = 420;
     */
    private class PictureIntentChooser implements View.OnClickListener{

        AlertDialog dialog;
        public PictureIntentChooser(){
            AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
            LinearLayout dialogView = new LinearLayout(m_Activity);
            dialogView.setOrientation(LinearLayout.VERTICAL);

            Button takePic = new Button(m_Activity);
            takePic.setText("Take Picture");

            takePic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // create Intent to take a picture and return control to the calling application
                    Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                    takePictureIntent.putExtra("return-data", true);
                    // Calling the fragment's startActivityForResult routes the result to this
                    // fragment's onActivityResult.
                    startActivityForResult(takePictureIntent, TAKEPICTURE);
                    dialog.dismiss();
                }
            });

            Button choosePic = new Button(m_Activity);
            choosePic.setText("Choose Picture");

            choosePic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //choose a picture
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // The chooser lets the user pick which app supplies the image. The result's
                    // data Uri is decoded in the SELECT_PICTURE branch.
                    startActivityForResult(Intent.createChooser(intent, "Choose Picture"), SELECT_PICTURE);
                    dialog.dismiss();
                }
            });

            dialogView.addView(takePic);
            dialogView.addView(choosePic);
            builder.setView(dialogView);
            dialog = builder.create();
        }

        @Override
        public void onClick(View v) {
            dialog.show();
        }
    }

    /**
     * Fetches the logged-in profile and, on success, rebuilds all shared state: it commits the old
     * transaction, replaces Selsania.loggedInUser, opens a new transaction, sends tracking after a
     * Twitter flow, fills the views, binds the social rows and finishes with onPostReload.
     */
    private void loadData(){

        APIServices.getInstance().UserServices.getLoggedInProfile(new APIServices.ResponseCallback() {
            @Override
            public void onSuccess(Object response) {
                User thisUser = (User) response;

                // Runs before the user and the transaction are replaced, so edits pending in the
                // old transaction are committed rather than dropped when transact is reassigned
                // below.
                sendUpdateIfUserChanged();

                Selsania.loggedInUser = thisUser;

                transact = Selsania.loggedInUser.beginTransaction();
                if(transact != null){
                    // Same callbacks as the transaction opened in onCreateView: success refreshes
                    // the menu, failure shows a toast.
                    transact.setCallback(new APIServices.ResponseCallback() {
                        @Override
                        public void onSuccess(Object response) {

                            notifyActivity();
                        }

                        @Override
                        public void onError(Throwable e, Object errorResponse) {
                            toast("Sorry, wasn't able to save your profile data");
                        }
                    });
                }

                // Set by the Twitter connect, disconnect and connect-failure-free flows before
                // they reload. It sends the current handle (null after a disconnect) to the
                // tracker once; onPostReload clears it at the end of this callback.
                if (comeFromConnectTwitter)
                {
                    try {
                        TrackerWrapperInterface t = ((Selsania)
                                getActivity().getApplication()).getTracker(
                                        Selsania.TrackerName.MIXPANEL_TRACKER);
                        JSONObject props = new JSONObject();
                        props.put(getString(R.string.mixpanel_prop_twitter), thisUser.getTwitter());
                        t.track(getString(R.string.mixpanel_add_profile_info), props);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }

                // The order matters. Views are filled first, then the social rows get listeners
                // chosen by whether each account is linked in the new profile, and only then does
                // onPostReload clear the flags read above.
                displayUserdata(thisUser);
                setClickListener(thisUser);
                onPostReload();
            }

            @Override
            public void onError(Throwable e, Object errorResponse) {
                // On failure the previous values stay on screen, and the toast appears only while
                // an activity is attached.
                if (m_Activity != null) {
                    Toast.makeText(m_Activity, "Sorry, failed to load profile", Toast.LENGTH_LONG).show();
                }

            }
        }, true);

    }

    /**
     * Uses INVISIBLE rather than GONE, so hidden icons keep their space and the rows do not shift.
     * The Twitter and Facebook rows are not affected.
     */
    private void edit(boolean editable){
        int valueVisibility = editable ? View.VISIBLE: View.INVISIBLE;

        btn_edit_fullname.setVisibility(valueVisibility);
        fullnameLayout.setClickable(editable);

        btn_edit_about.setVisibility(valueVisibility);
        aboutLayout.setClickable(editable);

        btn_edit_location.setVisibility(valueVisibility);
        locationLayout.setClickable(editable);

        btn_edit_website.setVisibility(valueVisibility);
        websiteLayout.setClickable(editable);

        btn_edit_picture.setVisibility(valueVisibility);
    }

    @Override
    public void onAttach(Activity activity) {
        // Stored before super.onAttach so it is available to every later callback, including
        // onCreateView.
        this.m_Activity = activity;
        super.onAttach(activity);

    }


    /**
     * prepareEditor
     * prepares Listeners
     */
    private void prepareEditor() {



        fullnameLayout.setOnClickListener(new EditClickListener("Please enter your full name.",
                "Enter full name", fullnameText.getText().toString(), new PerformChangeInterface() {
            @Override
            public void change(Object value) {

                // Without a transaction, the confirmed text is dropped and the views keep their
                // old value. Otherwise the value goes into the transaction and the screen, a
                // tracking event is sent, and the edit is committed at once.
                if(transact != null){
                    transact.setFullName((String) value);
                    fullnameText.setText((String) value);
                    // The full name also appears in the header, so both views are updated.
                    headName.setText((String) value);
                    try {
                        TrackerWrapperInterface t = ((Selsania)
                                getActivity().getApplication()).getTracker(
                                        Selsania.TrackerName.MIXPANEL_TRACKER);
                        JSONObject props = new JSONObject();
                        props.put(getString(R.string.mixpanel_prop_fullname), (String) value);
                        t.track(getString(R.string.mixpanel_add_profile_info), props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Commits right away instead of waiting for onStop or loss of focus.
                    sendUpdateIfUserChanged();
                }
            }

            @Override
            public String cancel(Object oldValue) {

                // Restores the row from the transaction's stored value and returns the same value
                // for the dialog.
                fullnameText.setText(transact.getFullName());
                return transact.getFullName();
            }
        }));
        fullnameLayout.setClickable(false);
        // Same pattern as the name row, for the bio; no header view mirrors it.
        aboutLayout.setOnClickListener(new EditClickListener("Please enter your bio.",
                "Enter about", aboutText.getText().toString(),new PerformChangeInterface() {
            @Override
            public void change(Object value) {

                if(transact != null){
                    transact.setAbout((String) value);
                    aboutText.setText((String) value);

                    try {
                        TrackerWrapperInterface t = ((Selsania)
                                getActivity().getApplication()).getTracker(
                                        Selsania.TrackerName.MIXPANEL_TRACKER);
                        JSONObject props = new JSONObject();
                        props.put(getString(R.string.mixpanel_prop_about), (String) value);
                        t.track(getString(R.string.mixpanel_add_profile_info), props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendUpdateIfUserChanged();
                }
            }

            @Override
            public String cancel(Object oldValue) {

                aboutText.setText(transact.getAbout());
                return transact.getAbout();
            }
        }));
        aboutLayout.setClickable(false);
        // Same pattern as the name row, for the location.
        locationLayout.setOnClickListener(new EditClickListener("Please enter your location.",
                "Enter location", locationText.getText().toString(),new PerformChangeInterface() {
            @Override
            public void change(Object value) {

                if(transact != null){
                    transact.setLocation((String)value);
                    locationText.setText((String) value);
                    try {
                        TrackerWrapperInterface t = ((Selsania)
                                getActivity().getApplication()).getTracker(
                                        Selsania.TrackerName.MIXPANEL_TRACKER);
                        JSONObject props = new JSONObject();
                        props.put(getString(R.string.mixpanel_prop_location), (String) value);
                        t.track(getString(R.string.mixpanel_add_profile_info), props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendUpdateIfUserChanged();
                }
            }

            @Override
            public String cancel(Object oldValue) {

                locationText.setText(transact.getLocation());
                return transact.getLocation();
            }
        }));
        locationLayout.setClickable(false);
        // Same pattern as the name row, for the website.
        websiteLayout.setOnClickListener(new EditClickListener("Please enter your website.",
                "Enter website", websiteText.getText().toString(),new PerformChangeInterface() {
            @Override
            public void change(Object value) {

                if(transact != null){
                    transact.setWebsite((String) value);
                    websiteText.setText((String) value);
                    try {
                        TrackerWrapperInterface t = ((Selsania)
                                getActivity().getApplication()).getTracker(
                                        Selsania.TrackerName.MIXPANEL_TRACKER);
                        JSONObject props = new JSONObject();
                        props.put(getString(R.string.mixpanel_prop_website), (String) value);
                        t.track(getString(R.string.mixpanel_add_profile_info), props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendUpdateIfUserChanged();
                }
            }

            @Override
            public String cancel(Object oldValue) {

                websiteText.setText(transact.getWebsite());
                return transact.getWebsite();
            }
        }));
        websiteLayout.setClickable(false);
        // The picture icon keeps its own click listener; edit() only changes its visibility.
        btn_edit_picture.setOnClickListener(new PictureIntentChooser());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.view_profile_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Starts the Facebook link through SocialUtils. Success and failure are posted to the UI
     * thread, and both reload the profile so the row reflects the server state; a cancel does
     * nothing.
     */
    public void connectWithFacebook(View v){
        SocialUtils.connectWithFacebook(m_Activity, new SocialUtils.PostActionListener() {
            @Override
            public void actionSucceded(Object... args) {
                m_Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                        Toast.makeText(m_Activity, "Facebook connected", Toast.LENGTH_LONG).show();
                    }
                });

            }

            @Override
            public void actionCanceled() {

            }

            @Override
            public void actionFailed(@Nullable final Throwable e) {
                m_Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                        // A ResponseWrappingError carries the server response, which is logged
                        // before the exception itself.
                        if(e instanceof SocialUtils.ResponseWrappingError) {
                            Log.e("SELSANIA_FACEBOOK",
                                    String.valueOf(((SocialUtils.ResponseWrappingError) e).getResponse()));
                        }
                        Log.e("SELSANIA_FACEBOOK", "Facebook connection failed!", e);
                        Toast.makeText(m_Activity, "Facebook connection failed!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, Boolean.FALSE);
    }


    /**
     * Same flow as connectWithFacebook, for Twitter.
     */
    public void connectWithTwitter(View v){
        SocialUtils.connectWithTwitter(m_Activity, new SocialUtils.PostActionListener() {
            @Override
            public void actionSucceded(Object... args) {
                m_Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                        Toast.makeText(m_Activity, "Twitter connected", Toast.LENGTH_LONG).show();
                    }
                });

            }

            @Override
            public void actionCanceled() {

            }

            @Override
            public void actionFailed(@Nullable final Throwable e) {
                m_Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                        if(e instanceof SocialUtils.ResponseWrappingError){
                            Log.e("SELSANIA_TWITTER",
                                    String.valueOf(((SocialUtils.ResponseWrappingError)e).getResponse()));
                        }
                        Log.e("SELSANIA_TWITTERCONNTECT", "Twitter connection failed!", e);
                        Toast.makeText(m_Activity, "Twitter connection failed!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        // Set as soon as the flow starts, not when it finishes, so the next successful loadData
        // sends the Twitter tracking event whatever the outcome.
        comeFromConnectTwitter = true;
    }

    /**
     * Posts to the UI thread so callbacks on any thread can call it. It does nothing while no
     * activity is stored.
     */
    private void toast(final String message) {

        if (m_Activity != null) {
            m_Activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(m_Activity, message,
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Posts a new profile load to the UI thread. The catch covers only what loadData throws
     * synchronously; its response callback runs later, outside this try.
     */
    @Override
    public void reload() {

        if (m_Activity != null) {
            m_Activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        loadData();
                    }
                    catch(IllegalStateException ex) {
                        Log.e("Selsania.channels.autoreload", ex.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Reports the flag set through SetStopped.
     */
    @Override
    public boolean IsStopped() {
        return stopped;
    }

    /**
     * Fields whose new value is null are left unchanged, except that the header name and user ID
     * are hidden. Example: if the old profile had location "Berlin" and the new one has null, the
     * row still shows "Berlin".
     */
    private void displayUserdata(User thisUser) {
        if(thisUser.getFullName() == null) {
            headName.setVisibility(View.GONE);
        }
        else {
            fullnameText.setText(thisUser.getFullName());
            headName.setText(thisUser.getFullName());
            fullnameLayout.setVisibility(View.VISIBLE);
            headName.setVisibility(View.VISIBLE);
        }
        if(thisUser.getAbout() != null) {
            aboutText.setText(thisUser.getAbout());
            aboutLayout.setVisibility(View.VISIBLE);
        }
        if(thisUser.getLocation() != null) {
            locationText.setText(thisUser.getLocation());
            locationLayout.setVisibility(View.VISIBLE);
        }
        if(thisUser.getWebsite() != null) {
            websiteText.setText(thisUser.getWebsite());
            websiteLayout.setVisibility(View.VISIBLE);
        }
        if(thisUser.getEmail() == null) {
            headUserID.setVisibility(View.GONE);
        }
        else {
            headUserID.setText(
                    thisUser.getEmail()
            );
            headUserID.setVisibility(View.VISIBLE);
        }


        if(thisUser.getTwitter() != null) {
            headUserID.setText("@" + thisUser.getTwitter());
            headUserID.setVisibility(View.VISIBLE);
            twitterLayout.setVisibility(View.VISIBLE);
            twitterLayout.setClickable(true);
            twitterText.setText("@" + thisUser.getTwitter());
        }
        else {
            // Without a handle the row shows the connect label; its visibility is left as the
            // layout or an earlier call set it.
            twitterText.setText(R.string.btn_twitter_connect);
        }
        if(thisUser.getFacebook() != null){
            facebookText.setText(thisUser.getFacebook());
            facebookLayout.setVisibility(View.VISIBLE);
        }
        else {
            facebookText.setText(R.string.btn_facebook_connect);
        }

        // The image loads asynchronously. The spinner is shown now and hidden by either callback;
        // on error the previous image stays.
        if(thisUser.getImageURL() != null){

            headImageProgress.setVisibility(View.VISIBLE);
            thisUser.getImage(new APIServices.ResponseCallback() {
                @Override
                public void onSuccess(Object response) {

                    headImage.setImageBitmap((Bitmap)response);
                    headImageProgress.setVisibility(View.GONE);
                }

                @Override
                public void onError(Throwable e, Object errorResponse) {

                    Log.e("ProfileView", "Couldn't load image", e);
                    headImageProgress.setVisibility(View.GONE);
                }
            });
        }



    }

    /**
     * Set by the connect and disconnect flows just before they reload, and both are cleared in
     * onPostReload after loadData has read them.
     */
    private  boolean comeFromConnectFacebook = false;
    private  boolean comeFromConnectTwitter = false;

    /**
     * For each service, binds the row either to a disconnect confirmation, when the profile has a
     * non-empty account value, or to the connect flow otherwise. loadData calls it after each
     * load, so a finished connect or disconnect swaps the binding on the next reload.
     */
    private void setClickListener(User thisUser)
    {
        if(!TextUtils.isEmpty(thisUser.getTwitter())) {
            twitterLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_Activity);

                    // Setting Dialog Title
                    alertDialog.setTitle("Disconnect Twitter Account");

                    // Setting Dialog Message
                    alertDialog.setMessage("Do you really want to disconnect your twitter account from your selsania profile?");

                    // Setting Positive "Yes" Button
                    alertDialog.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    // The server unlinks the account first; local credentials are
                                    // cleared only on success.
                                    APIServices.getInstance().UserServices
                                            .twitterDisconnect(new APIServices.ResponseCallback() {
                                        @Override
                                        public void onSuccess(Object params) {

                                            // After the server disconnects, the stored Twitter
                                            // credentials are cleared and login_provider is reset
                                            // to 0, and commit() writes synchronously.
                                            SharedPreferences preferences = Selsania
                                                    .getAppContext().getSharedPreferences(
                                                            "com.selsania.login",
                                                            Context.MODE_PRIVATE);
                                            SharedPreferences.Editor edit = preferences.edit();
                                            edit.putString(
                                                    "twitter_oauth_token",
                                                    null);
                                            edit.putString(
                                                    "twitter_oauth_secret",
                                                    null);
                                            edit.putInt("login_provider",
                                                        0);
                                            edit.commit();

                                            // Logs the local Twitter session out and reloads, so
                                            // the row is rebound to the connect flow.
                                            comeFromConnectTwitter = true;
                                            SocialUtils.logoutTwitter(m_Activity);
                                            reload();
                                            toast("Twitter has been disconnected successfully.");
                                        }

                                        @Override
                                        public void onError(Throwable e, Object errorResponse) {
                                            // Reloads anyway so the row shows whatever the server
                                            // still holds.
                                            comeFromConnectTwitter = true;
                                            reload();
                                            toast("Wasn't able to disconnect twitter.");
                                            Log.e("SELSANIA_PROFILE", "Wasn't able to disconnect twitter", e);
                                        }
                                    });
                                }
                            });

                    // Setting Negative "NO" Button
                    alertDialog.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {

                                // Does nothing; the dialog button closes the dialog.
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    // Showing Alert Message
                    alertDialog.create().show();
                }
            });
        } else {
            twitterLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // reload() and toast() both post to the UI thread themselves, so these
                    // callbacks need no thread handling of their own.
                    SocialUtils.connectWithTwitter(m_Activity, new SocialUtils.PostActionListener() {
                        @Override
                        public void actionSucceded(Object... args) {
                            comeFromConnectTwitter = true;
                            reload();
                            toast("Twitter has been connected successfully.");
                        }

                        @Override
                        public void actionFailed(@Nullable Throwable e) {
                            // On failure, any partial Twitter session is logged out. A JSONObject
                            // error response with a "message" field is shown to the user; other
                            // failures get a generic toast.
                            reload();
                            SocialUtils.logoutTwitter(m_Activity);
                            if(e != null && e instanceof  SocialUtils.ResponseWrappingError) {
                                Object errorResponse = ((SocialUtils.ResponseWrappingError) e).getResponse();
                            if ( errorResponse != null
                                    && errorResponse instanceof JSONObject)
                            {

                                JSONObject responseData = (JSONObject) errorResponse;
                                responseData.optInt("error_no");
                                String message = responseData.optString("message");
                                if (message != null)
                                {
                                    toast(message);
                                }
                            }
                                Log.e("SELSANIA_PROFILE",
                                        "Wasn't able to connect twitter" +
                                                ((SocialUtils.ResponseWrappingError) e).getResponse(), e);
                            } else {
                                toast("Failed to connect with Twitter");
                                Log.e("SELSANIA_PROFILE", "Wasn't able to connect twitter", e);
                            }
                        }

                        @Override
                        public void actionCanceled() {

                        }
                    });

                }
            });
        }

        // Same structure as the Twitter rows, for Facebook.
        if(!TextUtils.isEmpty(thisUser.getFacebook())) {
            facebookLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_Activity);

                    // Setting Dialog Title
                    alertDialog.setTitle("Disconnect Facebook Account");

                    // Setting Dialog Message
                    alertDialog.setMessage("Do you really want to disconnect your facebook account from your selsania profile?");

                    // Setting Positive "Yes" Button
                    alertDialog.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    APIServices.getInstance().UserServices
                                            .facebookDisconnect(new APIServices.ResponseCallback() {
                                        @Override
                                        public void onSuccess(Object params) {

                                            // Clears the stored Facebook token and resets
                                            // login_provider to 0. commit() writes synchronously
                                            // before the SDK session is closed.
                                            SharedPreferences preferences = Selsania
                                                    .getAppContext().getSharedPreferences(
                                                            "com.selsania.login",
                                                            Context.MODE_PRIVATE);
                                            SharedPreferences.Editor edit = preferences.edit();
                                            edit.putString(
                                                    "facebook_acess_token",
                                                    null);
                                            edit.putInt("login_provider",
                                                    0);
                                            edit.commit();
                                            comeFromConnectFacebook = true;
                                            Log.d("PROFILE_DISPLAY","FACEBOOK DISCONNECTED");
                                            // Closing with closeAndClearTokenInformation also
                                            // removes the SDK's cached token, so the next connect
                                            // asks for a fresh login.
                                            Session curr  = Session.getActiveSession();
                                            if(curr != null){
                                                curr.closeAndClearTokenInformation();
                                            }
                                            reload();
                                            toast("Facebook has been disconnected successfully.");

                                        }

                                        @Override
                                        public void onError(Throwable e, Object errorResponse) {
                                            reload();
                                            toast("Wasn't able to disconnect facebook.");
                                            Log.e("SELSANIA_PROFILE", "Wasn't able to disconnect facebook", e);
                                        }
                                    });


                                }
                            });

                    // Setting Negative "NO" Button
                    alertDialog.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    // Showing Alert Message
                    alertDialog.create().show();
                }
            });
        } else {
            facebookLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only an opened session leads to a server connect with its access token;
                    // every other state change is ignored.
                    Session.StatusCallback sessionStatusCallback = new Session.StatusCallback() {
                        @Override
                        public void call(final Session session, SessionState state, Exception exception) {

                            if (state.isOpened()) {

                                APIServices.getInstance().UserServices
                                        .facebookConnect(session.getAccessToken(),
                                                new APIServices.ResponseCallback() {
                                            @Override
                                            public void onSuccess(Object object) {
                                                Log.d("PROFILE_DISPLAY", "FACEBOOK CONNECTED");
                                                comeFromConnectFacebook = true;
                                                reload();
                                                toast("Successfully connected with facebook");
                                            }

                                            @Override
                                            public void onError(Throwable e, Object errorResponse) {

                                                // If the server refuses the link, the local Facebook
                                                // session is logged out so it does not stay open.
                                                SocialUtils.logoutFacebook();

                                                if(errorResponse != null) {
                                                    Log.d("PROFILE_SOCIAL", errorResponse.toString());
                                                    if ( errorResponse != null
                                                            && errorResponse instanceof JSONObject)
                                                    {

                                                        JSONObject responseData = (JSONObject) errorResponse;
                                                        responseData.optInt("error_no");
                                                        String message = responseData.optString("message");
                                                        if (message != null)
                                                        {
                                                            toast(message);
                                                        }
                                                    }
                                                }
                                                reload();
                                                Log.e("SELSANIA_SOCIAL","Not connected " + errorResponse, e);
                                                // Shown after any server message toast above, so the
                                                // user may see two toasts in a row.
                                                toast("Failed to connect with facebook");
                                            }
                                        });
                            }
                        }
                    };

                    // Provided by FacebookAuthFragment; it drives the session and reports changes
                    // to the callback above.
                    authFacebook(sessionStatusCallback);
                }
            });
        }
    }

    /**
     * Losing focus commits pending edits, the same as onStop.
     */
    @Override
    public void isFocused(boolean focused) {
        if (!focused)
        {
            sendUpdateIfUserChanged();
        }
    }

    /**
     * Called at the end of a successful load. It clears both flags so tracking is sent only once
     * per flow, then starts a ReloadingAgainTask for this fragment.
     */
    @Override
    public void onPostReload() {

        comeFromConnectFacebook = false;
        comeFromConnectTwitter = false;
        new ReloadableFragment.ReloadingAgainTask(this).execute(new Void[0]);
    }

    /**
     * Receiver callback: a connection is back, so the notice is hidden.
     */
    @Override
    public void networkAvailable() {
        networkStatus.setVisibility(View.GONE);
    }

    @Override
    public void networkUnavailable() {
        networkStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Commits only when the transaction reports changes, so repeated calls after an unchanged
     * commit do nothing. Results arrive through the callback set when the transaction was opened;
     * only a missing session is reported here, as an immediate toast.
     */
    public void sendUpdateIfUserChanged() {

        if (transact != null) {
            if (transact.isChanged()) {
                try {
                    transact.commit();
                } catch (APIServices.NoValidSessionException e) {
                    Toast.makeText(m_Activity, "Sorry, wasn't able to save your profile data",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }


}
