/*
 * Text span that replaces its characters with a square outline drawn around them. The square's
 * side is the larger of the text width and the font height, plus padding of 5 per character plus
 * 5. getSize reports that width to the layout, and draw repeats the same sum to place the square
 * and centre the text horizontally in it. draw also stores the side for getSquareSize.
 */
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RoundedBackgroundSpan extends ReplacementSpan {

    /**
     * Static, so all instances share it. draw sets it to half the side just before drawing, which
     * makes the corners meet as a circle.
     */
    private static float CORNER_RADIUS;
    private int textColor = -1;
    private float mTextSize;
    private float squareSize;


    public RoundedBackgroundSpan(Context context, int size) {
        super();
        mTextSize = size;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        float textWidth = paint.measureText(text, start, end);
        float textHeight = getTextSizeHeight(paint, text, start, end, null);
        // Example: a two-character span gets 5*2+5 = 15 extra pixels, the same padding draw adds,
        // so the reserved width matches the drawn square.
        int size = 5 * (end - start) + 5;
        return Math.round(Math.max(textWidth, textHeight) + size);
    }

    private float measureText(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }

    private float getTextSizeHeight(Paint paint, CharSequence text, int mStart, int mEnd, Paint.FontMetrics fm)
    {

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // FontMetrics ascent is negative, so descent minus ascent gives the full line height.
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        return textHeight;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

        float textWidth = measureText(paint, text, start, end);
        float textHeight = getTextSizeHeight(paint, text, start, end, null);

        float a = 0;
        squareSize = a;
        // Scaled size used only to place the text baseline vertically.
        float textSize = mTextSize * 1.2f;

        if ( textWidth > textHeight )
            squareSize = a + textWidth;
        else
            squareSize = a + textHeight;

        int e = 5;
        int d = end - start;

        // padding grows with the number of characters
        int size = e * d + e;

        squareSize += size;

        CORNER_RADIUS = squareSize/2;

        RectF rect = new RectF(x, top, x + squareSize, top + squareSize);

        float textLeft = x + (squareSize/2) - (textWidth / 2);
        float textTop = top + textSize - (rect.height() - textSize) / 2;

        textTop = textTop + size;

        paint.setColor(textColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, paint);

        paint.setStyle(Paint.Style.FILL);

        paint.setColor(textColor);
        canvas.drawText(text, start, end, textLeft, textTop, paint);
    }


    /**
     * Returns 0 until draw has run, and afterwards the side computed by the latest draw.
     */
    public float getSquareSize() {
        return squareSize;
    }
}
