/*
 * Static time helpers working in epoch seconds: the current time, the time-zone offset, a relative
 * day label and a parser for "yyyy-MM-ddTHH:mm:ss" strings. Most formatters are created lazily
 * once and then shared as static instances by every caller. fullDay is the one exception and
 * builds a new instance on each call.
 */
package ag.common.tools;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeFunc {

    protected static SimpleDateFormat dateFormat, dayFormat, dayFormat2, dayFormat3, dateFormat2, dayFormatHumen, dayFormatHuman, ndayFormat, dataShort;
    protected static SimpleDateFormat timeShort, timeShort2,timeShort3;
    /**
     * -1 marks the offset as not yet computed.
     */
    protected static int gmt = -1;

    /**
     * The offset is computed and then replaced by 0, so after the first call this always returns
     * 0.
     */
    public static int gmt() {
        if (gmt == -1) {
            TimeZone tz = TimeZone.getDefault();
            Date now = new Date();
            gmt = tz.getOffset(now.getTime())/1000;
            gmt = 0;
        }
        return gmt;
    }

    /**
     * Recomputed on each call, in seconds for the current instant; e.g. a zone at UTC+3 gives
     * 10800.
     */
    public static int gmt2() {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        return tz.getOffset(now.getTime())/1000;
    }

    /**
     * tm is in epoch seconds. The date text uses the default time zone shifted by gmt(). It is
     * replaced by a today, yesterday or day-before label when the day difference is 0, 1 or 2.
     * Future times, with a negative difference, and gaps of 3 or more days keep the date text.
     */
    public static String whatDayOfTime( long tm ) {
        int gm = gmt();
        String res = dayFormatHumen().format(new Date((tm-gm)*1000));
        long day = 24*3600;

        // Calendar days between today and the time, both taken at the local offset.
        long df = (now()+gmt2())/day - (gmt2()+tm)/day;
        if( df >= 0 ) {
            if( df == 0 )
                res = "Сегодня";
            else if( df == 1 )
                res = "Вчера";
            else if( df == 2 )
                res = "Позавчера";
        }

        return res;
    }

    public static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static String dayNow() {
        return dayFormat().format(System.currentTimeMillis());
    }

    /**
     * True while tm is still in the future.
     */
    public static boolean checkNow(long tm) {
        int time = TimeFunc.now();
        return time < tm;
    }

    public static SimpleDateFormat dateFormat() {
        if (dateFormat == null)
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat;
    }

    public static SimpleDateFormat shortProductDay() {
        if (dateFormat2 == null)
            dateFormat2 = new SimpleDateFormat("MM.dd HH:mm");
        return dateFormat2;
    }

    public static SimpleDateFormat fullDay() {
        return new SimpleDateFormat("dd.MM.yyyy, HH:mm");

    }

    /**
     * The input must have at least 19 characters; anything past the seconds, such as a fraction or
     * zone, is cut off, and the time is read in the default zone. Null or an unparsable string
     * yields the current time.
     */
    public static Date parse(String sData) {
        if (sData == null)
            return new Date();

        String s = sData.substring(0, 19);
        DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = null;
        try {
            date = df1.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
        }
        return date;
    }

    /**
     * Same pattern as sysDayFormat, but each uses its own cached instance.
     */
    public static SimpleDateFormat dayFormat() {
        if (dayFormat3 == null)
            dayFormat3 = new SimpleDateFormat("yyyy-MM-dd");
        return dayFormat3;
    }

    public static SimpleDateFormat dayFormatHumen() {
        if (dayFormatHumen == null)
            dayFormatHumen = new SimpleDateFormat("dd MMMM");
        return dayFormatHumen;
    }

    public static SimpleDateFormat sysDayFormat() {
        if (dayFormat2 == null)
            dayFormat2 = new SimpleDateFormat("yyyy-MM-dd");
        return dayFormat2;
    }

    public static SimpleDateFormat dayHumanFormat() {
        if (dayFormatHuman == null)
            dayFormatHuman = new SimpleDateFormat("dd.MM.yyyy");
        return dayFormatHuman;
    }

    /**
     * "D" formats the day of the year, e.g. February 1 gives "32".
     */
    public static SimpleDateFormat day() {
        if (ndayFormat == null)
            ndayFormat = new SimpleDateFormat("D");
        return ndayFormat;
    }

    public static SimpleDateFormat dataShort() {
        if (dataShort == null)
            dataShort = new SimpleDateFormat("HH:mm");
        return dataShort;
    }

    public static SimpleDateFormat timeShort() {
        if (timeShort == null)
            timeShort = new SimpleDateFormat(" HH:mm:ss ");
        return timeShort;
    }

    public static SimpleDateFormat timeShort2() {
        if (timeShort2 == null)
            timeShort2 = new SimpleDateFormat("mm:ss");
        return timeShort2;
    }

    public static SimpleDateFormat timeShort3() {
        if (timeShort3 == null)
            timeShort3 = new SimpleDateFormat("H:mm:ss");
        return timeShort3;
    }
}
