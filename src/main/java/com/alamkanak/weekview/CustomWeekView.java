package com.alamkanak.weekview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The week view of the PT availability screen. It also tells the height of the header text, so
 * that the screen can size the spacer under its day arrows to the header.
 */
public class CustomWeekView extends WeekView {

    public CustomWeekView(Context context) {
        super(context);
    }

    public CustomWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Height in pixels of the header text at the current text size. */
    public int getHeaderTextHeight() {
        return (int) Math.ceil(mHeaderTextHeight);
    }
}
