package com.syrevan.LayoutRes;

import android.graphics.Canvas;
import android.graphics.RectF;

// A button that SwipeController shows behind a swiped row
public interface SwipeControllerButtonHandler {

    // draws the button in rect, the place it has behind the row
    void onDraw(Canvas canvas, RectF rect);

    // the button was tapped on the row at this adapter position
    void onButtonClick(int position);
}
