package com.selsania.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsania.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Android Dialog Window that provides a list of the apps on the device
 * which can send out plain text messages.
 */
public class ShareDialog extends DialogFragment {

    private ArrayList<AppThumbnail> thumbnailList = new ArrayList<AppThumbnail>(); // List with Thumbnails of applications
    private GridView thumbnailListView; // View for Application Thumbnails

    private View dialogView; // Base view of the Dialog
    /**
     * Null means no filtering. An empty list hides every app and leads to the empty layout.
     */
    private ArrayList<String> filteredApps = null; // List of Apps to be shown
    private String msg = ""; // Message Body of the Message
    private String subject = null; // Subject of the Message

    /**
     * Display the Share Dialog
     *
     * @param msg message-body to send out.
     * @param subject subject of the message.
     * @param fm Fragment Manager
     * @param tag Tag/Name of the Dialog.
     */
    public void share(String msg, String subject, FragmentManager fm, String tag) {
        // Set before show() so that the click handler built in onCreateView sends these values.
        this.msg = msg;
        this.subject = subject;
        show(fm, tag);
    }

    public void setPackageFilter(ArrayList<String> filtered) {
        this.filteredApps = filtered;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated by the framework (e.g. on rotation) gets its message and filter back.
        if(savedInstanceState != null) {
            msg = savedInstanceState.getString("msg");
            subject = savedInstanceState.getString("subject");
            filteredApps = savedInstanceState.getStringArrayList("filteredApps");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("msg", msg);
        outState.putString("subject", subject);
        outState.putStringArrayList("filteredApps", filteredApps);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setTitle("Share with...");
        dialogView = inflater.inflate(R.layout.dialog_share, container);

        thumbnailListView = (GridView) dialogView.findViewById(R.id.shareDialogThumblist);

        // Collect a list of compatible Sharing-Programs on this Phone
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Activities resolving ACTION_SEND with type text/plain and CATEGORY_DEFAULT are the
        // candidates. One package can appear once per matching activity.
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(sendIntent, 0);

        thumbnailList.clear(); // A dialog shown again builds its list anew.
        for(ResolveInfo info: list) {
            String packagename = info.activityInfo.packageName;

            try {
                Drawable icon = getActivity().getPackageManager().getApplicationIcon(packagename);

                AppThumbnail thumb = new AppThumbnail();
                thumb.setPackagename(packagename);
                thumb.setActivityName(info.activityInfo.name);
                thumb.setDisplayName(info.loadLabel(getActivity().getPackageManager()).toString());

                thumb.setIcon(icon); // kept as a drawable: icons are often adaptive or vector drawables

                if(filteredApps != null) {
                    if(filteredApps.contains(packagename))
                        thumbnailList.add(thumb);
                }
                else
                    thumbnailList.add(thumb);
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // With no app left after filtering, the dialog shows the empty layout with a 10 px padding
        // on every side.
        if(thumbnailList == null || thumbnailList.isEmpty()) {
            dialogView = inflater.inflate(R.layout.dialog_share_empty, container);
            int pad = 10;
            dialogView.setPadding(pad, pad, pad, pad);
        }
        else {
            // Tell the Adapter to enumerate all apps.
            AppListAdapter adapter = new AppListAdapter(getActivity(), thumbnailList);
            thumbnailListView.setAdapter(adapter);

            // If an item in the list was clicked.
            thumbnailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The hidden thumbnail text holds the package name (set in
                    // AppListAdapter.getView), so it is read back from the row rather than from
                    // the position.
                    TextView packagename = (TextView) view.findViewById(R.id.dialog_share_thumbnail_text);
                    String app = packagename.getText().toString();

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // Without setPackage the system could route the intent to a different app or
                    // show its own chooser.
                    sendIntent.setPackage(app); // Make sure we target the right program.
                    // A package can list several activities; the tapped entry's one receives the text.
                    sendIntent.setClassName(app, thumbnailList.get(position).getActivityName());
                    sendIntent.putExtra(Intent.EXTRA_TEXT, msg);

                    // A null subject leaves EXTRA_SUBJECT out entirely, not set to an empty value.
                    if(subject != null)
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                    getActivity().startActivity(sendIntent);
                    getDialog().dismiss();
                }
            });
        }

        return dialogView;
    }

    private static class AppThumbnail {
        private Drawable icon;			// Icon of the application
        private String packagename;		// Technical name of the package
        private String displayName;		// Pretty-Name
        private String activityName;	// Activity of the package that receives the text

        public Drawable getIcon() { return icon; }
        public String getPackagename() { return packagename; }

        public void setIcon(Drawable i) { icon = i; }
        public void setPackagename(String p)  { packagename = p; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String displayName) { this.displayName = displayName; }
        public String getActivityName() { return activityName; }
        public void setActivityName(String activityName) { this.activityName = activityName; }
    }

    /** Adapter that holds all displayed components */
    private static class AppListAdapter extends BaseAdapter {

        public Activity activity; 						// View-container
        private AppThumbnail currentThumbnail; 			// Current focused Thumbnail
        private ArrayList<AppThumbnail> thumbnailList; 	// List of Thumbnails
        public LayoutInflater inflater; 				// Inflater for Layout XMLS

        public AppListAdapter(Activity activity, ArrayList<AppThumbnail> thumbnails) {
            this.activity = activity;
            this.thumbnailList = thumbnails;
        }

        @Override
        public int getCount() { return thumbnailList.size(); }

        @Override
        public Object getItem(int position) { return thumbnailList.get(position); }

        /**
         * Positions double as ids, so ids are only stable while the list is not reordered.
         */
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi=convertView;
            if(convertView==null) {
                inflater = activity.getLayoutInflater();
                vi = inflater.inflate(R.layout.dialog_share_thumbnail, null);

                ViewHolder holder = new ViewHolder();

                holder.text = (TextView)vi.findViewById(R.id.dialog_share_thumbnail_text);
                holder.text.setText("");

                holder.image=(ImageView)vi.findViewById(R.id.dialog_share_thumbnail_image);
                holder.image.setImageBitmap(null);

                holder.name = (TextView)vi.findViewById(R.id.dialog_share_thumbnail_name);
                holder.name.setText("");

                vi.setTag(holder);

                // Placeholder text stays visible only if the list turns out to be empty.
                holder.text.setText("No Data");
            }

            if(thumbnailList.size() > 0) {
                currentThumbnail = thumbnailList.get(position);

                ViewHolder holder = (ViewHolder) vi.getTag();
                holder.image.setImageDrawable(currentThumbnail.getIcon());

                // The package name goes into the text view that the click handler reads back.
                holder.text.setText(currentThumbnail.getPackagename());
                holder.name.setText(currentThumbnail.getDisplayName());
            }
            return vi;
        }

        /** The Holder of components  */
        private static class ViewHolder{
            public TextView text;
            public TextView name;
            public ImageView image;
        }
    }
}
