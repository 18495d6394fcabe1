/*
 * Fills each row of a list of video JSON objects with a title, creator name, date, duration, live
 * label and a screen-wide 16:9 thumbnail, and wires row clicks to the video player and the share
 * button to ShareDialog. Thumbnails come from an in-memory LRU cache keyed by thumbnail URL, or
 * are downloaded by DownloadImageTask, which is handed the same cache. The constructor registers
 * the adapter with the shared NetworkStateReceiver, and the connection flag those callbacks keep
 * decides whether a row click opens the player. freeSpace undoes that registration, recycles the
 * cached bitmaps and empties the list.
 */
package com.selsania.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsania.R;
import com.selsania.Selsania;
import com.selsania.activities.MenuActivity;
import com.selsania.activities.VideoplayerActivity;
import com.selsania.util.BlockingClickListener;
import com.selsania.util.DownloadImageTask;
import com.selsania.util.NetworkStateReceiver;
import com.selsania.util.TrackerWrapperInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter For Video-Lists, showing each of the videos thumbnail
 * and creator/subject information.
 *
 */
public class VideolistAdapter extends ArrayAdapter<JSONObject> implements NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * Not read anywhere; the share button is always shown.
     */
    private static final boolean ENABLE_SHARE_BUTTON = true;

    Context mContext;
    int layoutResourceId;
    List<JSONObject> data = null;
    private boolean isConnected = true;
    /**
     * Static and overwritten by every constructor call, so all adapters share the size computed
     * last; 350 and -1 only hold until the first adapter is built.
     */
    private static int THUMBNAIL_HEIGHT = 350;
    private static int THUMBNAIL_WIDTH = -1;
    DownloadImageTask task = null;
    public ImageView shareBtn = null;
    private boolean isMyVideos = true; // default
    private NetworkStateReceiver networkStateReceiver;

    // Caching components.
    private LruCache<String, Bitmap> mMemoryCache;  // LRU Caching for images.
    /**
     * Holds the thumbnail view of the row bound most recently in getView; each row's own view is
     * passed to loadImage directly.
     */
    public ImageView thumbnailView = null;


    /**
     * Create new video list adapter.
     *
     * @param mContext Context from which the Adapter is called.
     * @param data Dataset with videos to be put into the list.
     * @param isMyVideos If this adapter is used to Show Recorded Videos.
     */
    public VideolistAdapter(Context mContext, List<JSONObject> data, boolean isMyVideos) {
        // The backing list given to ArrayAdapter is the same object kept in data, so ArrayAdapter
        // operations and direct reads of data see one list.
        super(mContext, R.layout.list_element_video, data);
        this.mContext = mContext;
        this.layoutResourceId = R.layout.list_element_video;
        this.data = data;

        this.isMyVideos = isMyVideos;

        // Use an eighth of the available heap (in KB) for the image cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Runtime.maxMemory is in bytes, so the budget is counted in KB: a 256 MB heap gives
        // 262144 KB and a cache of 32768 KB.
        final int cacheSize = maxMemory / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                // Sizes each bitmap in KB to match the budget; with LruCache's default sizeOf
                // every entry would count as 1.
                return bitmap.getByteCount() / 1024;
            }
        };

        Display display;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        // Calculate the Width and height to be displayed from the System.
        final Point size = new Point();
        display.getSize(size);
        THUMBNAIL_WIDTH = size.x;
        // Integer math keeps a 16:9 box: a 1080-pixel-wide screen gives 1080 * 9 / 16 = 607 pixels
        // of height, the fraction dropped.
        THUMBNAIL_HEIGHT = THUMBNAIL_WIDTH * 9 / 16;

        networkStateReceiver = NetworkStateReceiver.getInstance();
        // The adapter stays registered until freeSpace removes it.
        networkStateReceiver.addListener(this);
    }

    /** Free Space by emptying viewlist (thumbnails), and stop listening for network changes. */
    public void freeSpace() {
        networkStateReceiver.removeListener(this);
        // Clean up every memory intensive item in our data list

        for(JSONObject item : data) {
            try {

                // Items without a thumbnail, or with an empty one, have no cache entry and are
                // skipped.
                if(item.has("thumbnail") && !item.getString("thumbnail").equals("")) {

                    String path = item.getString("thumbnail");
                    final Bitmap pic = mMemoryCache.get(path);
                    mMemoryCache.remove(path);
                    // The entry is removed before its bitmap is recycled, so the cache no longer
                    // hands it out; a recycled bitmap still found in the cache is caught by the
                    // isRecycled check in getView.
                    if (pic != null)
                        pic.recycle();
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        // Cleared only now: data is the adapter's own list, so clear() empties it too.
        clear();
        data.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list hands back used rows, so every view below is set on each call, including
        // clearing the image when a video has no thumbnail.
        if (convertView == null) {
            // mContext must be an Activity here, and again when the share dialog is shown.
            final LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }

        final JSONObject video = data.get(position);
        final TextView titleText = (TextView) convertView.findViewById(R.id.list_element_video_title);
        final TextView liveText = (TextView) convertView.findViewById(R.id.list_element_video_live);
        final TextView durationText = (TextView) convertView.findViewById(R.id.list_element_video_duration);
        final ImageButton shareBtn = (ImageButton) convertView.findViewById(R.id.list_element_video_share);
        final TextView nameText = (TextView) convertView.findViewById(R.id.list_element_video_name);
        final TextView dateText = (TextView) convertView.findViewById(R.id.list_element_video_date);
        thumbnailView = (ImageView) convertView.findViewById(R.id.list_element_video_thumbnail);
        thumbnailView.setLayoutParams(new RelativeLayout.LayoutParams(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT));
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        TextView positionText = (TextView) convertView.findViewById(R.id.list_element_video_position);
        // The row's position is written to its own text view, which loadImage passes on together
        // with the position to DownloadImageTask.
        positionText.setText(position+"");

        shareBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final ConnectivityManager ccm =
                        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                ccm.getActiveNetworkInfo();
                String share_url="";

                try {
                    // watch_page wins over url when both exist; a JSONException leaves share_url
                    // empty, which leads to the error toast.
                    if (video.has("watch_page"))
                        share_url = video.getString("watch_page");
                    else if (video.has("url"))
                        share_url = video.getString("url");

                } catch (final JSONException e) {
                    e.printStackTrace();
                }

                if(!share_url.equals("")) {
                    String msg;
                    String subject;
                    // isMyVideos picks which pair of message and subject strings is used; the URL
                    // is appended after a space.
                    if(isMyVideos) {
                        msg = mContext.getString(R.string.myvideo_share_msg) + " " + share_url;
                        subject = mContext.getString(R.string.myvideo_share_msg_subject);
                    }
                    else {
                        msg = mContext.getString(R.string.recentvideo_share_msg) + " " + share_url;
                        subject = mContext.getString(R.string.recentvideo_share_msg_subject);
                    }

                    ShareDialog share = new ShareDialog();
                    // Each click builds a new dialog; share stores the message and subject before
                    // showing it.
                    share.share(msg, subject, ((Activity) mContext).getFragmentManager(), "selsania_share_video");

                }
                else
                    Toast.makeText(mContext, R.string.error_myvideo_no_share_url, Toast.LENGTH_LONG).show();
            }
        });

        try {
            String name = "";
            String title = "";

            // The name comes from a top-level name, or else from creator.name; an empty top-level
            // name also falls through to the creator.
            if (video.has("name"))
                name = video.getString("name");

            if (name.isEmpty() && video.has("creator")) {
                final JSONObject creator = video.getJSONObject("creator");
                if (creator.has("name"))
                    name = creator.getString("name");
            }

            // Any name with the guest_ prefix is shown as Guest, for example guest_1234.
            if (name.startsWith("guest_")) {
                name = "Guest";
            }

            if (video.has("title"))
                title = video.getString("title");

            // The literal string null counts as no title, so such a video by a guest gets the
            // title Video from Guest.
            if (title.isEmpty() || title.equalsIgnoreCase("null"))
                title = "Video from " + name;

            // Lists of recorded videos hide the name line; other lists show the resolved name.
            if(!isMyVideos)
                nameText.setText(name);
            else
                nameText.setVisibility(View.GONE);

            titleText.setText(title);
            // Date & Duration
            boolean dateParsed = false;
            String created_at = null;
            final Date d = new Date(0);
            final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");

            // Later checks override earlier ones: created_at wins over updated_at, and for a live
            // video date_time wins over both, keeping the earlier choice when it is absent.
            if (video.has("updated_at"))
                created_at = video.getString("updated_at");
            if (video.has("created_at"))
                created_at = video.getString("created_at");
            if (video.has("live") && video.getBoolean("live"))
                created_at = video.optString("date_time", created_at);

            // The four parsers differ only in how the zone suffix is read: as a general time zone,
            // as an RFC 822 offset such as +0100, as a literal Z or as a literal lowercase z; the
            // last two read the time as UTC.
            if (created_at != null) {
                final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));

                final DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                df2.setTimeZone(TimeZone.getTimeZone("UTC"));

                final DateFormat df3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                df3.setTimeZone(TimeZone.getTimeZone("UTC"));

                final DateFormat df4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'z'");
                df4.setTimeZone(TimeZone.getTimeZone("UTC"));

                // Each empty catch just moves on to the next format, so the first format that
                // parses decides the date.
                try {
                    d.setTime(df.parse(created_at).getTime());
                    dateParsed = true;
                } catch (Exception e) {
                }
                if (!dateParsed) {
                    try {
                        d.setTime(df2.parse(created_at).getTime());
                        dateParsed = true;
                    } catch (Exception e) {
                    }
                    if (!dateParsed) {
                        try {
                            d.setTime(df3.parse(created_at).getTime());
                            dateParsed = true;
                        } catch (Exception e) {
                        }
                        if (!dateParsed) {
                            try {
                                d.setTime(df4.parse(created_at).getTime());
                                dateParsed = true;
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                if(dateParsed){
                    // Formatting uses the device's default locale and time zone, so the UTC time
                    // is shown converted to local time.
                    final DateFormat dfDate = DateFormat.getDateInstance(DateFormat.LONG);
                    final DateFormat dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);

                    final String date = dfDate.format(d);
                    final String time = dfTime.format(d);

                    // Other Items
                    dateText.setText(date +  " - " + time);
                }
            }

            if(!dateParsed){
                // A missing or unparsable date shows this fixed text instead of a blank and logs
                // an error.
                dateText.setText("01. January 1970 - 00:00");
                Log.e(getClass().getName(), "Failed to parse video creation date and time.");
            }
            // The duration is stored as seconds on a calendar set to midnight of today; the
            // lenient calendar carries the overflow into minutes and hours, so 3725 seconds reads
            // as 01:02:05 and 125 seconds as 02:05. Durations of a day or more roll into the next
            // day and only the remainder shows.
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // isNull is true for a missing key or a JSON null, and optInt gives 0 for a value that
            // is not a number, so all three cases show a zero duration.
            if (!video.isNull("duration")) {
                calendar.set(Calendar.SECOND, video.optInt("duration"));
            } else {
                calendar.set(Calendar.SECOND, 0);
            }

            // Durations below one hour leave the normalized hour at 0
            if (calendar.get(Calendar.HOUR_OF_DAY) == 0)
                sdf.applyLocalizedPattern("mm:ss");
            else
                sdf.applyLocalizedPattern("HH:mm:ss");
            durationText.setText(sdf.format(calendar.getTime()));

            String videoUrl="";

            // Live videos play from hls_url, others from url; the label becomes visible for every
            // live video, and its text is set to Live only when the video has a creator.
            if (video.has("live") && video.getBoolean("live")) {
                if(video.has("creator"))
                    liveText.setText("Live");

                liveText.setVisibility(TextView.VISIBLE);
                if (video.has("hls_url"))
                    videoUrl = video.getString("hls_url");

            } else {
                liveText.setVisibility(TextView.GONE);
                if (video.has("url"))
                    videoUrl = video.getString("url");
            }
            // Without a URL the row still gets a listener, which replaces any listener left from
            // the row's previous use, and shows an error toast.
            if (!videoUrl.equals(""))
                convertView.setOnClickListener(new MyVideoClickListener(videoUrl));
            else {
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Toast.makeText(mContext, R.string.error_myvideo_no_video_url, Toast.LENGTH_LONG).show();
                    }
                });
            }

            if(video.has("thumbnail") && !video.getString("thumbnail").equals("")) {
                // Fetch Image from Cache (if not found, download it and save for future use)
                if(mMemoryCache.get(video.getString("thumbnail")) == null) {
                    loadImage(thumbnailView, video.getString("thumbnail"), positionText, position);
                }
                else
                {
                    Bitmap old = mMemoryCache.get(video.getString("thumbnail"));
                    if(!old.isRecycled())
                        thumbnailView.setImageBitmap(old);
                    else {
                        mMemoryCache.remove(video.getString("thumbnail"));
                        loadImage(thumbnailView, video.getString("thumbnail"), positionText, position);
                    }
                }
            }
            else
                thumbnailView.setImageBitmap(null); // a recycled row may still show another video's thumbnail
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Download Image from remote URL and write it into an ImageView contained
     * in the flow of UI elements.
     *
     * @param thumbnailView Target imageView.
     * @param imgUrl URL of the image.
     * @param positionText Positiontext of the text.
     * @param positon Position of the item (within the list).
     */
    public synchronized void loadImage(ImageView thumbnailView, String imgUrl, TextView positionText, int positon) {
        // Each call starts a new task on the thread pool executor, so downloads run in parallel;
        // the task field keeps only the latest one. The task gets the target size and the shared
        // cache.
        task = new DownloadImageTask(thumbnailView, positionText, positon, THUMBNAIL_HEIGHT, THUMBNAIL_WIDTH, mMemoryCache);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgUrl);
    }

    @Override
    public void networkAvailable() {
        // The flag set by these callbacks is read by MyVideoClickListener on each row click.
        isConnected = true;
    }

    @Override
    public void networkUnavailable() {
        isConnected = false;
    }

    /** Clickhandler for Click-Events on the Element View */
    private class MyVideoClickListener extends BlockingClickListener {
        private final String vidUrl;

        /**
         * Create a new click listener
         *
         * @param vidUrl Url of the target video to be clicked and shown.
         */
        public MyVideoClickListener(final String vidUrl) {
            this.vidUrl = vidUrl;
        }

        @Override
        public void onBlockingClick(final View view) {
            // While offline a click does nothing and shows no message.
            if (isConnected) {
                String url = null;
                try {
                    // The player receives the URL percent-encoded, so for example a slash becomes
                    // %2F and a colon %3A.
                    url = URLEncoder.encode(vidUrl, "utf-8");
                } catch (final UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Mixpanel Tracking
                try {
                    // Requires mContext to be a MenuActivity whose application is Selsania.
                    final TrackerWrapperInterface t = ((Selsania) ((MenuActivity) mContext).getApplication()).
                            getTracker(Selsania.TrackerName.MIXPANEL_TRACKER);
                    final JSONObject props = new JSONObject();
                    // The tracked event carries the encoded URL under the property named by the
                    // string resource.
                    props.put(mContext.getString(R.string.mixpanel_prop_url), url);
                    t.track(mContext.getString(R.string.mixpanel_watch_video), props);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
                final Intent i = new Intent(mContext, VideoplayerActivity.class);

                i.putExtra("url", url);

                mContext.startActivity(i);
            }
        }
    }
}
