package com.selsania.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The camera preview surface of the streaming screen; its holder is handed to nanoStream.
 */
public class StreamPreview extends SurfaceView {

    public StreamPreview(Context context) {
        super(context);
    }

    public StreamPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StreamPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
