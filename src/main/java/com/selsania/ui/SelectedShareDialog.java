/*
 * Lets the user share a message and link through Facebook or Twitter, either from a chooser grid
 * or directly with one tap. The chooser keeps a list of share targets, Facebook at index 0 and
 * Twitter at index 1, and the grid shows them in that order. The constructor arguments are stored
 * in the fragment's arguments so that a framework-recreated chooser rebuilds its targets in
 * onCreate. Facebook bypasses the edit dialog and opens a web feed dialog. Twitter shows an
 * editable text dialog and posts its current text, then dismisses itself and, unless in one-tap
 * mode, the chooser.
 */
package com.selsania.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.selsania.R;
import com.selsania.util.SocialUtils;

import java.util.ArrayList;

import org.brickred.socialauth.android.SocialAuthError;

/**
 * In one-tap mode the chooser has no view of its own and only serves as owner for a directly
 * opened target.
 */
public class SelectedShareDialog extends DialogFragment {

    private Activity ctx;
    /**
     * When true, onCreateView returns no view and the Twitter dialog leaves the chooser open after
     * posting.
     */
    private Boolean oneTap = false;
    private GridView thumbnailListView;
    private View dialogView;
    /**
     * Positions matter: openFb uses index 0, openTwitter index 1, and grid clicks use the clicked
     * position.
     */
    private ArrayList<ShareDialog> dialogs = new ArrayList<>();

    /** Used by the framework to recreate the chooser (e.g. on rotation) from its arguments. */
    public SelectedShareDialog() {
    }

    /**
     * The Twitter text is the message with the link appended directly, without a separator.
     */
    public SelectedShareDialog(String prefilledMessage, String link, @Nullable Boolean leaveContext) {
        Bundle args = new Bundle();
        args.putString("prefilledMessage", prefilledMessage);
        args.putString("link", link);
        args.putSerializable("leaveContext", leaveContext);
        setArguments(args);
        dialogs.add(new FacebookShareDialog(prefilledMessage, link, leaveContext));
        dialogs.add(new TwitterShareDialog(this, prefilledMessage + link));
    }

    /**
     * oneTap is stored in the arguments too, so a recreated chooser keeps the mode.
     */
    public SelectedShareDialog(String prefilledMessage, String link, @Nullable Boolean leaveContext, Boolean oneTap) {
        this(prefilledMessage, link, leaveContext);
        this.oneTap = oneTap;
        getArguments().putSerializable("oneTap", oneTap);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the framework: the targets are built again from the arguments.
        if (dialogs.isEmpty() && getArguments() != null) {
            Bundle args = getArguments();
            dialogs.add(new FacebookShareDialog(args.getString("prefilledMessage"), args.getString("link"), (Boolean) args.getSerializable("leaveContext")));
            dialogs.add(new TwitterShareDialog(this, args.getString("prefilledMessage") + args.getString("link")));
            // Without the key, oneTap keeps its default of false.
            if (args.containsKey("oneTap"))
                oneTap = (Boolean) args.getSerializable("oneTap");
        }
    }

    /**
     * The Facebook target overrides show, so the manager and tag are ignored and the web feed
     * dialog opens at once.
     */
    public void openFb(Activity ctx) {
        this.ctx = ctx;
        ShareDialog dialog = dialogs.get(0);
        dialog.show(getFragmentManager(), getTag());
    }

    /**
     * Forces one-tap mode so the chooser stays open after the tweet; the activity's fragment
     * manager is used because this chooser may never have been added itself.
     */
    public void openTwitter(Activity ctx) {
        this.oneTap = true;
        this.ctx = ctx;
        ShareDialog dialog = dialogs.get(1);
        dialog.show(this.ctx.getFragmentManager(), "selsania_selectedshare_url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Returning null gives the DialogFragment no content view.
        if (oneTap) return null;

        getDialog().setTitle("Share your Stream");

        dialogView = inflater.inflate(R.layout.dialog_share, container);
        thumbnailListView = (GridView) dialogView.findViewById(R.id.shareDialogThumblist);
        // ctx was set in onAttach, which runs before onCreateView.
        thumbnailListView.setAdapter(new ShareListAdapter(ctx, dialogs, SelectedShareDialog.this));

        thumbnailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ShareDialog dialog = dialogs.get(position);
                // Lets a recreated target find this chooser again.
                dialog.setTargetFragment(SelectedShareDialog.this, 0);
                dialog.show(getFragmentManager(), getTag());
            }
        });
        return dialogView;
    }

    @Override
    public void onAttach(Activity act) {
        this.ctx = act;
        super.onAttach(act);
    }

    /**
     * Shows each share target's icon and provider name; item ids are simply positions.
     */
    private static class ShareListAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public Activity activity;
        private ArrayList<ShareDialog> thumbnailList;
        private ShareDialog currentThumbnail;
        private DialogFragment parent;

        public ShareListAdapter(Activity ctx, ArrayList<ShareDialog> shareDialogs, DialogFragment parent) {
            this.activity = ctx;
            this.thumbnailList = shareDialogs;
            this.parent = parent;
        }

        @Override
        public int getCount() {
            return thumbnailList.size();
        }

        @Override
        public Object getItem(int position) {
            return thumbnailList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // reuse views
            if (view == null) {
                // Only a new view is inflated and given a holder; a recycled view already carries
                // its holder as a tag.
                inflater = activity.getLayoutInflater();
                view = inflater.inflate(R.layout.dialog_share_thumbnail, null);

                // Set a holder for the child views
                final ViewHolder holder = new ViewHolder();

                // initiate text views
                holder.text = (TextView) view.findViewById(R.id.dialog_share_thumbnail_text);
                holder.text.setText("");

                // image view
                holder.image = (ImageView) view.findViewById(R.id.dialog_share_thumbnail_image);
                holder.image.setImageBitmap(null);

                // name of the service
                holder.name = (TextView) view.findViewById(R.id.dialog_share_thumbnail_name);
                holder.name.setText("");

                // Store the holder with the view.
                view.setTag(holder);
                // This placeholder is set once per new view and never replaced.
                holder.text.setText("No Data");
            }

            // Binds icon and name from the target at this position; currentThumbnail holds the
            // last bound target.
            if (thumbnailList.size() > 0) {
                currentThumbnail = thumbnailList.get(position);

                final ViewHolder holder = (ViewHolder) view.getTag();
                holder.image.setImageResource(currentThumbnail.iconID);
                holder.name.setText(currentThumbnail.provider);
            }
            return view;
        }

        // ## Accelerating performance with view holder pattern
        private static class ViewHolder
        {
            public TextView text;
            public ImageView image;

            public TextView name;
        }
    }

    public class FacebookShareDialog extends ShareDialog {

        private static final String provider = "Facebook";
        private static final String SUCESSFULLY_POSTED = "Story posted";
        private static final String FAILED_TO_POST = "Posting failed";
        private Boolean leaveContext;
        private String message;
        private String link;

        public FacebookShareDialog(String prefilledMessage, String link, @Nullable Boolean leaveContext) {
            super(prefilledMessage, provider, R.drawable.facebook_button);

            this.message = prefilledMessage;
            this.link = link;
            this.leaveContext = leaveContext;
        }

        /**
         * Facebook posts through the web feed dialog, so the edit dialog's button never reaches
         * this method.
         */
        @Override
        protected void share(String message) {
        }

        @Override
        public void show(FragmentManager fragmentManager, String tag) {
            // Replaces DialogFragment's show, so this target is never added to a fragment manager.
            shareViaDialog();
        }

        private void shareViaDialog() {
            WebDialog.FeedDialogBuilder feedDialog;
            Session session = Session.getActiveSession();
            // With an open Facebook session the feed dialog uses it; otherwise the builder is
            // created without a session.
            if (session != null && session.isOpened()) {
                feedDialog = new WebDialog.FeedDialogBuilder(ctx, session);
            } else {
                feedDialog = new WebDialog.FeedDialogBuilder(ctx);
            }

            feedDialog.setName("Selsania");
            feedDialog.setCaption("Watch me on Selsania");
            feedDialog.setLink(link);
            feedDialog.setDescription(message);

            feedDialog.setPicture("https://pbs.twimg.com/profile_images/456845293942632448/Vra-olC_.png");

            feedDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {
                @Override
                public void onComplete(Bundle values, FacebookException error) {
                    // ctx is read from the enclosing chooser when the dialog completes, not when
                    // it was opened.
                    final Activity activityCtx = ctx;
                    if (error == null) {
                        // When the story is posted, echo the success
                        final String postId = values.getString("post_id");
                        // A success toast appears only when the result carries a post id; a
                        // completion without one shows nothing.
                        if (postId != null) {
                            Toast.makeText(activityCtx, SUCESSFULLY_POSTED, Toast.LENGTH_SHORT).show();

                        }
                    } else if (error instanceof FacebookOperationCanceledException) {
                        // User clicked the "x" button, nothing to report
                    } else {
                        // Generic, ex: network error
                        Toast.makeText(activityCtx.getApplicationContext(), FAILED_TO_POST, Toast.LENGTH_SHORT).show();
                    }

                }
            });
            feedDialog.build().show();
        }
    }

    /**
     * Twitter target. It posts whatever text is currently in the edit field.
     */
    // static (with its chooser as owner): Android refuses to show a non-static member fragment
    public static class TwitterShareDialog extends ShareDialog {
        private static final String provider = "Twitter";

        private static final String TWEET_POSTED = "Tweet posted";
        private static final String TWEET_FAILED = "Tweet failed or canceled";

        /**
         * Supplies the activity for posting and the chooser to dismiss; set by the constructor or
         * resolved in onAttach.
         */
        private SelectedShareDialog owner;

        /** Used by the framework to recreate the dialog (e.g. on rotation); onAttach finds its owner. */
        public TwitterShareDialog() {
            super(null, provider, R.drawable.twitter_button);
        }

        public TwitterShareDialog(SelectedShareDialog owner, String prefilledMessage) {
            super(prefilledMessage, provider, R.drawable.twitter_button);
            this.owner = owner;
        }

        @Override
        public void onAttach(Activity act) {
            super.onAttach(act);
            // Recreated: opened from the chooser, that is its target; opened on its own (openTwitter),
            // it gets an owner in one-tap mode for the new activity. The edited text comes back
            // with the dialog's saved view state.
            if (owner == null && getTargetFragment() instanceof SelectedShareDialog) {
                owner = (SelectedShareDialog) getTargetFragment();
            } else if (owner == null) {
                owner = new SelectedShareDialog();
                owner.oneTap = true;
                owner.ctx = act;
            }
        }

        @Override
        protected void share(String message) {
            // owner.ctx must be set by now, either by the chooser's onAttach, openTwitter, or
            // onAttach here.
            SocialUtils.postOnTwitter(owner.ctx, shareText.getEditableText().toString(), new SocialUtils.PostActionListener() {
                @Override
                public void actionSucceded(Object... result) {
                    // The listener's thread is not assumed, so the toast and dismissals are posted
                    // to the activity's UI thread.
                    owner.ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(owner.ctx, TWEET_POSTED, Toast.LENGTH_LONG).show();
                            dismiss();

                            // In chooser mode the chooser closes together with this dialog; in
                            // one-tap mode only this dialog closes.
                            if (!owner.oneTap) {
                                owner.dismiss();
                                owner.oneTap = false;
                            }
                        }
                    });
                }

                @Override
                public void actionFailed(@Nullable final Throwable e) {
                    owner.ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(owner.ctx, TWEET_FAILED, Toast.LENGTH_LONG).show();
                            if (e != null && e instanceof SocialAuthError)
                                Log.d("SELSANIA_TWITTER", TWEET_FAILED, ((SocialAuthError) e).getInnerException());
                            else
                                Log.e("SELSANIA_TWITTER", TWEET_FAILED, e);
                            dismiss();

                            if (!owner.oneTap) {
                                owner.dismiss();
                                owner.oneTap = false;
                            }
                        }
                    });
                }

                // A canceled post leaves the dialog open with its text, without a toast.
                @Override
                public void actionCanceled() {
                }
            });
        }
    }

    /**
     * Base for all targets: provider name and icon feed the chooser grid, and the edit dialog
     * hands its text to share.
     */
    private static abstract class ShareDialog extends DialogFragment {
        public final String provider;
        public final int iconID;
        private String message;
        private View dialogView;
        private Button shareButton;
        protected TextView shareText;

        /**
         * Private, yet usable by the nested subclasses because they share the top-level class.
         */
        private ShareDialog(String prefilledMessage, String provider, int iconID) {
            this.message = prefilledMessage;
            this.provider = provider;
            this.iconID = iconID;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            getDialog().setTitle("Share via " + provider);
            dialogView = inflater.inflate(R.layout.dialog_socialshare, container);
            shareButton = (Button) dialogView.findViewById(R.id.socialshare_sharebutton);
            shareText = (TextView) dialogView.findViewById(R.id.socialshare_sharetext);
            // A recreated Twitter dialog has a null message here.
            shareText.setText(message);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the text at click time, so user edits to the prefilled message are
                    // what gets shared.
                    String message = shareText.getEditableText().toString();
                    share(message);
                }
            });

            return dialogView;
        }

        protected abstract void share(String message);

    }
}
