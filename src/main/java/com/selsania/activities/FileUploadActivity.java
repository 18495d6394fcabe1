/*
 * Activity that uploads a video chosen by the caller: onCreate takes the content Uri and stream
 * title from the launching Intent, shows the progress fragment, passes the opened stream to the
 * APIServices upload call and then calls onBackPressed at once. Upload state appears in system
 * notifications rather than in the activity: id 0 carries the progress bar, id 1 the finished
 * message and id 2 the failure, and each result cancels id 0 first. The callback keeps its own
 * references to the activity and the NotificationManager, so it can still post notifications and
 * toasts after the activity has left the screen.
 */
package com.selsania.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.selsania.R;
import com.selsania.ui.ProgressFragment;
import com.selsania.util.APIServices;

import java.io.FileNotFoundException;

import org.json.JSONObject;

public class FileUploadActivity extends FragmentActivity {

    private static final int REQUEST_VIDEO_CAPTURE = 42;
    private static final int CHOSE_VIDEO = 23;
    private Uri fileUri;
    private boolean doRecord = false;
    private ProgressFragment progress;
    private boolean firstCall = true;
    private String stream_name; // Stream title

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        fileUri = getIntent().getParcelableExtra("file_uri");
        stream_name = getIntent().getStringExtra("stream_name");
        setContentView(R.layout.activity_file_upload);

        progress = (ProgressFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fileupload_progress);

        progress.showProgress(true, null);

        doUpload(fileUri);

        // Called right after the upload starts, so the user returns to the previous screen while
        // the callback keeps reporting through notifications.
        onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.file_upload, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void doUpload(Uri fileUri) {
        try {
            final Notification.Builder notifi = new Notification.Builder(this);
            notifi.setContentTitle("Upload Video to selsania.com").setSmallIcon(android.R.drawable.stat_sys_upload);

            final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            final FileUploadActivity activity = this;

            // openInputStream throws FileNotFoundException for a Uri that cannot be opened; it is
            // caught below, and then no upload starts and no notification is posted.
            APIServices.getInstance().DataServices.uploadVideo(this.getContentResolver().openInputStream(fileUri), stream_name, new APIServices.ResponseCallbackProgress() {
                public void onSuccess(Object data) {
                    if (data != null) {
                        try {

                            Log.d("UPLOAD", ((JSONObject)data).toString());

                        } catch (Exception e) {
                            onError(e, null);
                        }
                    }
                    manager.cancel(0);
                    Notification noti = new Notification.Builder(activity)
                            .setContentTitle("Video Upload to selsania.com done")
                            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                            .build();

                    manager.notify(1, noti);
                    Toast.makeText(FileUploadActivity.this, "File has been uploaded", Toast.LENGTH_LONG).show();

                }

                public void onError(Throwable error, Object errorResponse) {
                    // Falls back to the exception message; a JSON error body with a message field
                    // replaces it, while a missing field or a non-JSON body silently keeps the
                    // fallback.
                    String reason = error.getMessage();

                    if (errorResponse != null) {
                        try {
                            reason = ((JSONObject) errorResponse).getString("message");
                        } catch (Exception ex) {
                        }
                    }

                    manager.cancel(0);
                    Notification noti = new Notification.Builder(activity)
                            .setContentTitle("Video Upload to selsania.com failed")
                            .setSmallIcon(android.R.drawable.stat_sys_warning)
                            .build();
                    manager.notify(2, noti);
                    Toast.makeText(FileUploadActivity.this, reason, Toast.LENGTH_LONG).show();
                    activity.finish();
                    Log.e("UPLOAD", reason, error);
                }

                public void onProgress(int current, int total) {
                    // setProgress takes the maximum first, so current 30 and total 120 show the
                    // bar a quarter full; the same builder is rebuilt and posted again under id 0
                    // to update it in place.
                    notifi.setProgress(total, current, false);
                    manager.notify(0, notifi.build());
                }
            });

            // Posts the first upload notification under id 0, the id that onProgress updates and
            // that both outcomes cancel.
            manager.notify(0, notifi.build());
        } catch (final FileNotFoundException e) {
            Log.e("UPLOAD", e.getMessage(), e);
        }
    }

}
