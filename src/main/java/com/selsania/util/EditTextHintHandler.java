/*
 * Clears an EditText's hint when it is touched or gains focus, and restores the hint from the
 * resource id when focus leaves.
 */
package com.selsania.util;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class EditTextHintHandler implements View.OnFocusChangeListener, View.OnTouchListener {
    int hintRes;

    public EditTextHintHandler(int res) {
        super();
        this.hintRes = res;
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (v instanceof EditText) {
            ((EditText) v).setHint("");
        }
        // Returning false leaves the touch unconsumed, so normal focus and cursor handling still
        // run.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v instanceof EditText) {
            if (hasFocus) {
                ((EditText) v).setHint("");
            } else {
                ((EditText) v).setHint(hintRes);
            }
        }
    }
}
