package com.selsania;

import static org.junit.Assert.assertNotNull;

import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Every layout of the app inflates, with the view and fragment classes it names. activity_main
 * binds its share panel's onClick to MainActivity while inflating; MainActivityTest inflates it there.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        for (Field layout : R.layout.class.getFields()) {
            // Library layouts (com_facebook_..., com_mixpanel_...) are the libraries' own.
            if (layout.getName().equals("activity_main") || layout.getName().startsWith("com_")) continue;
            // A host of its own each: layouts reuse the ids of their fragments.
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            try {
                assertNotNull(activity.getLayoutInflater().inflate(layout.getInt(null), new FrameLayout(activity), false));
            } catch (RuntimeException e) {
                throw new AssertionError(layout.getName(), e);
            }
        }
    }
}
