/*
 * Formats durations for console output, and prints an estimated time saving in green using that
 * format.
 */
package io.moderne.cli.utils;

import java.io.PrintWriter;
import java.time.Duration;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import static io.moderne.cli.ModerneColors.Green;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DurationUtils {

    /**
     * For example 850ms, 12s, 3m 5s or 1h 2m 3s.
     */
    public static String formatDuration(Duration duration) {
        // Below one second only milliseconds are shown; above it, leftover milliseconds are
        // dropped, so 1500ms prints as "1s".
        if (duration.toMillis() < 1000) {
            return duration.toMillis() + "ms";
        }
        // toHours is a total, not a part, so days fold into hours: 26 hours prints "26h 0m 0s",
        // while 3725s prints "1h 2m 5s".
        long hours = duration.toHours();
        int minutes = duration.toMinutesPart();
        int seconds = duration.toSecondsPart();
        if (hours > 0) {
            return hours + "h " + minutes + "m " + seconds + "s";
        }
        return minutes > 0 ? minutes + "m " + seconds + "s" : seconds + "s";
    }

    /**
     * Nothing is printed for a zero or negative duration.
     */
    public static void printTimeSavings(PrintWriter out, Duration savings) {
        if (savings.isZero() || savings.isNegative()) {
            return;
        }
        out.println(Green.highlight("\nEstimated time savings: " + formatDuration(savings)));
    }
}
