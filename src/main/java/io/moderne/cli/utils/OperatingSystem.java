/*
 * Classifies the platform by the prefix of the os.name system property: "Windows" and "Mac" map to
 * those values, and any other name counts as Linux.
 */
package io.moderne.cli.utils;

public enum OperatingSystem {
    Linux, MacOS, Windows;

    public static boolean isWindows() {
        return get() == Windows;
    }

    public static boolean isMacOS() {
        return get() == MacOS;
    }

    public static boolean isLinux() {
        return get() == Linux;
    }

    /**
     * Linux under Windows (WSL), which names its distribution in WSL_DISTRO_NAME.
     */
    public static boolean isWindowsSubsystemForLinux() {
        return isLinux() && System.getenv("WSL_DISTRO_NAME") != null;
    }

    /**
     * Reads the property on every call; the result is not cached.
     */
    public static OperatingSystem get() {
        return get(System.getProperty("os.name"));
    }

    private static OperatingSystem get(String s) {
        if (s.startsWith("Windows")) {
            return Windows;
        }
        if (s.startsWith("Mac")) {
            return MacOS;
        }
        return Linux;
    }
}
