package io.moderne.cli.ui;

/**
 * All glyphs below are chosen once, when the class is first loaded, so a change in terminal
 * detection afterwards does not change them.
 */
public class Icons {

    private Icons() {
    }

    public static final String ACTION = RichTerminalDetector.isUtf8ExtendedSupported() ? "●" : ">";
    public static final String BULLET = RichTerminalDetector.isUtf8ExtendedSupported() ? "●" : "*";

    public static final String WARNING_NO_COLOR = RichTerminalDetector.isUtf8ExtendedSupported() ? "⚠" : "!";
    public static final String SUCCESS_NO_COLOR = RichTerminalDetector.isUtf8ExtendedSupported() ? "✓" : "+";
    public static final String FAILURE_NO_COLOR = RichTerminalDetector.isUtf8ExtendedSupported() ? "✗" : "!";
    public static final String STEP_NO_COLOR = RichTerminalDetector.isUtf8ExtendedSupported() ? "▶" : ">";
    public static final String INFO_NO_COLOR = RichTerminalDetector.isUtf8ExtendedSupported() ? "ℹ" : "i";

    /**
     * Coloured variants wrap the plain glyphs, and the colour escape format is also fixed at class
     * load. WARNING and STEP share the same yellow.
     */
    public static final String WARNING = ModerneColors.Yellow.boldHighlight(WARNING_NO_COLOR);
    public static final String SUCCESS = ModerneColors.Green.boldHighlight(SUCCESS_NO_COLOR);
    public static final String FAILURE = ModerneColors.Red.boldHighlight(FAILURE_NO_COLOR);
    public static final String STEP = ModerneColors.Yellow.boldHighlight(STEP_NO_COLOR);
    public static final String INFO = ModerneColors.Blue.boldHighlight(INFO_NO_COLOR);

    /**
     * Returns the appropriate logo icon based on terminal capabilities.
     * Returns a rich block-character logo if UTF-8 extended support is available,
     * otherwise returns a monochrome ASCII fallback.
     *
     * @return the logo string optimized for current terminal capabilities
     */
    public static String getLogo() {
        // The rich logo is 11 columns wide and the ASCII one is 16, so callers should not assume a
        // fixed width.
        if (RichTerminalDetector.isUtf8ExtendedSupported()) {
            return getRichLogo();
        }
        return getAsciiLogo();
    }

    private static String getRichLogo() {
        return "▛▀▀▚▖  ▗▄▟▜\n" +
                "▌   ▜▄▟▀  ▐\n" +
                "▛▀▀█▀▛▀▀▀▀▜\n" +
                "▌▟▀  ▛▀▀▀▀▜\n" +
                "▀▀▀▀▀▀▀▀▀▀▀";
    }

    /**
     * Returns a monochrome ASCII-only version of the logo for fallback rendering.
     */
    private static String getAsciiLogo() {
        return "@@@@          @@\n" +
                "@    @@@   @@  @\n" +
                "@      @  @@   @\n" +
                "@@@@@@@@@@@@@@@@\n" +
                "@     @ @      @\n" +
                "@   @@  @@@@@@@@\n" +
                "@ @@    @      @\n" +
                "@@@@@@@@@@@@@@@@";
    }
}
