package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.List;

/**
 * Supplies the events of a WeekView by period. The loader decides what a period is: the view
 * asks toWeekViewPeriodIndex for the period of each day it needs (the days on screen and the
 * day on each side of them) and calls onLoad once for each distinct period. Periods are never
 * computed by arithmetic on an index, so any key form the loader decodes works.
 */
public interface WeekViewLoader {

    /**
     * The period that holds the given day. The day on screen is always asked last, so a loader
     * may keep it as the current day.
     */
    double toWeekViewPeriodIndex(Calendar instance);

    /**
     * The events of one period.
     *
     * @param periodIndex a value returned by toWeekViewPeriodIndex
     * @param shown true when the period holds a day on screen, false when it only holds the day
     *              before or after them and is asked for ahead of a scroll
     */
    List<? extends WeekViewEvent> onLoad(int periodIndex, Boolean shown);
}
