/*
 * Creates identifiers made of a 14-digit timestamp down to the second, a hyphen and five random
 * alphanumeric characters, and checks whether a name matches that shape.
 */
package io.moderne.cli;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IdGenerator {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final char[] ID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final SecureRandom random = new SecureRandom();

    public static String randomId() {
        StringBuilder builder = new StringBuilder(5);
        for (int i = 0; i < 5; i++) {
            // Each of the five characters is drawn uniformly from 62 symbols, giving 62^5 =
            // 916,132,832 suffixes for ids created within the same second.
            builder.append(ID_CHARS[random.nextInt(ID_CHARS.length)]);
        }
        String timestamp;
        // SimpleDateFormat is not thread-safe, so concurrent callers lock the shared instance
        // while formatting.
        synchronized (dateFormat) {
            timestamp = dateFormat.format(new Date());
        }
        return timestamp + "-" + builder;
    }

    /**
     * Whether a name has the shape randomId() gives, such as 20240101120000-aB3xZ.
     */
    public static boolean isRandomIdFormat(String name) {
        return name.matches("\\d{14}-[0-9A-Za-z]{5}");
    }
}
