/*
 * Stateless date helpers, each on a fresh default-zone Calendar: day starts and ends, shifts,
 * month bounds, day counts, and two splitters that cut a period into day spans or month-sized
 * query filters. getDayEndTime and both splitters build on getDayStartTime, so they share its
 * midnight.
 */
package kd.fi.cal.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class DateUtils {

    /**
     * The days from the start date to today cut into spans of splitDay days, each [begin, end]
     * from a day's start to a day's end; the last span ends today.
     */
    public static List<Date[]> getSplitDate(Date startDate, int splitDay) {
        List<Date[]> spans = new ArrayList<>();
        Date today = getDayEndTime(new Date());
        Calendar begin = Calendar.getInstance();
        // Starting at midnight makes every span begin at a day start; a start date after today
        // gives an empty list.
        begin.setTime(getDayStartTime(startDate));
        while (!begin.getTime().after(today)) {
            Calendar end = (Calendar) begin.clone();
            // A splitDay of zero or below counts as one. With 10 and a start on the 1st, the first
            // span runs to the 10th at 23:59:59.999 and the next begins on the 11th.
            end.add(Calendar.DAY_OF_MONTH, Math.max(splitDay, 1) - 1);
            Date endDate = getDayEndTime(end.getTime());
            // The last span is cut at today's end rather than running past it.
            spans.add(new Date[] {begin.getTime(), endDate.after(today) ? today : endDate});
            begin.add(Calendar.DAY_OF_MONTH, Math.max(splitDay, 1));
        }
        return spans;
    }

    /**
     * The date at 00:00:00.000.
     */
    public static Date getDayStartTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * The date moved by n units of the calendar field (Calendar.DATE, Calendar.MONTH...).
     */
    public static Date addDateTime(Date date, int calendarField, int n) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(calendarField, n);
        return c.getTime();
    }

    /**
     * The days from start to end, a started day counting whole: the 1st at 00:00 to the 30th at
     * 23:59:59.999 are 30 days.
     */
    public static int getDiffDays(Date start, Date end) {
        long day = 24L * 60 * 60 * 1000;
        long diff = end.getTime() - start.getTime();
        // Rounded up by adding a day less one millisecond before dividing; an end at or before the
        // start gives 0.
        return diff <= 0 ? 0 : (int) ((diff + day - 1) / day);
    }

    /**
     * The first day of this month at 00:00.
     */
    public static Date getThisMonthFirstDay() {
        Calendar c = Calendar.getInstance();
        c.setTime(getDayStartTime(new Date()));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /**
     * The last day of this month at 00:00.
     */
    public static Date getThisMonthEndDay() {
        return addDateTime(addDateTime(getThisMonthFirstDay(), Calendar.MONTH, 1), Calendar.DATE, -1);
    }

    /**
     * The date at 23:59:59.999.
     */
    public static Date getDayEndTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getDayStartTime(date));
        // The next midnight less one millisecond is the same day's 23:59:59.999.
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    /**
     * The range from begin to end split into one filter on the field per calendar month; with
     * wholeDays the range runs from begin's day start to end's day end.
     */
    public static List<QFilter> getDateSplitFilters(Date begin, Date end, String field, boolean wholeDays) {
        List<QFilter> filters = new ArrayList<>();
        // A missing bound gives no filters rather than an open range.
        if (begin == null || end == null) {
            return filters;
        }
        Date from = wholeDays ? getDayStartTime(begin) : begin;
        Date to = wholeDays ? getDayEndTime(end) : end;
        while (!from.after(to)) {
            Calendar c = Calendar.getInstance();
            // Next is the 1st of the month after from's month; from is the range start the first
            // time and a month start afterwards.
            c.setTime(getDayStartTime(from));
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, 1);
            Date next = c.getTime();
            QFilter filter = new QFilter(field, ">=", from);
            // Inner months end before next, the last at or before to. With wholeDays, the 15th of
            // one month to the 10th two months later gives three filters: the 15th to the next
            // 1st, that whole month, and the last month's 1st to the 10th at 23:59:59.999.
            filter.and(next.after(to) ? new QFilter(field, "<=", to) : new QFilter(field, "<", next));
            filters.add(filter);
            from = next;
        }
        return filters;
    }

    /**
     * The system's date and time now.
     */
    public static Date getCurrentSystemDate() {
        return new Date();
    }
}
