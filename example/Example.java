/*
 * Runs the parser and compressor on fixed samples; the first parsed date feeds the range checks
 * below.
 */
import io.github.syvitia.util.DateParser;
import io.github.syvitia.util.HtmlCompress;

import java.util.Date;

/**
 * Calls each public call of the library once and prints what comes back.
 */
public class Example {
    public static void main(String[] args) {
        Date date = DateParser.parseDate("2023-05-14 08:58:27");
        System.out.println("parseDate: " + date);
        System.out.println("findDate: " + DateParser.findDate("Posted on 2023-05-14 08:58:27 by admin"));
        // Using the date as both bounds keeps only an exactly equal result.
        System.out.println("parseDate in range: " + DateParser.parseDate("Sun May 14 08:58:27 CST 2023", date, date));
        // The 2024 date lies after the range, so this prints null.
        System.out.println("findDate out of range: " + DateParser.findDate("Due 2024-01-01 12:00:00", date, date));
        System.out.println("compress: " + HtmlCompress.compress("<p   class=\"a\" >\n  Hello    world\n</p>"));
    }
}
