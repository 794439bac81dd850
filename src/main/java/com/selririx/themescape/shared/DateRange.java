/*
 * Represents an inclusive span of calendar days, each end stored as one yyyymmdd integer such as
 * 20240315. Constructors that take integers, year/month/day parts or a "start-end" string all
 * clamp each end to a real date. packDateless and unpackDateless squeeze a whole-month range into
 * a single int. Getters split the numbers back out by division and remainder, and compareTo,
 * equals and hashCode order and key ranges by those integers.
 */
package com.selririx.themescape.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class DateRange implements IsSerializable, Comparable<DateRange> {

    private int start;
    private int end;

    /**
     * daysInMonth raises February's 28 to 29 in leap years.
     */
    private static final int[] DAYS_IN_REGULAR_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    public DateRange() {
    }

    public DateRange(int start, int end) {
        // Both ends go through ajustToValid, so 20230231 is stored as 20230228.
        this.start = ajustToValid(start);
        this.end = ajustToValid(end);
    }

    public DateRange(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
        this(toDate(startYear, startMonth, startDay), toDate(endYear, endMonth, endDay));
    }

    public DateRange(String rangeString) {
        // Splits at the first dash, so the toString form, e.g. "20200101-20201231", parses back to
        // the same range. A string with no dash makes substring throw, and a non-numeric part
        // throws NumberFormatException.
        int dash = rangeString.indexOf('-');
        int start = Integer.parseInt(rangeString.substring(0, dash));
        int end = Integer.parseInt(rangeString.substring(dash + 1));
        this.start = ajustToValid(start);
        this.end = ajustToValid(end);
    }

    /**
     * Creates a range out of dateless packed integer.
     */
    public DateRange(int packed) {
        unpackDateless(packed);
    }

    public static int toDate(int year, int month, int day) {
        // Packs the parts without checking them: toDate(2021, 2, 30) gives 20210230, and only the
        // constructors clamp.
        return year * 10000 + month * 100 + day;
    }

    public boolean within(int date) {
        return date >= this.start && date <= this.end;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        // Stores the value as given, with no clamping.
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getStartYear() {
        return start / 10000;
    }

    public int getEndYear() {
        return end / 10000;
    }

    public int getStartMonth() {
        return start % 10000 / 100;
    }

    public int getEndMonth() {
        return end % 10000 / 100;
    }

    public int getStartDay() {
        return start % 100;
    }

    public int getEndDay() {
        return end % 100;
    }

    public int packDateless() {
        // A range packs only if it starts on the 1st of a month, ends on that month's last day and
        // spans at most 99 years, because only the end year's last two digits are kept.
        if (getEndYear() - getStartYear() > 99) {
            throw new UnsupportedOperationException("Unpackable year range");
        }
        if (getStartDay() != 1 || getEndDay() != daysInMonth(getEndYear(), getEndMonth())) {
            throw new UnsupportedOperationException("Unpackable dates");
        }
        // Layout is start year, start month, two-digit end year, end month: 20190301-20201130
        // packs to 2019*1000000 + 3*10000 + 20*100 + 11 = 2019032011.
        int packed = getStartYear() * 1000000;
        packed += getStartMonth() * 10000;
        packed += (getEndYear() % 100) * 100;
        packed += getEndMonth();
        return packed;
    }

    private void unpackDateless(int packed) {
        int startYear = packed / 1000000;
        int startCentury = startYear / 100;
        int startMonth = (packed % 1000000) / 10000;
        int endYear = (packed % 10000) / 100;
        // The two-digit end year goes in the start's century, or in the next one when it is
        // smaller: a start of 1998 with end digits 01 gives 2001.
        if (endYear >= startYear % 100) {
            endYear = startCentury * 100 + endYear;
        } else {
            endYear = (startCentury + 1) * 100 + endYear;
        }
        int endMonth = packed % 100;
        start = ajustToValid(toDate(startYear, startMonth, 1));
        // Day 31 is clamped to the month's last day, so 2019032011 unpacks back to
        // 20190301-20201130.
        end = ajustToValid(toDate(endYear, endMonth, 31));
    }

    @Override
    public String toString() {
        return start + "-" + end;
    }

    private int ajustToValid(int date) {
        int year = date / 10000;
        int month = date % 10000 / 100;
        int day = date % 100;
        // Months are clamped into 1..12 before the day is checked, because daysInMonth indexes its
        // table by month.
        if (month < 1) {
            month = 1;
        }
        if (month > 12) {
            month = 12;
        }
        if (day < 1) {
            day = 1;
        }
        int maxDays = daysInMonth(year, month);
        if (day > maxDays) {
            day = maxDays;
        }
        return year * 10000 + month * 100 + day;
    }

    private int daysInMonth(int year, int month) {
        if (month != 2) {
            return DAYS_IN_REGULAR_MONTH[month - 1];
        }
        // Gregorian rule: divisible by 4, but not by 100 unless also by 400, so February has 29
        // days in 2000 and 28 in 1900.
        if (year % 4 != 0) {
            return DAYS_IN_REGULAR_MONTH[1];
        }
        if (year % 100 == 0 && year % 400 != 0) {
            return DAYS_IN_REGULAR_MONTH[1];
        }
        return DAYS_IN_REGULAR_MONTH[1] + 1;
    }

    @Override
    public int compareTo(DateRange o) {
        // Orders by start date only. Ranges with the same start compare as 0 even when their ends
        // differ, so equals is stricter than compareTo.
        return this.start - o.start;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DateRange other = (DateRange) obj;
        if (this.start != other.start) {
            return false;
        }
        if (this.end != other.end) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 89 * hash + this.start;
        hash = 89 * hash + this.end;
        return hash;
    }
}
