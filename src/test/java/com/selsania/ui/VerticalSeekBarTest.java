/*
 * Touch events are fed straight to a 20x200 VerticalSeekBar with a maximum of 40. The test checks
 * that height maps to progress counted from the bottom, that out-of-range heights are clamped, and
 * that a disabled bar ignores touches.
 */
package com.selsania.ui;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {

    private static void touch(VerticalSeekBar bar, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        bar.onTouchEvent(event);
        event.recycle();
    }

    /** Bottom is 0, top is the maximum, and the listener (the zoom) hears every change. */
    @Test
    public void touchHeightMapsToProgressFromTheBottom() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication());
        bar.layout(0, 0, 20, 200);
        bar.setMax(40);
        final int[] heard = {-1};
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                heard[0] = progress;
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        touch(bar, MotionEvent.ACTION_DOWN, 50);
        // A touch at y=50 is a quarter of the way down the 200-pixel bar, so three quarters of 40
        // gives progress 30. The listener hears the same value.
        assertEquals(30, bar.getProgress());
        assertEquals(30, heard[0]);
        touch(bar, MotionEvent.ACTION_MOVE, 0);
        assertEquals(40, bar.getProgress());
        touch(bar, MotionEvent.ACTION_UP, 260);
        // y=260 lies below the bar's bottom edge, so progress is clamped to 0.
        assertEquals(0, bar.getProgress());

        bar.setEnabled(false);
        touch(bar, MotionEvent.ACTION_DOWN, 100);
        // Once the bar is disabled, the touch at y=100, which would give 20, leaves the progress
        // at 0.
        assertEquals(0, bar.getProgress());
    }
}
