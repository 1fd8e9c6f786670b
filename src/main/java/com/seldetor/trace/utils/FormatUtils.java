/*
 * Static helpers that turn numbers and epoch times into display text. Decimals are rounded through
 * BigDecimal, and dates go through shared SimpleDateFormat patterns passed to formatDate or picked
 * by formatTime. The other helpers build clock-style durations, byte sizes in 1024-based units,
 * counts abbreviated with 万 or w, and Chinese relative-time phrases. The time-unit constants carry
 * the arithmetic that the duration and relative-time helpers share, and every pattern field is one
 * static instance reused by all callers.
 */
package com.seldetor.trace.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 格式化工具类
 */
public class FormatUtils {
    private static final String TAG = "FormatUtils";

    public static final int MILLISECONDS_OF_A_SECOND = 1000;
    public static final int SECONDS_OF_A_MINUTE = 60;
    public static final int SECONDS_OF_AN_HOUR = 60 * 60;
    public static final int HOURS_OF_A_DAY = 24;
    public static final int SECONDS_OF_A_DAY = 24 * 60 * 60;
    public static final float FLOAT_MILLISECONDS_OF_A_SECOND = 1000;
    public static final int TEN_THOUSAND = 10000;
    public static final int ONE_MILLION = 1000000;

    /**
     * Divisor of 1 passed to the private formatPlayTime, so a duration already in seconds is left
     * unscaled.
     */
    public static final int SECONDS = 1;

    public static final String CN_JUST = "刚刚";
    public static final String CN_SECOND = "秒";
    public static final String CN_MINUTE = "分钟";
    public static final String CN_HOUR = "小时";
    public static final String CN_BEFORE = "前";
    public static final String CN_THE_DAY_BEFORE_YESTERDAY = "前天";
    public static final String CN_YESTERDAY = "昨天";

    /**
     * Numbered pattern groups: 1x are dash-separated dates, 2x clock fields only, 3x
     * slash-separated, 4x Chinese unit labels, 5x compact digit runs, and the last ones are
     * Chinese labels without zero padding.
     */
    public static final SimpleDateFormat DATE_10 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat DATE_11 = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public static final SimpleDateFormat DATE_12 = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat DATE_13 = new SimpleDateFormat("yyyy-MM");
    public static final SimpleDateFormat DATE_14 = new SimpleDateFormat("yyyy");
    public static final SimpleDateFormat DATE_15 = new SimpleDateFormat("MM-dd");
    public static final SimpleDateFormat DATE_16 = new SimpleDateFormat("MM");
    public static final SimpleDateFormat DATE_17 = new SimpleDateFormat("dd");

    public static final SimpleDateFormat DATE_20 = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat DATE_21 = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat DATE_22 = new SimpleDateFormat("HH");
    public static final SimpleDateFormat DATE_23 = new SimpleDateFormat("mm:ss");
    public static final SimpleDateFormat DATE_24 = new SimpleDateFormat("mm");
    public static final SimpleDateFormat DATE_25 = new SimpleDateFormat("ss");

    public static final SimpleDateFormat DATE_30 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    public static final SimpleDateFormat DATE_31 = new SimpleDateFormat("yyyy/MM/dd");
    public static final SimpleDateFormat DATE_32 = new SimpleDateFormat("yyyy/MM");
    public static final SimpleDateFormat DATE_33 = new SimpleDateFormat("MM/dd");

    public static final SimpleDateFormat DATE_34 = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public static final SimpleDateFormat DATE_40 = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
    public static final SimpleDateFormat DATE_41 = new SimpleDateFormat("yyyy年MM月dd日");
    public static final SimpleDateFormat DATE_42 = new SimpleDateFormat("yyyy年MM月");
    public static final SimpleDateFormat DATE_43 = new SimpleDateFormat("MM月dd日");
    public static final SimpleDateFormat DATE_44 = new SimpleDateFormat("HH时mm分ss秒");
    public static final SimpleDateFormat DATE_45 = new SimpleDateFormat("HH时mm分");
    public static final SimpleDateFormat DATE_46 = new SimpleDateFormat("mm分ss秒");
    public static final SimpleDateFormat DATE_47 = new SimpleDateFormat("ss秒");

    public static final SimpleDateFormat DATE_50 = new SimpleDateFormat("yyyyMMdd_HHmmss");
    public static final SimpleDateFormat DATE_51 = new SimpleDateFormat("yyyyMMdd");
    public static final SimpleDateFormat DATE_52 = new SimpleDateFormat("HHmmss");
    public static final SimpleDateFormat DATE_53 = new SimpleDateFormat("yyyyMMdd_HH");

    public static final SimpleDateFormat DATE_54 = new SimpleDateFormat("M月");
    public static final SimpleDateFormat DATE_55 = new SimpleDateFormat("yyyy年");
    public static final SimpleDateFormat DATE_56 = new SimpleDateFormat("yyyy年M月d日");
    public static final SimpleDateFormat DATE_57 = new SimpleDateFormat("M月d日");
    public static final SimpleDateFormat DATE_58 = new SimpleDateFormat("yyyy年M月");

    /**
     * These patterns keep 0 to 3 fractional digits and use DecimalFormat's default HALF_EVEN
     * rounding, so 2.5 through NUMERIAL_0 prints "2".
     */
    public static final DecimalFormat NUMERIAL_0 = new DecimalFormat("0");
    public static final DecimalFormat NUMERIAL_1 = new DecimalFormat("0.0");
    public static final DecimalFormat NUMERIAL_2 = new DecimalFormat("0.00");
    public static final DecimalFormat NUMERIAL_3 = new DecimalFormat("0.000");

    /**
     * Rounds through BigDecimal built from the exact binary float, so 2.675f, stored slightly
     * below 2.675, gives 2.67 with HALF_UP at 2 places. A negative maxDecimals, or an exception
     * such as BigDecimal rejecting NaN or infinity, returns the input unchanged.
     */
    public static float getDecimals(float value, int maxDecimals, RoundingMode roundingMode) {
        if (maxDecimals < 0) {
            return value;
        }
        try {
            BigDecimal decimal = new BigDecimal(value);
            value = decimal.setScale(maxDecimals, roundingMode).floatValue();
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Same as the float overload at double precision; 2.675 is stored as 2.67499999…, so HALF_UP
     * to 2 places yields 2.67, not 2.68.
     */
    public static double getDecimals(double value, int maxDecimals, RoundingMode roundingMode) {
        if (maxDecimals < 0) {
            return value;
        }
        try {
            BigDecimal decimal = new BigDecimal(value);
            value = decimal.setScale(maxDecimals, roundingMode).doubleValue();
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Gives null instead of throwing when no pattern is supplied.
     */
    public static String formatDate(SimpleDateFormat format, Date date) {
        return (format != null) ? format.format(date) : null;
    }

    public static String formatDate(SimpleDateFormat format) {
        return formatDate(format, new Date());
    }

    /**
     * Takes epoch milliseconds and wraps them in a Date before formatting.
     */
    public static String formatDate(SimpleDateFormat format, long msecs) {
        return (format != null) ? format.format(new Date(msecs)) : null;
    }

    /**
     * Divides by base to get whole seconds, with a non-positive base treated as 1. It then splits
     * the seconds into days, hour of day, minutes and seconds, and prints the hour only when
     * non-zero. For example, 90061000 ms with base 1000 gives 90061 s, which prints as "1
     * 01:01:01", while 86461 s prints as "1 01:01" because the hour is omitted. Zero or negative
     * input returns "00:00".
     */
    private static String formatPlayTime(long timeInMillis, int base) {
        if (timeInMillis <= 0) {
            return "00:00";
        }
        timeInMillis = timeInMillis / (base <= 0 ? 1 : base);
        long days = timeInMillis / SECONDS_OF_A_DAY;
        long hours = timeInMillis / SECONDS_OF_AN_HOUR % HOURS_OF_A_DAY;
        long mins = timeInMillis / SECONDS_OF_A_MINUTE % SECONDS_OF_A_MINUTE;
        long second = timeInMillis % SECONDS_OF_A_MINUTE;
        // Minimum and maximum integer digits are both 2, so 5 becomes "05"; every value printed
        // here stays below 60, so no digit is cut.
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumIntegerDigits(2);
        numberFormat.setMinimumIntegerDigits(2);
        StringBuffer buffer = new StringBuffer();
        if (days > 0) {
            buffer.append(days).append(" ");
        }
        if (hours > 0) {
            buffer.append(numberFormat.format(hours)).append(":");
        }
        buffer.append(numberFormat.format(mins)).append(":")
                .append(numberFormat.format(second));
        return buffer.toString();
    }

    /**
     * Formats milliseconds as [HH:]MM:SS with no day field, so hours can pass 23 and widen beyond
     * two digits. For example, 3723000 ms gives 3723 s and prints "01:02:03". Zero returns an
     * empty string.
     */
    public static String formatPlayTime(long timeInMillis) {
        if (timeInMillis == 0) {
            return "";
        }

        StringBuilder formatBuilder = new StringBuilder();
        long hours, minutes, seconds;
        seconds = timeInMillis / MILLISECONDS_OF_A_SECOND;
        hours = seconds / SECONDS_OF_AN_HOUR;
        if (hours > 0) {
            if (hours < 10) {
                formatBuilder.append("0");
            }
            formatBuilder.append(hours);
            formatBuilder.append(":");
        }

        minutes = seconds % SECONDS_OF_AN_HOUR / SECONDS_OF_A_MINUTE;
        if (minutes < 10) {
            formatBuilder.append("0");
        }
        formatBuilder.append(minutes);
        formatBuilder.append(":");

        seconds = seconds % SECONDS_OF_A_MINUTE;
        // Triggers only when the whole-second count is zero, so 1–999 ms shows as "00:01", while
        // exact minutes still end in ":00".
        if (seconds == 0 && timeInMillis / MILLISECONDS_OF_A_SECOND == 0) {
            seconds = 1;
        }
        if (seconds < 10) {
            formatBuilder.append("0");
        }
        formatBuilder.append(seconds);

        return formatBuilder.toString();
    }

    /**
     * With milliseconds, 65000 gives "01:05"; unlike formatPlayTime(long), zero yields "00:00" and
     * a day field can appear.
     */
    public static String formatPlayTimeWithMillis(long timeInMillis) {
        return formatPlayTime(timeInMillis, MILLISECONDS_OF_A_SECOND);
    }

    public static String formatPlayTimeWithSeconds(long seconds) {
        return formatPlayTime(seconds, SECONDS);
    }

    /**
     * NUMERIAL_0 rounds each size to a whole unit.
     */
    public static String formatSize(long sizeInBytes) {
        return formatSize(sizeInBytes, NUMERIAL_0);
    }

    /**
     * Chooses the unit by the first 10-bit shift of the magnitude that reaches zero, so each unit
     * covers 1024 times the previous one. For example, 1536 bytes stops at the KB branch as 1.5,
     * which prints "2KB" with NUMERIAL_0 or "1.5KB" with NUMERIAL_1. A negative size gets a
     * leading minus and is then sized by its absolute value.
     */
    public static String formatSize(long sizeInBytes, DecimalFormat decimalFormat) {
        StringBuffer buffer = new StringBuffer();

        if(sizeInBytes < 0) {
            buffer.append("-");
        }
        sizeInBytes = Math.abs(sizeInBytes);

        // divisors for TB and PB use long shifts
        if((sizeInBytes >> 10) == 0) {
            // Below 1024 the byte count is printed unscaled, e.g. 512 prints "512B".
            float size = sizeInBytes;
            String format = decimalFormat.format(size);
            buffer.append(format).append("B");
        } else if((sizeInBytes >> 20) == 0) {
            float size = sizeInBytes / 1024.0F;
            String format = decimalFormat.format(size);
            buffer.append(format).append("KB");
        } else if((sizeInBytes >> 30) == 0) {
            // The divisor is built in float before dividing, so the long is never divided as an
            // integer and fractions survive.
            float size = sizeInBytes / (1024.0F * 1024);
            String format = decimalFormat.format(size);
            buffer.append(format).append("MB");
        } else if((sizeInBytes >> 40) == 0) {
            float size = sizeInBytes / (1024.0F * 1024 * 1024);
            String format = decimalFormat.format(size);
            buffer.append(format).append("GB");
        } else if((sizeInBytes >> 50) == 0) {
            float size = sizeInBytes / (float) (1L << 40);
            String format = decimalFormat.format(size);
            buffer.append(format).append("TB");
        } else if((sizeInBytes >> 60) == 0) {
            float size = sizeInBytes / (float) (1L << 50);
            String format = decimalFormat.format(size);
            buffer.append(format).append("PB");
        } else if((sizeInBytes >> 70) == 0) {
            float size = sizeInBytes / (float) (1 << 60);
            String format = decimalFormat.format(size);
            buffer.append(format).append("EB");
        } else if((sizeInBytes >> 80) == 0) {
            float size = sizeInBytes / (float) (1 << 70);
            String format = decimalFormat.format(size);
            buffer.append(format).append("ZB");
        } else if((sizeInBytes >> 90) == 0) {
            float size = sizeInBytes / (float) (1 << 80);
            String format = decimalFormat.format(size);
            buffer.append(format).append("YB");
        } else if((sizeInBytes >> 100) == 0) {
            float size = sizeInBytes / (float) (1 << 90);
            String format = decimalFormat.format(size);
            buffer.append(format).append("BB");
        }

        return buffer.toString();
    }

    /**
     * Selectors for formatTime; any value other than 1–6, including TIMETYPE_HHMMSS, falls through
     * to the HH:mm:ss default.
     */
    public static final int TIMETYPE_HHMMSS = 0;
    public static final int TIMETYPE_HHMM = 1;
    public static final int TIMETYPE_HH = 2;
    public static final int TIMETYPE_MMSS = 3;
    public static final int TIMETYPE_MM = 4;
    public static final int TIMETYPE_SS = 5;
    public static final int TIMETYPE_YYMMDDHHMMSS = 6;

    /**
     * Interprets date as epoch milliseconds and prints wall-clock fields in the default time zone
     * through the shared pattern instances.
     */
    public static String formatTime(long date, int timeType) {
        String retValue;
        switch(timeType) {
            case TIMETYPE_HHMM:
                retValue = DATE_21.format(new Date(date));
                break;
            case TIMETYPE_HH:
                retValue = DATE_22.format(new Date(date));
                break;
            case TIMETYPE_MMSS:
                retValue = DATE_23.format(new Date(date));
                break;
            case TIMETYPE_MM:
                retValue = DATE_24.format(new Date(date));
                break;
            case TIMETYPE_SS:
                retValue = DATE_25.format(new Date(date));
                break;
            case TIMETYPE_YYMMDDHHMMSS:
                retValue = DATE_10.format(new Date(date));
                break;
            default:
                retValue = DATE_20.format(new Date(date));
                break;
        }

        return retValue;
    }

    public static String formatTime(long date) {
        return formatTime(date, TIMETYPE_HHMMSS);
    }

    /**
     * Abbreviates counts in units of 万 (ten thousand). Non-positive counts give "0" and counts
     * under 10000 print plainly. Under a million, one decimal is kept with half-up rounding, and
     * the double is concatenated, so 123456 gives "12.3万", 50000 gives "5.0万" and 999999 gives
     * "100.0万". From a million up, integer division drops the fraction, so 2500000 gives "250万".
     */
    public static String getStandardCount(long count) {
        return count <= 0 ? "0" : count < 10000 ? count + ""
                : count < 1000000 ?
                new BigDecimal(count / 10000.0).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue() + "万"
                : count / 10000 + "万";
    }

    /**
     * Same thresholds and rounding as getStandardCount, but zero or negative counts give an empty
     * string and the suffix is "w".
     */
    public static String getEmptyStandardCount(long count) {
        return count <= 0 ? "" : count < 10000 ? count + ""
                : count < 1000000 ?
                new BigDecimal(count / 10000.0).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue() + "w"
                : count / 10000 + "w";
    }

    /**
     * Blanks only the exact string "0"; null and any other text are returned unchanged.
     */
    public static String getEmptyStandardCount(String count) {
        return "0".equals(count) ? "" : count;
    }

    /**
     * Turns an epoch time in seconds into a Chinese "ago" label measured against the current
     * clock. A unit is used only when its count exceeds 1, checked from days down to seconds, and
     * the minute, hour and day counts round up. For example, a delta of 90 s gives a minute count
     * of ceil(1.5) = 2, so the label is "2分钟前", while a delta under 2 s gives "刚刚".
     */
    public static String getStandardDate(long secs) {
        StringBuffer buffer = new StringBuffer();

        long currentTime = System.currentTimeMillis();
        long start = secs * 1000;
        long delta = currentTime - start;

        long num_sec = (long)(Math.ceil(delta / 1000));
        long num_min = (long)(Math.ceil(delta / 60 / 1000f));
        long num_hour = (long)(Math.ceil(delta / 3600 / 1000f));
        long num_day = (long)(Math.ceil(delta / 86400 / 1000f));

        // The day count passes 1 only after just over 24 hours, at which point wording switches to
        // calendar days.
        if(num_day - 1 > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(start);
            // Seconds at the midnight following start in the default time zone: one day is added
            // and start's time of day subtracted, so a 22:00 start gives the midnight two hours
            // later.
            long time = secs + SECONDS_OF_A_DAY - (calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND));
            num_hour = (long) (Math.ceil(((System.currentTimeMillis()) - time * 1000) / 3600 / 1000f));

            // The label depends on hours since that midnight: at most 24 gives 昨天, 25–48 gives 前天,
            // and beyond that the full yyyy年MM月dd日 date of start is shown.
            if(num_hour > 48) {
                return formatDate(DATE_41, start);
            } else if(num_hour > 24) {
                return CN_THE_DAY_BEFORE_YESTERDAY;
            } else {
                return CN_YESTERDAY;
            }
        }

        // Rounding up can turn 23.5 hours into a count of 24, which is reported as 昨天 rather than
        // 24小时.
        if(num_hour - 1 > 0) {
            if(num_hour >= 24) {
                return CN_YESTERDAY;
            }
            buffer.append(num_hour).append(CN_HOUR);
        } else if(num_min - 1 > 0) {
            // A delta of 59.5 minutes rounds up to 60 while the hour count is still 1, so it reads
            // as one hour.
            if(num_min == 60) {
                buffer.append(1).append(CN_HOUR);
            } else {
                buffer.append(num_min).append(CN_MINUTE);
            }
        } else if(num_sec - 1 > 0) {
            // At exactly 60 whole seconds the minute count has not yet rounded past 1, so one
            // minute is shown instead of 60 seconds.
            if(num_sec == 60) {
                buffer.append(1).append(CN_MINUTE);
            } else {
                buffer.append(num_sec).append(CN_SECOND);
            }
        } else {
            buffer.append(CN_JUST);
        }

        // Every label except 刚刚 gets the 前 ("ago") suffix.
        if(!buffer.toString().equals(CN_JUST)) {
            buffer.append(CN_BEFORE);
        }
        return buffer.toString();
    }
}
