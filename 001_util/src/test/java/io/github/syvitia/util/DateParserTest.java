/*
 * Pins down DateParser's contract: parseDate must match a whole string, findDate picks a date out
 * of text, and the forms with two extra dates return null outside inclusive bounds. Expectations
 * come from the local helper, so results hold in any default time zone.
 */
package io.github.syvitia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;
import org.junit.jupiter.api.Test;

class DateParserTest {

    /**
     * A local time in the JVM's default time zone, as DateParser reads input without an offset.
     */
    private static Date local(int year, int month, int day, int hour, int minute, int second, int millis) {
        // LocalDateTime.of takes nanoseconds, so 123 milliseconds become 123,000,000.
        return Date.from(LocalDateTime.of(year, month, day, hour, minute, second, millis * 1_000_000)
                .atZone(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void parseDateReadsTheWholeStringInSeveralNotations() {
        assertEquals(local(2023, 5, 14, 8, 58, 27, 0), DateParser.parseDate("2023-05-14 08:58:27"));
        // An explicit offset overrides the default zone, so this expects a fixed instant.
        assertEquals(Date.from(OffsetDateTime.parse("2023-05-14T08:58:27+08:00").toInstant()),
                DateParser.parseDate("2023-05-14T08:58:27+08:00"));
        assertEquals(local(2023, 5, 14, 8, 58, 27, 0), DateParser.parseDate("Sun May 14 08:58:27 CST 2023"));
        assertEquals(local(2023, 5, 14, 0, 0, 0, 0), DateParser.parseDate("星期日 五月 14 2023"));
        // PM adds twelve hours: 08:30 PM is expected as 20:30.
        assertEquals(local(2023, 5, 14, 20, 30, 0, 0), DateParser.parseDate("2023-05-14 08:30:00 PM"));
        // Extra words around the date make parseDate fail, unlike findDate below.
        assertNull(DateParser.parseDate("Posted on 2023-05-14 by admin"));
    }

    @Test
    void findDateReadsTheDateInsideText() {
        assertEquals(local(2023, 5, 14, 0, 0, 0, 0), DateParser.findDate("Posted on 2023-05-14 by admin"));
        assertNull(DateParser.findDate("no date here"));
    }

    @Test
    void rangeFormsKeepOnlyDatesWithinInclusiveBounds() {
        Date date = local(2023, 5, 14, 0, 0, 0, 0);
        Date before = new Date(date.getTime() - 1);
        Date after = new Date(date.getTime() + 1);
        // The bounds are inclusive: a date equal to both limits is kept, while a lower limit one
        // millisecond later rejects it.
        assertEquals(date, DateParser.parseDate("2023-05-14", date, date));
        assertNull(DateParser.parseDate("2023-05-14", after, after));
        assertEquals(date, DateParser.findDate("Posted on 2023-05-14 by admin", before, date));
        assertNull(DateParser.findDate("Posted on 2023-05-14 by admin", before, before));
    }

    @Test
    void missingInputOrDatePartsGiveNull() {
        assertNull(DateParser.parseDate(null));
        assertNull(DateParser.findDate(""));
        // Year, month and day are required, so a time alone is no date.
        assertNull(DateParser.parseDate("08:58:27"));
    }

    @Test
    void findDateTakesTheLongerOfTwoRuns() {
        // The date with a time is the longer run, so it wins even though the other date comes
        // later.
        assertEquals(local(2023, 5, 14, 8, 58, 27, 0),
                DateParser.findDate("Posted on 2023-05-14 08:58:27 and 2024-01-01"));
    }

    @Test
    void digitsWithoutSeparatorsAreReadFieldByField() {
        // Read as year 2023, month 05, day 14, 08:58:27 and 123 milliseconds.
        assertEquals(local(2023, 5, 14, 8, 58, 27, 123), DateParser.parseDate("20230514085827123"));
    }
}
