/*
 * Opens a DecimalInputDialog for the field on each touch-down and forwards touch-up to
 * performClick.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class EditTextDecimal extends EditText {
    private Context context;

    public EditTextDecimal(Context context, AttributeSet atts) {
        super(context, atts);
        this.context = context;
        this.initTouchListener();
    }

    private void initTouchListener() {
        this.setOnTouchListener(this::handleTouch);
    }

    private boolean handleTouch(View view, MotionEvent event) {
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP; returning false leaves the event to
        // EditText's own touch handling as well.
        if (event.getAction() == 0) {
            // A new dialog is built and shown on every press, and it receives this field as its
            // EditText.
            DecimalInputDialog decimalInputDialog = new DecimalInputDialog(this.context, (EditText)view);
            decimalInputDialog.show();
        } else if (event.getAction() == 1) {
            this.performClick();
        }

        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
