/*
 * Draws a scrollable day grid and places loaded events on it, turning touches into vertical
 * scrolling, day paging and listener callbacks. Setters and navigation methods go through
 * scheduleLoad, which posts loadEventsIfNeeded and then redraws. onDraw calls computeEventRects,
 * which loads if needed, packs each day's events into side-by-side columns and converts times to
 * pixels with yOf and dayLeft. Scrolling lives in two shared fields: mScrollY holds the vertical
 * offset, clamped to the day's height, and mDragX holds the sideways drag. onTouchEvent folds
 * mDragX into mFirstVisibleDay as whole days when the finger lifts. Hit tests rebuild the
 * rectangles from the same state onDraw uses.
 */
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A day calendar: numberOfVisibleDays columns under a header row of dates, the hours of the day
 * down the left side, and the events of a WeekViewLoader as coloured blocks at their times.
 * Dragging sideways moves by whole days, dragging up or down scrolls the hours. A tap or long
 * press reaches the listener of the event under the finger, or the empty-view listener with the
 * time under the finger.
 */
public class WeekView extends View {

    /**
     * Called after a single tap on a block; eventRect is the block's rectangle in view pixels at
     * the current scroll.
     */
    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    /**
     * Works like EventClickListener, but for a long press.
     */
    public interface EventLongPressListener {
        void onEventLongPress(WeekViewEvent event, RectF eventRect);
    }

    /**
     * Gets the day and minute under a tap on the grid where no block is; seconds and milliseconds
     * are zero because the first visible day is kept at midnight.
     */
    public interface EmptyViewClickListener {
        void onEmptyViewClicked(Calendar time);
    }

    /**
     * Works like EmptyViewClickListener, but for a long press; it is not called for touches on the
     * header or the hour column.
     */
    public interface EmptyViewLongPressListener {
        void onEmptyViewLongPress(Calendar time);
    }

    /** An event and where it was placed for the current scroll. */
    private static class EventRect {
        final WeekViewEvent event;
        /**
         * Pixel rectangle for the scroll at the moment computeEventRects ran; it goes stale once
         * the view scrolls, so hit tests rebuild the list.
         */
        final RectF rect;

        EventRect(WeekViewEvent event, RectF rect) {
            this.event = event;
            this.rect = rect;
        }
    }

    /**
     * Direction of the current drag, fixed by the first scroll movement after onDown and kept
     * until the finger lifts, so a diagonal drag moves either the days or the hours, never both.
     */
    private static final int NONE = 0, HORIZONTAL = 1, VERTICAL = 2;

    /**
     * Number of days that share the width; setNumberOfVisibleDays keeps it at least 1, so
     * widthPerDay never divides by zero.
     */
    protected int mNumberOfVisibleDays = 3;
    /**
     * Space in pixels left empty at the right of each day's events; the day background still spans
     * the full column.
     */
    protected int mColumnGap;
    protected float mHourHeight;
    protected float mPadding;
    protected final Paint mHeaderTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final TextPaint mEventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mFillPaint = new Paint();
    protected final Paint mLinePaint = new Paint();
    /**
     * Height of one line of header text (descent minus ascent), recomputed by setTextSize; it sets
     * the header row height and how far each hour label sits below its line.
     */
    protected float mHeaderTextHeight;
    protected int mHeaderBackgroundColor = Color.rgb(0xF2, 0xF2, 0xF2);
    protected int mDayBackgroundColor = Color.WHITE;
    protected int mTodayBackgroundColor = Color.rgb(0xE8, 0xF1, 0xFB);
    protected int mLineColor = Color.rgb(0xDD, 0xDD, 0xDD);

    /**
     * Kept at midnight, since today(), goToDate and whole-day steps all keep it there; loading,
     * placing and the header all count days from it.
     */
    private Calendar mFirstVisibleDay = today();
    /**
     * Horizontal drag offset in pixels, added to every column's left edge; it is positive while
     * the finger drags right and returns to 0 once onTouchEvent turns it into days.
     */
    private float mDragX = 0;
    /**
     * Pixels of the day scrolled above the grid's top edge; 0 shows midnight at the top.
     */
    private double mScrollY = 0;
    private int mDragDirection = NONE;
    /**
     * A negative value means not measured yet: timeColumnWidth measures the hour labels on its
     * next call, so setters that change the labels or their size reset this to -1.
     */
    private float mTimeColumnWidth = -1;

    private DateTimeInterpreter mDateTimeInterpreter;
    private WeekViewLoader mWeekViewLoader;
    private EventClickListener mEventClickListener;
    private EventLongPressListener mEventLongPressListener;
    private EmptyViewClickListener mEmptyViewClickListener;
    private EmptyViewLongPressListener mEmptyViewLongPressListener;

    /**
     * One list per period the loader answered, refilled by each load; an event found in two lists
     * still gets one block per day, because computeEventRects drops repeats.
     */
    private final List<List<? extends WeekViewEvent>> mLoadedEvents = new ArrayList<List<? extends WeekViewEvent>>();
    /**
     * Day and day count of the last load; together with mRefreshEvents they let loadEventsIfNeeded
     * skip asking the loader again.
     */
    private Calendar mLoadedFirstDay;
    private int mLoadedNumberOfDays;
    private boolean mRefreshEvents = true;
    /**
     * Posted by scheduleLoad; it redraws after loading so that new events appear.
     */
    private final Runnable mLoadRunnable = new Runnable() {
        @Override
        public void run() {
            loadEventsIfNeeded();
            invalidate();
        }
    };

    private final GestureDetector mGestureDetector;

    public WeekView(Context context) {
        this(context, null);
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default sizes are in dp so the grid looks the same at any screen density; an hour is
        // 60dp tall.
        mColumnGap = (int) dp(8);
        mHourHeight = dp(60);
        mPadding = dp(6);
        mHeaderTextPaint.setColor(Color.rgb(0x44, 0x44, 0x44));
        mHeaderTextPaint.setTextAlign(Paint.Align.CENTER);
        // Goes through setTextSize so that mHeaderTextHeight is set before the first draw, because
        // headerHeight and the hour labels depend on it.
        setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mLinePaint.setColor(mLineColor);
        mLinePaint.setStrokeWidth(1);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mDragDirection = NONE;
                // This true becomes onTouchEvent's result for ACTION_DOWN; a view that returns
                // false there gets no further events of the gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only the first movement of a drag picks the direction: more sideways than up or
                // down means the days move.
                if (mDragDirection == NONE)
                    mDragDirection = Math.abs(distanceX) > Math.abs(distanceY) ? HORIZONTAL : VERTICAL;
                // distanceX is positive when the finger moves left, so subtracting it makes the
                // columns follow the finger: a 30 px move left lowers mDragX by 30. A vertical
                // scroll goes through clampScroll at once, so it cannot pass midnight or the end
                // of the day.
                if (mDragDirection == HORIZONTAL)
                    mDragX -= distanceX;
                else
                    mScrollY = clampScroll(mScrollY + distanceY);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A block takes the tap before the empty grid does; taps on the header or the hour
                // column reach neither listener, because eventAt and timeAt both return null
                // there.
                EventRect hit = eventAt(e.getX(), e.getY());
                if (hit != null) {
                    if (mEventClickListener != null) {
                        mEventClickListener.onEventClick(hit.event, hit.rect);
                    }
                } else {
                    Calendar time = timeAt(e.getX(), e.getY());
                    if (time != null && mEmptyViewClickListener != null) {
                        mEmptyViewClickListener.onEmptyViewClicked(time);
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                EventRect hit = eventAt(e.getX(), e.getY());
                if (hit != null) {
                    if (mEventLongPressListener != null) {
                        mEventLongPressListener.onEventLongPress(hit.event, hit.rect);
                    }
                } else {
                    Calendar time = timeAt(e.getX(), e.getY());
                    if (time != null && mEmptyViewLongPressListener != null) {
                        mEmptyViewLongPressListener.onEmptyViewLongPress(time);
                    }
                }
            }
        });
    }

    // ---- setters and navigation used by the screens ----

    public void setWeekViewLoader(WeekViewLoader loader) {
        mWeekViewLoader = loader;
        // Asks the new loader right away rather than keeping events from the previous one.
        notifyDatasetChanged();
    }

    public void setDateTimeInterpreter(DateTimeInterpreter interpreter) {
        mDateTimeInterpreter = interpreter;
        // The new interpreter can give wider hour labels, so the time column is measured again.
        mTimeColumnWidth = -1;
        invalidate();
    }

    public void setOnEventClickListener(EventClickListener listener) {
        mEventClickListener = listener;
    }

    public void setEventLongPressListener(EventLongPressListener listener) {
        mEventLongPressListener = listener;
    }

    public void setEmptyViewClickListener(EmptyViewClickListener listener) {
        mEmptyViewClickListener = listener;
    }

    public void setEmptyViewLongPressListener(EmptyViewLongPressListener listener) {
        mEmptyViewLongPressListener = listener;
    }

    public void setNumberOfVisibleDays(int numberOfVisibleDays) {
        mNumberOfVisibleDays = Math.max(1, numberOfVisibleDays);
        // Changing the day count changes which periods are on screen, so the loader is asked
        // again.
        scheduleLoad();
    }

    public void setColumnGap(int columnGap) {
        mColumnGap = columnGap;
        invalidate();
    }

    /** Text size of the header dates and the hour labels. */
    public void setTextSize(int textSize) {
        mHeaderTextPaint.setTextSize(textSize);
        Paint.FontMetrics fm = mHeaderTextPaint.getFontMetrics();
        mHeaderTextHeight = fm.descent - fm.ascent;
        // The hour labels use this paint, so their width changes as well.
        mTimeColumnWidth = -1;
        invalidate();
    }

    public void setEventTextSize(int eventTextSize) {
        mEventTextPaint.setTextSize(eventTextSize);
        invalidate();
    }

    /** Scrolls so that the given hour (fractions allowed) is at the top of the grid. */
    public void goToHour(double hour) {
        // Clamped to 0..24 here and again to the grid height when drawing; for example, with 150
        // px hours, goToHour(8.5) sets 1275 px.
        mScrollY = Math.max(0, Math.min(24, hour)) * mHourHeight;
        invalidate();
    }

    /** Makes the given day the first visible day. */
    public void goToDate(Calendar date) {
        // Cloned so that setting midnight leaves the caller's Calendar unchanged and
        // mFirstVisibleDay is not shared with the caller.
        Calendar day = (Calendar) date.clone();
        setMidnight(day);
        mFirstVisibleDay = day;
        // Drops any drag in progress so that the new day lands at the left edge.
        mDragX = 0;
        scheduleLoad();
    }

    public void goToToday() {
        goToDate(today());
    }

    public Calendar getFirstVisibleDay() {
        // Returns a clone, so callers cannot move the view by changing it.
        return (Calendar) mFirstVisibleDay.clone();
    }

    /** The hour at the top of the grid, with its fraction. */
    public double getFirstVisibleHour() {
        // Clamped the way onDraw would clamp it, so the answer matches the screen even before the
        // next draw.
        return clampScroll(mScrollY) / mHourHeight;
    }

    /** Asks the loader again for the events of the days on screen. */
    public void notifyDatasetChanged() {
        // Forces the next load even when the visible days are unchanged.
        mRefreshEvents = true;
        scheduleLoad();
    }

    // ---- loading ----

    /**
     * Loads on the next pass of the main loop after a change, so that the loader is asked even
     * when nothing draws the view yet; onDraw loads too if it comes first.
     */
    private void scheduleLoad() {
        // Removing first keeps at most one load queued, however many changes come in a row.
        removeCallbacks(mLoadRunnable);
        post(mLoadRunnable);
        invalidate();
    }

    /**
     * Asks the loader for the period before the first visible day's period, the period after it, and the periods of
     * the visible days, the first visible day last (three periods at least, as the screens count on). Runs again only
     * when the days change or notifyDatasetChanged was called.
     */
    private void loadEventsIfNeeded() {
        if (mWeekViewLoader == null) return;
        // Skips the load when the same days were already loaded and no refresh was asked for.
        if (!mRefreshEvents && mFirstVisibleDay.equals(mLoadedFirstDay) && mNumberOfVisibleDays == mLoadedNumberOfDays)
            return;
        mRefreshEvents = false;
        // The state is recorded before the loader is called, so a notifyDatasetChanged made during
        // onLoad sets mRefreshEvents again and is not lost.
        mLoadedFirstDay = (Calendar) mFirstVisibleDay.clone();
        mLoadedNumberOfDays = mNumberOfVisibleDays;

        List<Integer> periods = new ArrayList<Integer>();
        List<Boolean> shown = new ArrayList<Boolean>();
        // The loader decides how days map to period numbers; the view only compares the numbers it
        // gets back.
        int current = (int) mWeekViewLoader.toWeekViewPeriodIndex((Calendar) mFirstVisibleDay.clone());
        // Neighbours come first, then the visible days from last to first; because addPeriod moves
        // repeats to the end, the list ends with the first visible day's period. For example, with
        // the first day in period 5, visible days in 5, 5 and 6, and neighbours 4 and 6: [4, 6]
        // becomes [4, 6 shown], then [4, 6, 5 shown], and the last day moves 5 to the end again.
        addPeriod(periods, shown, neighbourPeriod(current, -1), false);
        addPeriod(periods, shown, neighbourPeriod(current, 1), false);
        for (int i = mNumberOfVisibleDays - 1; i >= 0; i--) {
            Calendar day = (Calendar) mFirstVisibleDay.clone();
            day.add(Calendar.DATE, i);
            addPeriod(periods, shown, (int) mWeekViewLoader.toWeekViewPeriodIndex(day), true);
        }
        // Cleared only after all periods are chosen; a null answer from onLoad adds nothing.
        mLoadedEvents.clear();
        for (int i = 0; i < periods.size(); i++) {
            List<? extends WeekViewEvent> events = mWeekViewLoader.onLoad(periods.get(i), shown.get(i));
            if (events != null) mLoadedEvents.add(events);
        }
    }

    /** Adds a period once; a visible period moves to the end of the list, so that the first visible day's comes last. */
    private static void addPeriod(List<Integer> periods, List<Boolean> shown, int period, boolean visible) {
        // Merges the visible flag, so a period that is both a neighbour and on screen is loaded
        // once and marked shown.
        int at = periods.indexOf(period);
        if (at >= 0) {
            visible |= shown.get(at);
            periods.remove(at);
            shown.remove(at);
        }
        periods.add(period);
        shown.add(visible);
    }

    /** The period next to the first visible day's period, found by stepping day by day (no index arithmetic). */
    private int neighbourPeriod(int current, int step) {
        Calendar day = (Calendar) mFirstVisibleDay.clone();
        // Gives up after 400 days and returns current, so a loader that maps every day to the same
        // period still ends the loop.
        for (int i = 0; i < 400; i++) {
            day.add(Calendar.DATE, step);
            // Passes a clone, so whatever the loader does to its argument cannot move the day
            // being stepped.
            int period = (int) mWeekViewLoader.toWeekViewPeriodIndex((Calendar) day.clone());
            if (period != current) return period;
        }
        return current;
    }

    // ---- geometry ----

    private float headerHeight() {
        // The header row is one line of text plus padding above and below.
        return mHeaderTextHeight + 2 * mPadding;
    }

    private float timeColumnWidth() {
        if (mTimeColumnWidth < 0) {
            float widest = 0;
            for (int hour = 0; hour < 24; hour++)
                widest = Math.max(widest, mHeaderTextPaint.measureText(interpreter().interpretTime(hour)));
            // Widest of the 24 labels plus padding on both sides; it stays cached until a setter
            // resets it.
            mTimeColumnWidth = widest + 2 * mPadding;
        }
        return mTimeColumnWidth;
    }

    private float widthPerDay() {
        // Width of one column including its gap; for example, a 1080 px view with a 120 px time
        // column and 3 days gives 320 px.
        return (getWidth() - timeColumnWidth()) / mNumberOfVisibleDays;
    }

    private double clampScroll(double scrollY) {
        // Largest scroll that still keeps 24:00 at the bottom of the grid. If the grid is taller
        // than the whole day, max is negative and the scroll stays 0. For example, 150 px hours, a
        // 1000 px view and a 100 px header give 3600 - 900 = 2700.
        double max = 24 * mHourHeight - (getHeight() - headerHeight());
        return Math.max(0, Math.min(scrollY, Math.max(0, max)));
    }

    /** Left edge of the column of the day that is dayOffset days after the first visible day. */
    private float dayLeft(int dayOffset) {
        // mDragX shifts every column by the same amount, so partial columns appear at the edges
        // during a drag.
        return timeColumnWidth() + dayOffset * widthPerDay() + mDragX;
    }

    private float yOf(float minutesOfDay) {
        // Converts minutes since midnight into a y in view pixels: below the header, minus the
        // scroll. For example, 90 minutes with 150 px hours, a 100 px header and no scroll gives
        // 325.
        return headerHeight() + minutesOfDay / 60f * mHourHeight - (float) mScrollY;
    }

    /** Offsets (from the first visible day) of every column that is at least partly on screen. */
    private int[] dayRange() {
        // First column that can show; the range holds one more column than mNumberOfVisibleDays,
        // because callers loop to range[1] inclusive. For example, with 100 px columns, mDragX 150
        // gives columns -2 to 1, and mDragX -150 gives 1 to 4.
        int from = (int) Math.floor(-mDragX / widthPerDay());
        return new int[]{from, from + mNumberOfVisibleDays};
    }

    /**
     * Places the loaded events for the current scroll. Events that overlap share their day's
     * column side by side; an event marked overap spans the column and comes last (drawn on top).
     */
    private List<EventRect> computeEventRects() {
        // Loads here as well, so the first draw does not wait for the posted load.
        loadEventsIfNeeded();
        List<EventRect> rects = new ArrayList<EventRect>();
        List<EventRect> onTop = new ArrayList<EventRect>();
        int[] range = dayRange();
        for (int offset = range[0]; offset <= range[1]; offset++) {
            Calendar dayStart = (Calendar) mFirstVisibleDay.clone();
            dayStart.add(Calendar.DATE, offset);
            Calendar dayEnd = (Calendar) dayStart.clone();
            dayEnd.add(Calendar.DATE, 1);
            List<WeekViewEvent> dayEvents = new ArrayList<WeekViewEvent>();
            // An event belongs to every day it overlaps, by strict before and after tests, so one
            // ending exactly at midnight does not show on the next day. contains uses equals,
            // which WeekViewEvent does not override, so only the same object counts as a repeat.
            for (List<? extends WeekViewEvent> list : mLoadedEvents)
                for (WeekViewEvent event : list)
                    if (event.getStartTime().before(dayEnd) && event.getEndTime().after(dayStart)
                            && !dayEvents.contains(event))
                        dayEvents.add(event);
            // The packing below needs starts in order, because each event is checked only against
            // the ends of events already placed.
            Collections.sort(dayEvents, new Comparator<WeekViewEvent>() {
                @Override
                public int compare(WeekViewEvent a, WeekViewEvent b) {
                    return a.getStartTime().compareTo(b.getStartTime());
                }
            });

            float left = dayLeft(offset);
            // The gap is taken off the right of the column only.
            float width = widthPerDay() - mColumnGap;
            List<WeekViewEvent> cluster = new ArrayList<WeekViewEvent>();
            List<Calendar> columnEnds = new ArrayList<Calendar>();
            List<Integer> columnOf = new ArrayList<Integer>();
            Calendar clusterEnd = null;
            // Overlapping events form a cluster. Each event goes into the first column whose last
            // event ended by its start, and the cluster splits the width by its column count. For
            // example, 9-11, 10-12 and 11-13 land in columns 0, 1 and 0 of one two-column cluster,
            // each half the width.
            for (WeekViewEvent event : dayEvents) {
                if (event.overap) {
                    onTop.add(new EventRect(event, blockRect(event, dayStart, dayEnd, left, width)));
                    continue;
                }
                // A start at or after the latest end in the cluster means nothing in it overlaps,
                // so the cluster is placed and a new one begins.
                if (clusterEnd != null && !event.getStartTime().before(clusterEnd)) {
                    placeCluster(rects, cluster, columnOf, columnEnds.size(), dayStart, dayEnd, left, width);
                    cluster.clear();
                    columnEnds.clear();
                    columnOf.clear();
                    clusterEnd = null;
                }
                int column = 0;
                while (column < columnEnds.size() && columnEnds.get(column).after(event.getStartTime()))
                    column++;
                // If no column is free, a new one opens; otherwise that column's end moves to this
                // event's end.
                if (column == columnEnds.size()) columnEnds.add(event.getEndTime());
                else columnEnds.set(column, event.getEndTime());
                cluster.add(event);
                columnOf.add(column);
                if (clusterEnd == null || event.getEndTime().after(clusterEnd)) clusterEnd = event.getEndTime();
            }
            // Places the day's last cluster; with no events the lists are empty and nothing is
            // added.
            placeCluster(rects, cluster, columnOf, columnEnds.size(), dayStart, dayEnd, left, width);
        }
        // Overap blocks go last, so onDraw paints them over the others and eventAt, which searches
        // from the end, finds them first.
        rects.addAll(onTop);
        return rects;
    }

    private void placeCluster(List<EventRect> rects, List<WeekViewEvent> cluster, List<Integer> columnOf, int columns,
                              Calendar dayStart, Calendar dayEnd, float left, float width) {
        for (int i = 0; i < cluster.size(); i++) {
            // Every event in a cluster gets the same width, even one whose neighbours end early.
            float share = width / columns;
            rects.add(new EventRect(cluster.get(i),
                    blockRect(cluster.get(i), dayStart, dayEnd, left + columnOf.get(i) * share, share)));
        }
    }

    private RectF blockRect(WeekViewEvent event, Calendar dayStart, Calendar dayEnd, float left, float width) {
        // Parts outside the day are cut off: an event that started before the day draws from 0,
        // and one that ends at or after the next midnight draws to 24:00.
        float top = event.getStartTime().after(dayStart) ? minutesOfDay(event.getStartTime()) : 0;
        float bottom = event.getEndTime().before(dayEnd) ? minutesOfDay(event.getEndTime()) : 24 * 60;
        return new RectF(left, yOf(top), left + width, yOf(bottom));
    }

    private static float minutesOfDay(Calendar time) {
        // Seconds count as a fraction of a minute; the date is ignored, so callers pass only times
        // inside the day.
        return time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE) + time.get(Calendar.SECOND) / 60f;
    }

    private EventRect eventAt(float x, float y) {
        if (x < timeColumnWidth() || y < headerHeight()) return null;
        List<EventRect> rects = computeEventRects();
        // Searches from the end so that the block drawn last, on top, wins where blocks cover each
        // other.
        for (int i = rects.size() - 1; i >= 0; i--)
            if (rects.get(i).rect.contains(x, y)) return rects.get(i);
        return null;
    }

    /** The day and minute under a point of the grid, or null outside it. */
    private Calendar timeAt(float x, float y) {
        if (x < timeColumnWidth() || y < headerHeight()) return null;
        // Column under the finger, drag included; for example, 100 px columns, a 120 px time
        // column, x 370 and no drag give offset 2.
        int offset = (int) Math.floor((x - timeColumnWidth() - mDragX) / widthPerDay());
        // Minutes from midnight at the finger; for example, 150 px hours, a 100 px header, y 325
        // and no scroll give 90, so 01:30.
        double minutes = (y - headerHeight() + clampScroll(mScrollY)) / mHourHeight * 60;
        // A point below 24:00, possible when the grid is taller than the day, is not a time.
        if (minutes >= 24 * 60) return null;
        Calendar time = (Calendar) mFirstVisibleDay.clone();
        time.add(Calendar.DATE, offset);
        time.set(Calendar.HOUR_OF_DAY, (int) (minutes / 60));
        time.set(Calendar.MINUTE, (int) (minutes % 60));
        return time;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clamped again because the view's height may have changed since the last scroll.
        mScrollY = clampScroll(mScrollY);
        float header = headerHeight();
        float timeWidth = timeColumnWidth();
        // The rectangles are built once per draw and reused for every block below.
        List<EventRect> rects = computeEventRects();
        int[] range = dayRange();
        Calendar today = today();

        // day columns and hour lines
        canvas.save();
        // Clips to the grid so that blocks and lines scrolled up or sideways do not paint over the
        // header or the hour column.
        canvas.clipRect(timeWidth, header, getWidth(), getHeight());
        for (int offset = range[0]; offset <= range[1]; offset++) {
            Calendar day = (Calendar) mFirstVisibleDay.clone();
            day.add(Calendar.DATE, offset);
            // Decided by year and day of year, not by the instant.
            boolean isToday = day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
            mFillPaint.setColor(isToday ? mTodayBackgroundColor : mDayBackgroundColor);
            // The background spans to the next column's left edge, gap included.
            canvas.drawRect(dayLeft(offset), header, dayLeft(offset + 1), getHeight(), mFillPaint);
            canvas.drawLine(dayLeft(offset), header, dayLeft(offset), getHeight(), mLinePaint);
        }
        for (int hour = 0; hour < 24; hour++)
            canvas.drawLine(timeWidth, yOf(hour * 60), getWidth(), yOf(hour * 60), mLinePaint);
        for (EventRect r : rects)
            drawEvent(canvas, r.event, r.rect);
        canvas.restore();

        // hour labels
        mFillPaint.setColor(mHeaderBackgroundColor);
        // Not clipped, so the labels can scroll up under the header, which is painted after them.
        canvas.drawRect(0, header, timeWidth, getHeight(), mFillPaint);
        mHeaderTextPaint.setTextAlign(Paint.Align.RIGHT);
        // Each label's baseline sits one text height below its hour's line, so the label sits just
        // under that line.
        for (int hour = 0; hour < 24; hour++)
            canvas.drawText(interpreter().interpretTime(hour), timeWidth - mPadding, yOf(hour * 60) + mHeaderTextHeight,
                    mHeaderTextPaint);

        // header row of dates, drawn last so that it covers what scrolled under it
        canvas.drawRect(0, 0, getWidth(), header, mFillPaint);
        // Set back to centred for the dates after the hour labels were right-aligned; the fill
        // above still used the header colour set for the hour column.
        mHeaderTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.save();
        // Clipped so that a date dragged past the left edge does not run into the corner above the
        // hour column.
        canvas.clipRect(timeWidth, 0, getWidth(), header);
        for (int offset = range[0]; offset <= range[1]; offset++) {
            Calendar day = (Calendar) mFirstVisibleDay.clone();
            day.add(Calendar.DATE, offset);
            // Centred in the column; a baseline at the padding minus the negative ascent puts the
            // top of the text at the padding.
            canvas.drawText(interpreter().interpretDate(day), dayLeft(offset) + widthPerDay() / 2,
                    mPadding - mHeaderTextPaint.getFontMetrics().ascent, mHeaderTextPaint);
        }
        canvas.restore();
        canvas.drawLine(0, header, getWidth(), header, mLinePaint);
    }

    /** Fills the block in the event's colour, outlines it and writes its name inside. */
    protected void drawEvent(Canvas canvas, WeekViewEvent event, RectF rect) {
        mFillPaint.setColor(event.getColor());
        canvas.drawRect(rect, mFillPaint);
        canvas.drawRect(rect, mLinePaint);
        // The fill colour decides whether the text is white or black.
        drawEventText(canvas, event.getName(), rect, event.getColor());
    }

    /** Writes text inside a block, wrapped to its width and cut at its bottom, readable on the colour. */
    protected void drawEventText(Canvas canvas, String text, RectF rect, int backgroundColor) {
        float inset = mPadding / 2;
        // Insets the text by half the padding on every side; a block too narrow for that gets no
        // text.
        int width = (int) (rect.width() - 2 * inset);
        if (text == null || text.length() == 0 || width <= 0) return;
        mEventTextPaint.setColor(isDark(backgroundColor) ? Color.WHITE : Color.BLACK);
        // Wraps the text to the width; the clip below cuts off the lines that do not fit the
        // height.
        StaticLayout layout = new StaticLayout(text, mEventTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.save();
        canvas.clipRect(rect);
        canvas.translate(rect.left + inset, rect.top + inset);
        layout.draw(canvas);
        canvas.restore();
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first; the snap below runs after it, when the finger
        // lifts.
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Only a sideways drag pages, and its offset is rounded to whole days. For example, with
        // 100 px columns, mDragX -160 moves 2 days on, while -40 rounds to 0 and snaps back.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mDragDirection == HORIZONTAL) {
            int days = Math.round(-mDragX / widthPerDay());
            mFirstVisibleDay.add(Calendar.DATE, days);
            mDragX = 0;
            mDragDirection = NONE;
            // mFirstVisibleDay was changed in place, so loadEventsIfNeeded sees a day unlike
            // mLoadedFirstDay, which is a clone, and loads.
            scheduleLoad();
        }
        return handled;
    }

    // ---- helpers ----

    private DateTimeInterpreter interpreter() {
        // Default labels are created on first use and kept, for example hour 9 as "09:00";
        // setDateTimeInterpreter replaces them.
        if (mDateTimeInterpreter == null) {
            mDateTimeInterpreter = new DateTimeInterpreter() {
                @Override
                public String interpretDate(Calendar date) {
                    return new SimpleDateFormat("EEE d/M", Locale.getDefault()).format(date.getTime());
                }

                @Override
                public String interpretTime(int hour) {
                    return String.format(Locale.getDefault(), "%02d:00", hour);
                }
            };
        }
        return mDateTimeInterpreter;
    }

    private static boolean isDark(int color) {
        // A colour is dark when it is mostly opaque and its weighted brightness, computed with
        // integer maths on a 0-255 scale, is under 140. For example, pure blue gives 29, so white
        // text; yellow gives 225, so black text. A colour with alpha 128 or less counts as light.
        return Color.alpha(color) > 128
                && (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 < 140;
    }

    private static Calendar today() {
        Calendar today = Calendar.getInstance();
        setMidnight(today);
        return today;
    }

    private static void setMidnight(Calendar day) {
        // Clears only the time fields, keeping the date and the Calendar's time zone.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
