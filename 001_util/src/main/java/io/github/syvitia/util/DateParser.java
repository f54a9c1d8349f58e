/*
 * Turns free-form date text into a java.util.Date by cutting the string into recognized pieces and
 * building a SimpleDateFormat pattern from them. The match step scans leftover string segments
 * with an ordered list of matchers, and each hit replaces a segment with a Matched piece, putting
 * the text before and after back into the list. The longest unbroken run of matched pieces must
 * hold a year, month and day; its source text and pattern fragments are then joined and parsed by
 * SimpleDateFormat. The public static entry points share one instance, and the full-match variants
 * also try to read the whole string as epoch milliseconds.
 */
package io.github.syvitia.util;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * <p>
 * 把真实世界中语义各种各样的时间信息，和java.util.Date中规定语义的时间信息对接起来
 */
public class DateParser {
    private DateParser() {
    }

    /**
     * Holder idiom: the single instance, including its matcher list and the zone texts, is built
     * when getInstance first runs, and JVM class initialization makes that step thread-safe.
     */
    private static final class InstanceHolder {
        private static final DateParser instance = new DateParser();
    }

    private static DateParser getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 匹配完整日期
     */
    public static Date parseDate(String str) {
        // Full match: every part of the string must be recognized as a date piece or delimiter, or
        // the result is null.
        return getInstance().parse(str, true);
    }

    /**
     * 匹配完整日期，允许指定日期范围
     */
    public static Date parseDate(String str, Date min, Date max) {
        return filter(getInstance().parse(str, true), min, max);
    }

    /**
     * 允许匹配的日期少于字符串
     */
    public static Date findDate(String str) {
        // Unrecognized text around the date is ignored, and the date comes from the longest run of
        // recognized pieces.
        return getInstance().parse(str, false);
    }

    /**
     * 允许匹配的日期少于字符串，允许指定日期范围
     */
    public static Date findDate(String str, Date min, Date max) {
        return filter(getInstance().parse(str, false), min, max);
    }

    private static Date filter(Date date, Date min, Date max) {
        // Both bounds are inclusive, and a null bound leaves that side open. A null result from
        // parsing stays null.
        return Optional.ofNullable(date)
                .filter(x -> min == null || min.compareTo(date) <= 0)
                .filter(x -> max == null || max.compareTo(date) >= 0)
                .orElse(null);
    }

    /**
     * 定义日期格式对应的字段名和匹配规则
     */
    private enum Field {

        /**
         * Only YEAR, MONTH and DAY are required, so checkRequiredField rejects any run that lacks
         * one of them.
         */
        YEAR(true, false),
        MONTH(true, false),
        DAY(true, false),
        HOUR(false, false),
        MINUTE(false, false),
        SECOND(false, false),
        MILLISECOND(false, false),
        TIMEZONE(false, false),
        DAY_OF_THE_WEEK(false, false),
        AM_PM(false, false),
        /**
         * DELIMITER is the only field marked multiple; every other field can be matched once in
         * the whole string.
         */
        DELIMITER(false, true);

        public boolean isRequired() {
            return required;
        }

        public boolean isMultiple() {
            return multiple;
        }

        private final boolean required;

        /**
         * 时间分割字符允许重复出现，（如 Sun May 14 08:58:27　CST  -- 2023）
         */
        private final boolean multiple;

        Field(boolean required, boolean multiple) {
            this.required = required;
            this.multiple = multiple;
        }
    }

    /**
     * One recognized piece: the text it covers, the SimpleDateFormat pattern fragment for it, and
     * the locale that name-based fragments need (null for numbers and zone texts).
     */
    private static class Matched {
        private String origin;
        private Field field;
        private String pattern;
        private Locale locale;

        @Override
        public String toString() {
            return origin;
        }

        public String getOrigin() {
            return origin;
        }

        public Field getField() {
            return field;
        }

        public String getPattern() {
            return pattern;
        }

        public Locale getLocale() {
            return locale;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public void setField(Field field) {
            this.field = field;
        }

        public void setPattern(String pattern) {
            this.pattern = pattern;
        }

        public void setLocale(Locale locale) {
            this.locale = locale;
        }
    }

    /**
     * Split of one segment around its first hit, so before + matched text + after rebuilds the
     * segment.
     */
    private static class Result {
        private String before;
        private Matched matched;
        private String after;

        @Override
        public String toString() {
            return before + matched + after;
        }

        public String getBefore() {
            return before;
        }

        public Matched getMatched() {
            return matched;
        }

        public String getAfter() {
            return after;
        }

        public void setBefore(String before) {
            this.before = before;
        }

        public void setMatched(Matched matched) {
            this.matched = matched;
        }

        public void setAfter(String after) {
            this.after = after;
        }
    }

    /**
     * In matcher functions these are character offsets in a segment; in getMaxMatchedPosition they
     * are indexes into the parts list.
     */
    private static class Position {
        private int start;
        private int length;

        public int getStart() {
            return start;
        }

        public int getLength() {
            return length;
        }

        public Position(int start, int length) {
            this.start = start;
            this.length = length;
        }
    }

    private interface Matcher {
        Field getField();

        Result match(String str);
    }

    private static class MatcherImpl implements Matcher {
        public MatcherImpl(Field field, String pattern, Locale locale, Function<String, Position> function) {
            this.field = field;
            this.pattern = pattern;
            this.locale = locale;
            this.function = function;
        }

        private Field field;
        private String pattern;
        private Locale locale;
        private Function<String, Position> function;

        @Override
        public Field getField() {
            return field;
        }

        @Override
        public Result match(String str) {
            Position pos = function.apply(str);
            if (pos == null) {
                return null;
            }
            Result result = new Result();
            Matched matched = new Matched();
            result.setMatched(matched);
            result.setBefore(str.substring(0, pos.getStart()));
            result.setAfter(str.substring(pos.getStart() + pos.getLength()));
            matched.setOrigin(str.substring(pos.getStart(), pos.getStart() + pos.getLength()));
            matched.setField(field);
            // With no pattern the matched text itself becomes the fragment; the four plain
            // delimiters are not pattern letters, so SimpleDateFormat treats them as literals.
            matched.setPattern(Optional.ofNullable(pattern).orElse(matched.getOrigin()));
            matched.setLocale(locale);
            return result;
        }
    }

    /**
     * Order decides the winner, as the first matcher that hits claims the text: names before
     * numbers and full names before short ones. For "2023-05-14" the year takes "2023", MM then
     * finds "05" in "-05-14", dd finds "14" in "-14", and the dashes become delimiters, giving
     * pattern "yyyy-MM-dd".
     */
    private final List<Matcher> matchers = List.of(
            new MatcherImpl(Field.DAY_OF_THE_WEEK, "EEEE", Locale.ENGLISH, matchByEquals(DateFormatSymbols.getInstance(Locale.ENGLISH).getWeekdays())),
            new MatcherImpl(Field.DAY_OF_THE_WEEK, "EEEE", Locale.CHINESE, matchByEquals(DateFormatSymbols.getInstance(Locale.CHINESE).getWeekdays())),
            new MatcherImpl(Field.DAY_OF_THE_WEEK, "EEE", Locale.ENGLISH, matchByEquals(DateFormatSymbols.getInstance(Locale.ENGLISH).getShortWeekdays())),
            new MatcherImpl(Field.DAY_OF_THE_WEEK, "EEE", Locale.CHINESE, matchByEquals(DateFormatSymbols.getInstance(Locale.CHINESE).getShortWeekdays())),
            new MatcherImpl(Field.MONTH, "MMMM", Locale.ENGLISH, matchByEquals(DateFormatSymbols.getInstance(Locale.ENGLISH).getMonths())),
            new MatcherImpl(Field.MONTH, "MMMM", Locale.CHINESE, matchByEquals(DateFormatSymbols.getInstance(Locale.CHINESE).getMonths())),
            new MatcherImpl(Field.MONTH, "MMM", Locale.ENGLISH, matchByEquals(DateFormatSymbols.getInstance(Locale.ENGLISH).getShortMonths())),
            new MatcherImpl(Field.MONTH, "MMM", Locale.CHINESE, matchByEquals(DateFormatSymbols.getInstance(Locale.CHINESE).getShortMonths())),
            new MatcherImpl(Field.AM_PM, "a", Locale.ENGLISH, matchByEquals(DateFormatSymbols.getInstance(Locale.ENGLISH).getAmPmStrings())),
            new MatcherImpl(Field.AM_PM, "a", Locale.CHINESE, matchByEquals(DateFormatSymbols.getInstance(Locale.CHINESE).getAmPmStrings())),
            new MatcherImpl(Field.TIMEZONE, "XXX", null, matchByEquals(getZoneValues("XXX"))),
            new MatcherImpl(Field.TIMEZONE, "Z", null, matchByEquals(getZoneValues("Z"))),
            new MatcherImpl(Field.YEAR, "yyyy", null, matchByNumber(4, 1900, 2900)),
            new MatcherImpl(Field.MONTH, "MM", null, matchByNumber(2, 1, 12)),
            new MatcherImpl(Field.DAY, "dd", null, matchByNumber(2, 1, 31)),
            new MatcherImpl(Field.HOUR, "HH", null, matchByNumber(2, 0, 23)),
            new MatcherImpl(Field.MINUTE, "mm", null, matchByNumber(2, 0, 59)),
            new MatcherImpl(Field.SECOND, "ss", null, matchByNumber(2, 0, 59)),
            new MatcherImpl(Field.MILLISECOND, "SSS", null, matchByNumber(3, 0, 999)),
            new MatcherImpl(Field.DELIMITER, "'CST'", null, matchByEquals("CST")),
            new MatcherImpl(Field.DELIMITER, "'T'", null, matchByEquals("T")),
            new MatcherImpl(Field.DELIMITER, null, null, matchByEquals(" ", "-", ":", "/"))
    );

    /**
     * 以当前时间在所有时区下按给定格式输出，得到该格式可能出现的时区文本
     */
    private String[] getZoneValues(String pattern) {
        // Formats the current instant in every available zone with the pattern and keeps each
        // distinct text as a candidate for the equals matcher.
        Date date = new Date();
        return Arrays.stream(TimeZone.getAvailableIDs()).map(zoneId -> {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            dateFormat.setTimeZone(TimeZone.getTimeZone(zoneId));
            return dateFormat.format(date);
        }).distinct().toArray(String[]::new);
    }

    /**
     * 在字符串中查找第一个（忽略大小写）等于任一候选值的位置
     */
    private Function<String, Position> matchByEquals(String... params) {
        // Null and empty values are dropped because an empty candidate would match at position 0
        // of any string; DateFormatSymbols name arrays contain empty slots.
        String[] vals = Arrays.stream(params).filter(Objects::nonNull).filter(s -> !s.isEmpty()).toArray(String[]::new);
        return str -> {
            // The outer loop runs over positions, so the earliest position wins; at one position
            // the first candidate in array order wins.
            for (int i = 0; i < str.length(); i++) {
                for (String val : vals) {
                    if (i + val.length() <= str.length() && str.substring(i, i + val.length()).equalsIgnoreCase(val)) {
                        return new Position(i, val.length());
                    }
                }
            }
            return null;
        };
    }

    /**
     * 在字符串中查找第一个指定位数且在取值范围内的数字
     */
    private Function<String, Position> matchByNumber(int length, int min, int max) {
        // Slides a fixed-width window and accepts the first all-digit window inside [min, max];
        // neighbouring digits are not checked. For MM on "2023", "20" is out of range and "02" at
        // offset 1 is taken.
        return str -> {
            for (int i = 0; i <= str.length() - length; i++) {
                String val = str.substring(i, i + length);
                if (val.matches("^\\d+$")) {
                    int num = Integer.parseInt(val);
                    if (num >= min && num <= max) {
                        return new Position(i, length);
                    }
                }
            }
            return null;
        };
    }

    private Date parse(String str, boolean allMatch) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        List<Object> parts = match(str);

        // The longest run is measured in list entries, not characters.
        Position pos = getMaxMatchedPosition(parts);
        if (pos == null) {
            return null;
        }
        // 需要完全匹配的，最长匹配必须是全句
        if (allMatch && pos.getLength() < parts.size()) {
            return null;
        }
        // The run holds only Matched entries by construction, so the cast cannot fail.
        List<Matched> matchedList = parts
                .subList(pos.getStart(), pos.getStart() + pos.getLength())
                .stream().map(Matched.class::cast).toList();

        if (!checkRequiredField(matchedList)) {
            return null;
        }

        // Joined in list order, which is the order of the input, so origin and pattern line up
        // fragment by fragment.
        String origin = matchedList.stream().map(Matched::getOrigin).collect(Collectors.joining());
        // With an AM/PM marker the hour is read on the 12-hour clock (hh), as HH would ignore the marker.
        boolean hasAmPm = matchedList.stream().anyMatch(m -> m.getField() == Field.AM_PM);
        String pattern = matchedList.stream()
                .map(m -> hasAmPm && m.getField() == Field.HOUR ? "hh" : m.getPattern())
                .collect(Collectors.joining());
        // Name fragments carry a locale; the first one found decides for the whole parse, and
        // all-numeric input falls back to English.
        Locale locale = matchedList.stream().map(Matched::getLocale).filter(Objects::nonNull).findFirst().orElse(Locale.ENGLISH);
        try {
            return new SimpleDateFormat(pattern, locale).parse(origin);
        } catch (ParseException e) {
            // 匹配到日期语义但无法被SimpleDateFormat解析的，会尝试转为时间戳。只在全匹配模式下检测时间戳
            if (allMatch) {
                try {
                    // Uses the whole input string, not the joined origin, so any text around the
                    // digits makes this fail.
                    return new Date(Long.parseLong(str));
                } catch (Exception e1) {
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Builds a list in input order mixing Strings that are not yet recognized with Matched pieces,
     * and runs until no String entry yields another hit.
     */
    private List<Object> match(String str) {
        List<Object> parts = new LinkedList<>();
        parts.add(str);
        Set<Field> matchedFields = new HashSet<>();
        int i = 0;
        while (i < parts.size()) {
            if (parts.get(i) instanceof String part) {
                Result result = match(part, matchedFields);
                if (result != null) {
                    parts.set(i, result.getMatched());
                    if (!result.getAfter().isEmpty()) {
                        // The after text is added first, while the Matched entry still sits at i;
                        // adding the before text at i then moves Matched to i+1 and after to i+2,
                        // so all three keep input order.
                        parts.add(i + 1, result.getAfter());
                    }
                    if (!result.getBefore().isEmpty()) {
                        parts.add(i, result.getBefore());
                        // 对于匹配的前文还需要再匹配一次，所以此处不自增
                        continue;
                    }
                }
            }
            // When the before text is empty, this moves on to the after text, which is still
            // scanned on a later pass.
            i++;
        }
        return parts;
    }

    /**
     * The set is shared across all segments of one input, so once a year is found anywhere, later
     * segments cannot produce a second year.
     */
    private Result match(String str, Set<Field> matchedFields) {
        for (Matcher matcher : matchers) {
            Field field = matcher.getField();
            if (!field.isMultiple() && matchedFields.contains(field)) {
                continue;
            }
            Result result = matcher.match(str);
            if (result != null) {
                matchedFields.add(field);
                return result;
            }
        }
        return null;
    }

    /**
     * 获取最长的匹配串
     */
    private Position getMaxMatchedPosition(List<Object> parts) {
        // Collects each run of consecutive Matched entries. For parts [String, M, M, M, String, M]
        // the runs are (1,3) and (5,1), and (1,3) is returned.
        List<Position> list = new ArrayList<>();
        int start = 0;
        int length = 0;
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i) instanceof String) {
                if (length > 0) {
                    list.add(new Position(start, length));
                    length = 0;
                }
            } else {
                if (length == 0) {
                    start = i;
                }
                length++;
            }
        }
        // A run that reaches the end of the list is not closed inside the loop, so it is added
        // here.
        if (length > 0) {
            list.add(new Position(start, length));
        }
        return list.stream().max(Comparator.comparing(Position::getLength)).orElse(null);
    }

    private boolean checkRequiredField(List<Matched> matchedList) {
        // A month can be satisfied by a name or by a number, as both matchers use Field.MONTH.
        Set<Field> matchedFields = matchedList.stream().map(Matched::getField).collect(Collectors.toSet());
        for (Field field : Field.values()) {
            if (field.isRequired() && !matchedFields.contains(field)) {
                return false;
            }
        }
        return true;
    }
}
