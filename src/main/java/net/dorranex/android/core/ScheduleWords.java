/*
 * Turns five-field cron expressions into short English schedule phrases, builds cron strings from
 * an hour, a minute and a seven-slot day array, and tidies task names for display. Day arrays are
 * indexed Sunday 0 through Saturday 6, matching cron's day-of-week numbers. Parsing splits the
 * fields, tries parsePlan for one daily time, then falls back to evenly spaced hour lists; phrase
 * returns null for anything else, and describe and displayLine turn that into the raw text or a
 * fixed label. Every method is static and no state is kept.
 */
package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;

public final class ScheduleWords {
    public static final String NO_SCHEDULE = "No schedule set";
    public static final String CUSTOM_SCHEDULE = "Custom schedule";
    public static final String FALLBACK_NAME = "Scheduled task";

    /**
     * Both name tables are indexed by cron day number, Sunday first.
     */
    private static final String[] SHORT = {
        "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
    };
    private static final String[] PLURAL = {
        "Sundays", "Mondays", "Tuesdays", "Wednesdays",
        "Thursdays", "Fridays", "Saturdays"
    };
    /**
     * Phrases list days Monday first and Sunday last, while dayField writes numbers in plain index
     * order.
     */
    private static final int[] WEEK_ORDER = { 1, 2, 3, 4, 5, 6, 0 };

    /**
     * Matches a leading "mesh" in any case followed by a separator such as a dot, dash, colon or
     * bar.
     */
    private static final Pattern MESH_PREFIX =
        Pattern.compile("^(?i)mesh\\s*[·•\\-–:|]\\s*");
    /**
     * One to eight letters, a colon and at least one space, such as "Ops: ".
     */
    private static final Pattern OWNER_TAG =
        Pattern.compile("^[A-Za-z]{1,8}:\\s+");
    /**
     * A trailing yyyy-mm-dd shaped date, optionally in brackets with more text inside them.
     */
    private static final Pattern TRAILING_ISO_DATE =
        Pattern.compile("\\s*[(\\[]?\\d{4}-\\d{2}-\\d{2}[^)\\]]*[)\\]]?\\s*$");
    /**
     * A trailing clock time with am or pm, such as " - 9:30 pm".
     */
    private static final Pattern TRAILING_CLOCK =
        Pattern.compile("(?i)\\s*[·•\\-–]?\\s*\\d{1,2}(:\\d{2})?\\s*(am|pm)\\s*$");
    /**
     * Separators left over at either end once the other parts are removed.
     */
    private static final Pattern EDGE_SEPARATORS =
        Pattern.compile("^[\\s·•\\-–:|]+|[\\s·•\\-–:|]+$");

    private ScheduleWords() {
    }

    public static String describe(String cron) {
        return describe(cron, false);
    }

    public static String describe(String cron, boolean twelveHour) {
        if (cron == null) {
            return "";
        }
        String phrase = phrase(cron, twelveHour);
        if (phrase != null) {
            return phrase;
        }
        return cron.trim();
    }

    /**
     * The raw cron text is never shown here: blank input gives NO_SCHEDULE and anything phrase
     * cannot read gives CUSTOM_SCHEDULE.
     */
    public static String displayLine(String cron, boolean twelveHour) {
        if (cron == null || cron.trim().isEmpty()) {
            return NO_SCHEDULE;
        }
        String phrase = phrase(cron, twelveHour);
        return phrase != null ? phrase : CUSTOM_SCHEDULE;
    }

    static String phrase(String cron, boolean twelveHour) {
        String[] fields = fields(cron);
        if (fields == null) {
            return null;
        }

        // A single daily time wins first: "30 7 * * 1-5" gives "Weekdays at 7:30".
        Plan weekly = parsePlan(cron);
        if (weekly != null) {
            return dayTimePhrase(weekly.days, time(weekly.hour, weekly.minute, twelveHour));
        }

        // The hourly form needs a single minute, "*" for day of month and month, and at least two
        // hours, since one hour is already a plan. "0 9-17/2 * * 1-5" gives hours 9, 11, 13, 15,
        // 17 and reads "Every 2 hours, 9:00-17:00 on weekdays".
        Integer minute = single(fields[0], 0, 59);
        if (minute != null && "*".equals(fields[2]) && "*".equals(fields[3])) {
            List<Integer> hours = hours(fields[1]);
            boolean[] days = days(fields[4]);
            if (hours != null && hours.size() >= 2 && days != null) {
                int step = hours.get(1) - hours.get(0);
                if (step <= 0) {
                    return null;
                }
                // Hours arrive sorted and distinct, so each later gap must equal the first:
                // 9,11,13 passes, 9,10,12 returns null.
                for (int index = 2; index < hours.size(); index++) {
                    if (hours.get(index) - hours.get(index - 1) != step) {
                        return null;
                    }
                }
                String frequency = step == 1 ? "Every hour" : "Every " + step + " hours";
                return frequency + ", "
                    + time(hours.get(0), minute, twelveHour) + "-"
                    + time(hours.get(hours.size() - 1), minute, twelveHour) + " "
                    + daysClause(days);
            }
        }

        return null;
    }

    /**
     * Returns a plan only when minute and hour are each one number and day of month and month are
     * "*"; any list, range or step in minute or hour gives null.
     */
    public static Plan parsePlan(String cron) {
        String[] fields = fields(cron);
        if (fields == null) {
            return null;
        }
        Integer minute = single(fields[0], 0, 59);
        Integer hour = single(fields[1], 0, 23);
        if (minute == null || hour == null
            || !"*".equals(fields[2]) || !"*".equals(fields[3])) {
            return null;
        }
        boolean[] days = days(fields[4]);
        if (days == null) {
            return null;
        }
        return new Plan(hour, minute, days);
    }

    public static boolean[] allDays() {
        boolean[] days = new boolean[7];
        for (int index = 0; index < 7; index++) {
            days[index] = true;
        }
        return days;
    }

    public static boolean[] weekdays() {
        boolean[] days = new boolean[7];
        for (int index = 1; index <= 5; index++) {
            days[index] = true;
        }
        return days;
    }

    public static boolean isEveryDay(boolean[] days) {
        return matches(days, allDays());
    }

    public static boolean isWeekdays(boolean[] days) {
        return matches(days, weekdays());
    }

    /**
     * build(7, 30, weekdays()) gives "30 7 * * 1-5"; day of month and month are always "*".
     */
    public static String build(int hour, int minute, boolean[] days) {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            throw new IllegalArgumentException("Time out of range");
        }
        if (days == null || days.length != 7) {
            throw new IllegalArgumentException("Days must have seven entries");
        }
        return minute + " " + hour + " * * " + dayField(days);
    }

    public static String cleanName(String rawName) {
        if (rawName == null) {
            return FALLBACK_NAME;
        }
        // Emoji go first so the start-anchored patterns see the real start of the text.
        String cleaned = stripEmoji(rawName);
        // "Mesh · Ops: Backup 9am" loses "Mesh · ", then "Ops: ", then " 9am", leaving "Backup".
        cleaned = MESH_PREFIX.matcher(cleaned).replaceFirst("");
        cleaned = OWNER_TAG.matcher(cleaned).replaceFirst("");
        cleaned = TRAILING_ISO_DATE.matcher(cleaned).replaceFirst("");
        cleaned = TRAILING_CLOCK.matcher(cleaned).replaceFirst("");
        // Spaces are collapsed after the removals because cutting inner parts can leave runs of
        // whitespace.
        cleaned = cleaned.replaceAll("\\s+", " ").trim();
        cleaned = EDGE_SEPARATORS.matcher(cleaned).replaceAll("");
        // A name made only of removed parts falls back to FALLBACK_NAME.
        return cleaned.isEmpty() ? FALLBACK_NAME : cleaned;
    }

    private static String dayTimePhrase(boolean[] days, String time) {
        return dayPhraseCap(days) + " at " + time;
    }

    /**
     * Named groups are checked before single days; one day gives its plural, and several are
     * joined Monday first, so Sunday, Monday and Wednesday read "Mondays, Wednesdays and Sundays".
     */
    private static String dayPhraseCap(boolean[] days) {
        if (isEveryDay(days)) {
            return "Every day";
        }
        if (isWeekdays(days)) {
            return "Weekdays";
        }
        if (matches(days, weekends())) {
            return "Weekends";
        }
        int count = 0;
        int only = -1;
        for (int index = 0; index < 7; index++) {
            if (days[index]) {
                count++;
                only = index;
            }
        }
        if (count == 1) {
            return PLURAL[only];
        }
        return joinNames(dayNames(days, true));
    }

    /**
     * Lower-case form used after the hourly range, with short names: Monday and Sunday read "on
     * Mon and Sun".
     */
    private static String daysClause(boolean[] days) {
        if (isEveryDay(days)) {
            return "every day";
        }
        if (isWeekdays(days)) {
            return "on weekdays";
        }
        if (matches(days, weekends())) {
            return "on weekends";
        }
        return "on " + joinNames(dayNames(days, false));
    }

    private static List<String> dayNames(boolean[] days, boolean plural) {
        ArrayList<String> names = new ArrayList<>();
        for (int index : WEEK_ORDER) {
            if (days[index]) {
                names.add(plural ? PLURAL[index] : SHORT[index]);
            }
        }
        return names;
    }

    private static boolean[] weekends() {
        boolean[] days = new boolean[7];
        days[0] = true;
        days[6] = true;
        return days;
    }

    /**
     * The right side is always one of the seven-slot arrays built here; a null or wrongly sized
     * left side simply fails to match.
     */
    private static boolean matches(boolean[] left, boolean[] right) {
        if (left == null || left.length != 7) {
            return false;
        }
        for (int index = 0; index < 7; index++) {
            if (left[index] != right[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two names are joined by "and" alone; three or more get commas and a final "and", with no
     * comma before it.
     */
    private static String joinNames(List<String> names) {
        if (names.isEmpty()) {
            return "";
        }
        if (names.size() == 1) {
            return names.get(0);
        }
        if (names.size() == 2) {
            return names.get(0) + " and " + names.get(1);
        }
        return String.join(", ", names.subList(0, names.size() - 1))
            + " and " + names.get(names.size() - 1);
    }

    /**
     * The three named groups collapse to "*", "1-5" and "0,6"; other sets are listed in ascending
     * order, so Monday, Wednesday and Friday give "1,3,5".
     */
    private static String dayField(boolean[] days) {
        int count = 0;
        for (boolean value : days) {
            if (value) {
                count++;
            }
        }
        if (count == 0) {
            throw new IllegalArgumentException("Pick at least one day");
        }
        if (isEveryDay(days)) {
            return "*";
        }
        if (isWeekdays(days)) {
            return "1-5";
        }
        if (matches(days, weekends())) {
            return "0,6";
        }
        StringBuilder field = new StringBuilder();
        for (int index = 0; index < 7; index++) {
            if (!days[index]) {
                continue;
            }
            if (field.length() > 0) {
                field.append(',');
            }
            field.append(index);
        }
        return field.toString();
    }

    /**
     * Exactly five whitespace-separated fields are required, so a six-field expression with
     * seconds is rejected.
     */
    private static String[] fields(String cron) {
        if (cron == null) {
            return null;
        }
        String trimmed = cron.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        String[] fields = trimmed.split("\\s+");
        return fields.length == 5 ? fields : null;
    }

    /**
     * Accepts only one or two ASCII digits, so "*", "-1" and "007" fail while "09" reads as 9.
     */
    private static Integer single(String value, int minimum, int maximum) {
        if (!value.matches("\\d{1,2}")) {
            return null;
        }
        int parsed = Integer.parseInt(value);
        return parsed >= minimum && parsed <= maximum ? parsed : null;
    }

    /**
     * Each comma part is N, A-B, N/S or A-B/S; a bare start with a step runs to 23, so "8/4" gives
     * 8, 12, 16, 20. The TreeSet sorts and removes repeats across parts, and one bad part rejects
     * the whole field.
     */
    private static List<Integer> hours(String field) {
        TreeSet<Integer> values = new TreeSet<>();
        for (String part : field.split(",")) {
            int slash = part.indexOf('/');
            int step = 1;
            String range = part;
            if (slash >= 0) {
                range = part.substring(0, slash);
                Integer parsedStep = single(part.substring(slash + 1), 1, 23);
                if (parsedStep == null) {
                    return null;
                }
                step = parsedStep;
            }

            int start;
            int end;
            int dash = range.indexOf('-');
            if (dash >= 0) {
                Integer low = single(range.substring(0, dash), 0, 23);
                Integer high = single(range.substring(dash + 1), 0, 23);
                if (low == null || high == null || low > high) {
                    return null;
                }
                start = low;
                end = high;
            } else {
                Integer hour = single(range, 0, 23);
                if (hour == null) {
                    return null;
                }
                start = hour;
                end = slash >= 0 ? 23 : hour;
            }
            for (int hour = start; hour <= end; hour += step) {
                values.add(hour);
            }
        }
        return values.isEmpty() ? null : new ArrayList<>(values);
    }

    /**
     * Day parts are N or A-B with digits 0 to 7, and 7 folds onto Sunday through the modulo, so
     * "5-7" marks Friday, Saturday and Sunday. A reversed range such as "5-1" or any step gives
     * null.
     */
    private static boolean[] days(String field) {
        boolean[] days = new boolean[7];
        if ("*".equals(field)) {
            return allDays();
        }
        for (String part : field.split(",")) {
            Integer start;
            Integer end;
            int dash = part.indexOf('-');
            if (dash >= 0) {
                start = weekday(part.substring(0, dash));
                end = weekday(part.substring(dash + 1));
                if (start == null || end == null || start > end) {
                    return null;
                }
            } else {
                start = weekday(part);
                if (start == null) {
                    return null;
                }
                end = start;
            }
            for (int day = start; day <= end; day++) {
                days[day % 7] = true;
            }
        }
        return days;
    }

    private static Integer weekday(String value) {
        if (!value.matches("[0-7]")) {
            return null;
        }
        return Integer.parseInt(value);
    }

    /**
     * Twenty-four-hour output keeps the hour unpadded, as "9:05"; twelve-hour maps 0 to "12:05
     * AM", 12 to "12:00 PM" and 13 to "1:00 PM".
     */
    static String time(int hour, int minute, boolean twelveHour) {
        String mm = String.format(Locale.ROOT, "%02d", minute);
        if (!twelveHour) {
            return hour + ":" + mm;
        }
        int hour12 = hour % 12;
        if (hour12 == 0) {
            hour12 = 12;
        }
        return hour12 + ":" + mm + (hour < 12 ? " AM" : " PM");
    }

    /**
     * Works on code points so surrogate pairs stay or go whole; it drops the variation selector,
     * zero-width joiner and combining keycap, the two listed blocks, and any other character of
     * Unicode type other symbol.
     */
    private static String stripEmoji(String value) {
        StringBuilder cleaned = new StringBuilder(value.length());
        value.codePoints().forEach(codePoint -> {
            if (codePoint != 0xFE0F
                && codePoint != 0x200D
                && codePoint != 0x20E3
                && (codePoint < 0x1F000 || codePoint > 0x1FAFF)
                && (codePoint < 0x2600 || codePoint > 0x27BF)
                && Character.getType(codePoint) != Character.OTHER_SYMBOL) {
                cleaned.appendCodePoint(codePoint);
            }
        });
        return cleaned.toString();
    }

    /**
     * One daily time and its Sunday-first day set as read by parsePlan; passing its fields to
     * build yields a cron with the same meaning.
     */
    public static final class Plan {
        public final int hour;
        public final int minute;
        public final boolean[] days;

        Plan(int hour, int minute, boolean[] days) {
            this.hour = hour;
            this.minute = minute;
            this.days = days;
        }
    }
}
