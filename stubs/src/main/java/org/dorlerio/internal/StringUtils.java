// Stand-in for the outside refactoring engine's StringUtils: only the members this program calls.
package org.dorlerio.internal;

import org.dorlerio.internal.lang.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(@Nullable String s) {
        return s == null || s.isBlank();
    }

    public static String repeat(String s, int count) {
        return count <= 0 ? "" : s.repeat(count);
    }

    /** Reads the whole stream as UTF-8 and closes it. */
    public static String readFully(@Nullable InputStream in) {
        if (in == null) {
            return "";
        }
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** True for a non-empty string of decimal digits. */
    public static boolean isNumeric(@Nullable String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }
}
