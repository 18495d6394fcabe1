/*
 * Loads a bitmap from a URL off the UI thread and turns it into a fixed-size thumbnail.
 * doInBackground decodes the first URL's stream, yielding null on any failure. onPostExecute
 * scales the result, sets it on the ImageView only if positionText still reads this task's
 * position, and caches it in the shared LruCache under that URL. onCancelled uses the kept decode
 * Options to request that decoding stop.
 */
package com.selsania.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    TextView positionText;
    int position;
    BitmapFactory.Options option;
    String urldisplay;
    private int THUMBNAIL_WIDTH;
    private int THUMBNAIL_HEIGHT;
    private LruCache<String, Bitmap> mMemoryCache;


    public DownloadImageTask(ImageView bmImage, TextView positionText, int positon, int height, int width, LruCache<String, Bitmap> mMemoryCache) {
        this.bmImage = bmImage;
        this.position = positon;
        this.positionText = positionText;
        this.THUMBNAIL_WIDTH = width;
        this.THUMBNAIL_HEIGHT = height;
        this.mMemoryCache = mMemoryCache;
    }

    protected Bitmap doInBackground(String... urls) {
        // Kept in a field because onPostExecute needs it as the cache key.
        urldisplay = urls[0];
        Bitmap bitmap = null;
        try {
            URLConnection con = new URL(urldisplay).openConnection();
            InputStream in = con.getInputStream();
            option = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeStream(in, null, option);
            in.close();
        } catch (Exception e) {
            if (e != null && e.getMessage() != null)
                Log.e("Error", e.getMessage(), e);
            else if (e != null)
                e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onCancelled() {
        if (option != null)
            option.requestCancelDecode();
        super.onCancelled();
    }

    protected void onPostExecute(Bitmap result) {

        if (result != null) {
            try {
                // Scales to exactly the thumbnail size without keeping the aspect ratio.
                Bitmap shownBitmap = Bitmap.createScaledBitmap(result, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, true);
                // positionText must hold a String of digits; otherwise parsing throws, the catch
                // below logs it, and the thumbnail is neither shown nor cached.
                if (position == Integer.parseInt((String) positionText.getText()))
                    bmImage.setImageBitmap(shownBitmap);
                mMemoryCache.put(urldisplay, shownBitmap);
            } catch (OutOfMemoryError e1) {
                Log.e("Error", e1.getMessage());
                e1.printStackTrace();
            } catch (Exception e1) {
                Log.e("Error", e1.getMessage());
                e1.printStackTrace();
            }
        }
    }
}
