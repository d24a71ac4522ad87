package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * The week view of the room reservations screen. A block with a Reservation shows its occupancy:
 * the part booked (nReservations of maxReservations) in the block's colour over the free capacity
 * in grey, and a label with the occupancy as a percentage (percentagem 1) or as a count.
 * esconderLotacaoCinza 1 hides the capacity: no grey part (the block is filled in its colour)
 * and no maximum in the count.
 */
public class CustomWeekViewGymReservations extends CustomWeekView {

    public int percentagem = 0;
    public int esconderLotacaoCinza = 0;

    protected int mCapacityColor = Color.rgb(0xC8, 0xC8, 0xC8);

    public CustomWeekViewGymReservations(Context context) {
        super(context);
    }

    public CustomWeekViewGymReservations(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawEvent(Canvas canvas, WeekViewEvent event, RectF rect) {
        Reservation reservation = event.getReservation();
        if (reservation == null) {
            super.drawEvent(canvas, event, rect);
            return;
        }
        float share = reservation.maxReservations > 0
                ? Math.min(1f, (float) reservation.nReservations / reservation.maxReservations) : 1f;
        if (esconderLotacaoCinza == 1) {
            mFillPaint.setColor(event.getColor());
            canvas.drawRect(rect, mFillPaint);
        } else {
            mFillPaint.setColor(mCapacityColor);
            canvas.drawRect(rect, mFillPaint);
            mFillPaint.setColor(event.getColor());
            canvas.drawRect(rect.left, rect.top, rect.left + rect.width() * share, rect.bottom, mFillPaint);
        }
        canvas.drawRect(rect, mLinePaint);

        String label;
        if (percentagem == 1 && reservation.maxReservations > 0)
            label = (int) ((float) reservation.nReservations / reservation.maxReservations * 100) + "%";
        else if (esconderLotacaoCinza == 1)
            label = String.valueOf(reservation.nReservations);
        else
            label = reservation.nReservations + "/" + reservation.maxReservations;
        drawEventText(canvas, label, rect, esconderLotacaoCinza == 1 || share >= 0.5f ? event.getColor() : mCapacityColor);
    }
}
