/*
 * Maps the JVM's os.name property to one of three values by prefix, with Linux as the fallback.
 */
package io.moderne.commons.utils;

public enum OperatingSystem {
    Linux,
    MacOS,
    Windows;

    public static boolean isWindows() {
        return get() == Windows;
    }

    public static OperatingSystem get() {
        return get(System.getProperty("os.name"));
    }

    private static OperatingSystem get(String s) {
        // "Windows 10" gives Windows, "Mac OS X" gives MacOS, and "FreeBSD" falls through to
        // Linux.
        if (s.startsWith("Windows")) {
            return Windows;
        }

        if (s.startsWith("Mac")) {
            return MacOS;
        }

        return Linux;
    }
}
