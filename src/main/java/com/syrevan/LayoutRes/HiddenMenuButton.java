package com.syrevan.LayoutRes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

// A button of the hidden menu of a row: a coloured box with an icon; type tells the callers' buttons apart
public abstract class HiddenMenuButton implements SwipeControllerButtonHandler {

    private Integer color;
    private Bitmap icon;
    private Integer type;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HiddenMenuButton(Integer color, Bitmap icon, Integer type) {
        this.color = color;
        this.icon = icon;
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    @Override
    public void onDraw(Canvas canvas, RectF rect) {
        paint.setColor(color);
        canvas.drawRect(rect, paint);
        if (icon != null) {
            canvas.drawBitmap(icon, rect.centerX() - icon.getWidth() / 2f, rect.centerY() - icon.getHeight() / 2f, null);
        }
    }

    @Override
    public abstract void onButtonClick(int position);
}
