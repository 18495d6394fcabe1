package com.selsania.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selsania.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Plays the video whose percent-encoded address is the "url" extra (a live HLS stream or a
 * recorded video).
 */
public class VideoplayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);

        String url = getIntent().getStringExtra("url");
        // The caller passes null when it could not encode the address: nothing to play.
        if (url == null) {
            finish();
            return;
        }
        try {
            url = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("VideoplayerActivity", "Failed to decode the video url", e);
        }

        VideoView video = (VideoView) findViewById(R.id.videoplayer_video);
        video.setMediaController(new MediaController(this));
        video.setVideoURI(Uri.parse(url));
        video.start();
    }
}
