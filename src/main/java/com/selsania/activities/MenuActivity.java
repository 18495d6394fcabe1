/*
 * Runs the home screen that follows login. onCreate builds the drawer rows, each a
 * DrawerMenuElement whose click() swaps the fragment in R.id.menu_content through showFragment,
 * opens the settings or logs out. The four fragment rows reuse whatever fragment the fragment
 * manager already holds, so a recreated activity keeps its screen. A TrackingService exists only
 * between onResume and onPause. loadSoloStream chains two API callbacks, stream start and then
 * chat room lookup, before opening MainActivity on the UI thread; the failures it catches end in
 * showStartError, which hides the progress overlay again.
 */
package com.selsania.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsania.R;
import com.selsania.Selsania;
import com.selsania.services.TrackingService;
import com.selsania.ui.FocusListeningFragment;
import com.selsania.ui.InvitationListFragment;
import com.selsania.ui.MyVideoListFragment;
import com.selsania.ui.ProfileFragment;
import com.selsania.ui.ProgressFragment;
import com.selsania.ui.RecentVideoListFragment;
import com.selsania.util.APIServices;
import com.selsania.util.BlockingClickListener;
import com.selsania.util.DrawerMenuDistanceElement;
import com.selsania.util.DrawerMenuElement;
import com.selsania.util.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen after login. A drawer switches between the channel list, the live and recent
 * videos, the user's videos and the profile, and opens the settings or logs out. While it is
 * shown, the location is sent as heartbeats.
 */
public class MenuActivity extends FragmentActivity {
    private static final String TAG = "MenuActivity";
    /**
     * Request code used when MainActivity is started for the solo stream; its result arrives in
     * onActivityResult under this code.
     */
    private static final int REQUEST_STOP_STREAM_MSG = 1002;
    // Same interval and distance as MainActivity's location updates.
    private static final long TRACKING_TIME_IN_MS = 30000;
    private static final float TRACKING_RANGE_IN_M = 0;

    private DrawerLayout drawerLayout;
    private View drawer;
    private View contentLayout;
    /**
     * Shared progress overlay: showProgress(show, contentLayout) fades contentLayout while a
     * request runs.
     */
    private ProgressFragment progress;
    private TextView userName;
    private ImageView userImage;
    /**
     * Non-null only while the activity is resumed and a session existed at that onResume.
     */
    private TrackingService trackingService;
    /**
     * The fragment last placed in R.id.menu_content. showFragment compares against it to skip a
     * repeated switch and to tell the old fragment that it lost focus.
     */
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        drawerLayout = (DrawerLayout) findViewById(R.id.menu_drawer_layout);
        drawer = findViewById(R.id.menu_drawer);
        contentLayout = findViewById(R.id.menu_content);
        // Declared in the layout; the list fragments look it up by the same id.
        progress = (ProgressFragment) getSupportFragmentManager().findFragmentById(R.id.invitation_progress_fragment);
        userName = (TextView) findViewById(R.id.menu_drawer_user_name);
        userImage = (ImageView) findViewById(R.id.menu_drawer_user_image);

        // Together with onOptionsItemSelected, this turns the action bar's home button into the
        // drawer toggle.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // A recreated activity gets the fragment it showed back from the fragment manager.
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.menu_content);
        // Each of the four rows gets the restored fragment when it has that row's type, or else a
        // fresh one, so at most one row reuses an instance. For example, after a rotation on the
        // profile, the profile row gets the restored fragment and the three lists are new.
        Fragment invitationList = currentFragment instanceof InvitationListFragment ? currentFragment : new InvitationListFragment();
        Fragment recentVideoList = currentFragment instanceof RecentVideoListFragment ? currentFragment : new RecentVideoListFragment();
        Fragment myVideoList = currentFragment instanceof MyVideoListFragment ? currentFragment : new MyVideoListFragment();
        Fragment profile = currentFragment instanceof ProfileFragment ? currentFragment : new ProfileFragment();

        // The order of the adds is the row order, because the click listener indexes this list by
        // the clicked position.
        final List<DrawerMenuElement> elements = new ArrayList<DrawerMenuElement>();
        elements.add(new FragmentMenuElement(getString(R.string.title_activity_invitation_list), invitationList));
        elements.add(new FragmentMenuElement(getString(R.string.title_activity_recentvideos_list), recentVideoList));
        elements.add(new FragmentMenuElement(getString(R.string.title_activity_myvideos_list), myVideoList));
        elements.add(new FragmentMenuElement(getString(R.string.title_menu_profile), profile));
        elements.add(new DrawerMenuDistanceElement());
        elements.add(new DrawerMenuElement(getString(R.string.drawer_settings)) {
            @Override
            public void click() {
                startActivity(new Intent(MenuActivity.this, PreferenceActivity.class));
            }
        });
        elements.add(new DrawerMenuElement(getString(R.string.drawer_logout)) {
            @Override
            public void click() {
                logout();
            }
        });

        ListView drawerList = (ListView) findViewById(R.id.menu_drawer_list);
        // A row shows its element's toString(), which is the label.
        drawerList.setAdapter(new ArrayAdapter<DrawerMenuElement>(this, R.layout.drawer_list_item, elements));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Runs the row's action first, then closes the drawer for every row, the settings
                // and logout rows included.
                elements.get(position).click();
                drawerLayout.closeDrawer(drawer);
            }
        });

        // Fills the drawer header as soon as the activity is created.
        updateUserData();

        // Only a first creation shows the channel list. A recreated activity leaves the restored
        // fragment in place, and currentFragment already points to it.
        if (currentFragment == null) {
            showFragment(invitationList);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A new service is built on every resume with the current session. When there is none,
            // the exception leaves trackingService null and onPause skips it.
            trackingService = new TrackingService(TRACKING_TIME_IN_MS, TRACKING_RANGE_IN_M,
                    APIServices.getInstance().getSession(), APIServices.getInstance().getAPIUrl());
        } catch (APIServices.NoValidSessionException e) {
            Log.i(TAG, "No session, the location is not tracked", e);
        }
    }

    @Override
    protected void onPause() {
        // Stopping the service and dropping the reference here means the next onResume always
        // starts a fresh one.
        if (trackingService != null) {
            trackingService.stopTracking();
            trackingService = null;
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button opens and closes the drawer.
        if (item.getItemId() == android.R.id.home) {
            // Toggles the drawer: it closes when open and opens when closed.
            if (drawerLayout.isDrawerOpen(drawer)) {
                drawerLayout.closeDrawer(drawer);
            } else {
                drawerLayout.openDrawer(drawer);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * REQUEST_STOP_STREAM_MSG comes back when a stream started here or in the channel list
     * ends; the fragments' own requests (camera, gallery, Facebook) are routed to them by super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super passes the requests that fragments started on to those fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the logged-in user's name and picture in the drawer, at once and again when the
     * profile has been reloaded from the API (which holds a picture the user has just uploaded).
     */
    public void updateUserData() {
        APIServices.getInstance().UserServices.getLoggedInProfile(new APIServices.ResponseCallback() {
            @Override
            public void onSuccess(Object response) {
                User user = (User) response;
                userName.setText(user.getFullName());
                // The picture is requested only when the profile has an image URL. A user without
                // one keeps the image the layout sets, and a failed load only logs.
                if (user.getImageURL() != null) {
                    user.getImage(new APIServices.ResponseCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            userImage.setImageBitmap((Bitmap) response);
                        }

                        @Override
                        public void onError(Throwable e, Object errorResponse) {
                            Log.i(TAG, "Failed to load the user picture", e);
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable e, Object errorResponse) {
                Log.i(TAG, "Failed to load the profile", e);
            }
        }, true);
    }

    /**
     * Starts the user's own stream: start a solo stream, fetch its chat room, then open
     * MainActivity for REQUEST_STOP_STREAM_MSG, as the channel list does for a channel.
     */
    public void loadSoloStream(View view) {
        // The progress is shown before the request. It is hidden again in the Runnable after
        // MainActivity starts, or in showStartError on a failure.
        progress.showProgress(true, contentLayout);
        try {
            APIServices.getInstance().ChannelServices.startSoloStream(new APIServices.ResponseCallback() {
                @Override
                public void onSuccess(Object response) {
                    try {
                        // All four values come from the "streams" object. A missing key throws
                        // JSONException, which the catch below hands to this callback's onError.
                        final JSONObject streams = ((JSONObject) response).getJSONObject("streams");
                        final String stream_token = streams.getString("token");
                        final String rtmp_url = streams.getString("rtmp_endpoint");
                        final String rtmp_stream_id = streams.getString("rtmp_stream_id");
                        final String watchUrl = streams.getString("url");
                        // The chat room is looked up by the stream's token under the "stream"
                        // type; an error here also goes to showStartError.
                        APIServices.getInstance().ChannelServices.GetChatRoom("stream", stream_token, new APIServices.ResponseCallback() {
                            @Override
                            public void onSuccess(Object response) {
                                // The chat room is optional; the stream opens without one.
                                String _chat_room = "";
                                try {
                                    // When "chat_messages" or "room" is missing, the room stays
                                    // the empty string and the stream still starts.
                                    _chat_room = ((JSONObject) response).getJSONObject("chat_messages").getString("room");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                final String chat_room = _chat_room;
                                // runOnUiThread runs the Runnable at once when called on the UI
                                // thread, and otherwise posts it there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(MenuActivity.this, MainActivity.class);
                                        intent.putExtra("stream_name", rtmp_stream_id);
                                        intent.putExtra("url", rtmp_url);
                                        intent.putExtra("channel", "private");
                                        // The screen name is read from Selsania.loggedInUser at
                                        // the moment the intent is built.
                                        intent.putExtra("screen_name", Selsania.loggedInUser.getFullName());
                                        intent.putExtra("channel_name", "My Channel");
                                        intent.putExtra("shareable_url", watchUrl);
                                        intent.putExtra("isSolo", true);
                                        intent.putExtra("stream_token", stream_token);
                                        intent.putExtra("chat_room", chat_room);
                                        // The progress is hidden only after the activity has been
                                        // started, so the overlay covers the whole start sequence.
                                        startActivityForResult(intent, REQUEST_STOP_STREAM_MSG);
                                        progress.showProgress(false, contentLayout);
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable e, Object errorResponse) {
                                showStartError(e, errorResponse);
                            }
                        });
                    } catch (JSONException e) {
                        // Routed to this callback's own onError, so a malformed answer is reported
                        // like a server error, with the answer passed as the response.
                        onError(e, response);
                    } catch (UnsupportedEncodingException e) {
                        onError(e, response);
                    }
                }

                @Override
                public void onError(Throwable e, Object errorResponse) {
                    showStartError(e, errorResponse);
                }
            });
        } catch (JSONException e) {
            // startSoloStream can throw before any callback runs. These catches report that case
            // the same way, with no server response.
            showStartError(e, null);
        } catch (UnsupportedEncodingException e) {
            showStartError(e, null);
        } catch (IllegalStateException e) {
            // No session.
            showStartError(e, null);
        }
    }

    /**
     * Hides the progress, lets the rows be clicked again and shows the server's "message", or
     * else the exception's.
     */
    private void showStartError(Throwable e, Object response) {
        progress.showProgress(false, contentLayout);
        BlockingClickListener.unblock();
        String errorMessage;
        try {
            // A null or non-JSON response, or one without "message", fails the cast or the lookup.
            // The message then falls back to the exception's own text.
            errorMessage = ((JSONObject) response).getString("message");
        } catch (Exception e1) {
            errorMessage = e.getMessage();
        }
        Log.e(TAG, "Failed to start the stream", e);
        AlertDialog.Builder error = new AlertDialog.Builder(this);
        error.setTitle("Sorry!");
        error.setIcon(android.R.drawable.ic_dialog_alert);
        error.setMessage(errorMessage);
        // The button has no action of its own; pressing it just closes the dialog.
        error.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // If show() throws, the same message is shown as a long toast instead.
        try {
            error.show();
        } catch (Exception e1) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces the shown fragment, telling the one left and the one entered about the switch.
     */
    private void showFragment(Fragment fragment) {
        // The same instance means nothing changes, so clicking the current row neither commits a
        // transaction nor toggles focus.
        if (fragment == currentFragment) {
            return;
        }
        // The old fragment loses focus before the transaction and the new one gains it right
        // after. commit() is asynchronous, so isFocused(true) may run before the new fragment's
        // view exists.
        if (currentFragment instanceof FocusListeningFragment) {
            ((FocusListeningFragment) currentFragment).isFocused(false);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_content, fragment).commit();
        currentFragment = fragment;
        if (fragment instanceof FocusListeningFragment) {
            ((FocusListeningFragment) fragment).isFocused(true);
        }
    }

    /**
     * Ends the session, forgets the saved login and goes back to the start screen.
     */
    private void logout() {
        // The new-task and clear-task flags empty the back stack, so Back on the start screen
        // cannot return here. finish() ends this instance.
        APIServices.getInstance().UserServices.logout(this);
        Intent intent = new Intent(this, StartScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Drawer entry that shows one of the menu's fragments.
     */
    private class FragmentMenuElement extends DrawerMenuElement {
        /**
         * The same instance is shown every time this row is picked, so fields the fragment keeps
         * outside its view survive switching away and back.
         */
        private final Fragment fragment;

        FragmentMenuElement(String label, Fragment fragment) {
            super(label);
            this.fragment = fragment;
        }

        @Override
        public void click() {
            // Goes through showFragment, so picking the row already shown does nothing.
            showFragment(fragment);
        }
    }
}
