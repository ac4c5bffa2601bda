package app.client;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/**
 * This comparator compares dates where a date difference of greater than 24 hours
 * is returned as LT or GT; closer dates are equivalent when they fall on the same
 * day of the year.
 *
 */
public final class DateDiffComparator implements Comparator {

    public int compareDates( Date d1, Date d2 ) {
        long timeDiff = d1.getTime() - d2.getTime();
        // More than 24 hours apart: ordered by time. Closer dates are equal when they share a day
        // of year in the default time zone, and ordered by time otherwise. Example: 23:00 and
        // 01:00 the next day are 2 hours apart but on different days, so they are not equal.
        if ( Math.abs( timeDiff ) > (1000 * 60 * 60 * 24) ) {
            return Numbers.signum( timeDiff );
        }
        else {
            Calendar c = Calendar.getInstance();
            c.setTime(d1);
            final int day1 = c.get(Calendar.DAY_OF_YEAR);
            c.setTime(d2);
            final int day2 = c.get(Calendar.DAY_OF_YEAR);
            if ( day1 == day2 ) {
                return 0;
            }
            else {
                return Numbers.signum( timeDiff );
            }
        }
    }

    public int compare( Object o1, Object o2 ) {
        return compareDates( (Date) o1, (Date) o2 );
    }
}
