package com.alamkanak.weekview;

import java.util.Calendar;

/**
 * Gives the labels of a WeekView: the date in the header of each day column and the hour down
 * the left side.
 */
public interface DateTimeInterpreter {
    String interpretDate(Calendar date);
    String interpretTime(int hour);
}
