/*
 * Draws a filled, anti-aliased circle centred in the area inside the padding, with a radius of
 * half the shorter padded side; the colour is grey until setFillColor is called.
 */
package com.syrevan.LayoutRes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// A filled circle, as large as the view allows, in the colour given by setFillColor
public class Circle extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
    }

    public void setFillColor(int color) {
        // No redraw is requested here, so the new colour shows on the next draw.
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // For a 100x60 view with 10px padding on each side, the padded area is 80x40, so the
        // radius is 20 and the centre is at (50,30).
        float radius = Math.min(width, height) / 2;
        canvas.drawCircle(getPaddingLeft() + width / 2, getPaddingTop() + height / 2, radius, paint);
    }
}
