package io.moderne.cli.ui;

import io.moderne.cli.utils.OperatingSystem;

import org.jspecify.annotations.Nullable;

/**
 * Rich terminal features detection for CLI applications.
 * <p>
 * Rich features include:
 * <ul>
 *     <li>OSC 8 hyperlinks (clickable links in terminal)</li>
 *     <li>UTF-8 extended characters (Unicode box-drawing, symbols)</li>
 * </ul>
 * <p>
 * Detection is based on environment variables and common terminal emulator patterns.
 */
public final class RichTerminalDetector {

    private RichTerminalDetector() {
    }

    /**
     * Returns true if the terminal supports rich features (hyperlinks and UTF-8 extended characters).
     * Returns false in CI environments or when output is piped/redirected.
     */
    public static boolean isRichTerminalSupported() {
        // Nothing is cached: each call re-reads the environment and re-runs detection twice. Piped
        // output yields false here because the hyperlink check fails on UNKNOWN.
        return isOsc8HyperlinkSupported() && isUtf8ExtendedSupported();
    }

    /**
     * Returns true if the terminal supports OSC 8 hyperlinks.
     * OSC 8 hyperlinks are clickable links in the terminal (e.g., file paths that open in an editor).
     * Returns false in CI environments or when output is piped/redirected.
     */
    public static boolean isOsc8HyperlinkSupported() {
        // Avoid polluting logs in CI environments
        if (isCiEnvironment()) {
            return false;
        }

        TerminalType type = detectTerminalType();
        // VSCODE, APPLE_TERMINAL, both IntelliJ types, PUTTY, SCREEN, GENERIC_256COLOR and UNKNOWN
        // all fall to the default and get no hyperlinks.
        return switch (type) {
            // Full hyperlink support
            case ITERM2, WINDOWS_TERMINAL,
                 WEZTERM, ALACRITTY, HYPER, KITTY,
                 FOOT, CONTOUR,
                 GIT_BASH_NEW, CMDER, GHOSTTY -> true;
            // No hyperlink support
            default -> false;
        };
    }

    /**
     * Returns true if the terminal supports UTF-8 extended characters (Unicode).
     * Extended characters include box-drawing characters, symbols, and other non-ASCII Unicode characters.
     * Returns false in CI environments.
     * <p>
     * On Windows, also verifies that the JVM's stdout/stderr encoding is UTF-8, as Windows terminals
     * may advertise UTF-8 capability but the JVM output is still encoded using the system's default
     * code page (e.g., Windows-1252), causing extended characters to display incorrectly.
     */
    public static boolean isUtf8ExtendedSupported() {
        // Avoid polluting logs in CI environments
        if (isCiEnvironment()) {
            return false;
        }

        // On Windows, check if JVM stdout/stderr encoding is UTF-8
        if (OperatingSystem.isWindows()) {
            // The first property wins and the second is only a fallback. If neither is set, the
            // value is null, equalsIgnoreCase fails, and Windows then always reports false.
            String stdoutEncoding = System.getProperty("stdout.encoding",
                System.getProperty("sun.stdout.encoding"));
            String stderrEncoding = System.getProperty("stderr.encoding",
                System.getProperty("sun.stderr.encoding"));

            // If either stdout or stderr is not UTF-8, extended characters won't work correctly
            if (!"UTF-8".equalsIgnoreCase(stdoutEncoding) ||
                !"UTF-8".equalsIgnoreCase(stderrEncoding)) {
                return false;
            }
        }

        TerminalType type = detectTerminalType();
        // UNKNOWN also reaches the default, so piped or redirected output still returns true when
        // a UTF-8 locale is set.
        return switch (type) {
            // Full extended character support
            case ITERM2, VSCODE, WINDOWS_TERMINAL,
                 WEZTERM, ALACRITTY, HYPER, KITTY,
                 FOOT, CONTOUR, APPLE_TERMINAL,
                 GIT_BASH_NEW, GIT_BASH_OLD, CONEMU, CMDER,
                 INTELLIJ_TERMINAL, INTELLIJ_RUN,
                 GHOSTTY, WARP -> true;

            // Support depends on the configured locale
            case PUTTY, GENERIC_256COLOR -> hasUtf8Locale();

            // No extended character support
            case SCREEN -> false;

            // Fallback based on locale
            default -> hasUtf8Locale();
        };
    }

    /**
     * Declaration order has no effect; the order of checks in detectTerminalType decides which
     * type is reported.
     */
    private enum TerminalType {
        ITERM2,          // Most popular macOS terminal
        VSCODE,          // VS Code integrated terminal (cross-platform), xterm.js based
        WINDOWS_TERMINAL,// Microsoft's modern terminal for Windows 10+
        WEZTERM,         // Cross-platform, GPU-accelerated
        ALACRITTY,       // Cross-platform, GPU-accelerated, minimal, fast
        HYPER,           // Electron-based, cross-platform, extensible
        KITTY,           // Cross-platform, GPU-accelerated
        FOOT,            // Linux only, lightweight Wayland terminal
        CONTOUR,         // Cross-platform (Windows, macOS, Linux), high-performance
        APPLE_TERMINAL,  // Built-in macOS Terminal.app
        GIT_BASH_NEW,    // Git Bash based on MINGW64/MSYS2 (modern versions)
        GIT_BASH_OLD,    // Older Git Bash versions
        CONEMU,          // ConEmu for Windows
        CMDER,           // Cmder (ConEmu-based)
        INTELLIJ_TERMINAL, // IntelliJ/JetBrains IDEs (IDE terminal only, excluding Run Output pane)
        INTELLIJ_RUN,    // IntelliJ/JetBrains Run Output pane
        PUTTY,           // SSH/Telnet client
        SCREEN,          // GNU Screen terminal multiplexer, depends on underlying terminal
        GHOSTTY,         // Ghostty terminal
        WARP,            // Warp terminal
        GENERIC_256COLOR, // TERM variable indicates 256 color or truecolor support (e.g., TERM=xterm-256color, TERM=xterm-truecolor)

        // Unknown terminal - fallback to plain text
        UNKNOWN
    }

    /**
     * Detects the terminal type based on environment variables.
     */
    private static TerminalType detectTerminalType() {
        // Detect CI environments - these may have ANSI escape support but lack actual terminal functionality
        if (isCiEnvironment()) {
            return TerminalType.UNKNOWN;
        }

        String term = System.getenv("TERM");

        // Standard check for dumb terminal
        if ("dumb".equals(term)) {
            // Only the exact value "dumb" matches. An unset TERM continues with the remaining
            // checks.
            return TerminalType.UNKNOWN;
        }

        // Check if System.console() is available
        // If it's null, output is piped or redirected - treat as no terminal
        if (System.console() == null) {
            return TerminalType.UNKNOWN;
        }

        // Check for IntelliJ/JetBrains IDE - distinguish between terminal and run output
        if (isIntelliJTerminal()) {
            return TerminalType.INTELLIJ_TERMINAL;
        }

        // Check for IntelliJ Run Output
        if (isIntelliJRunOutput()) {
            return TerminalType.INTELLIJ_RUN;
        }

        // Check for GNU Screen terminal multiplexer
        if (term != null && term.startsWith("screen")) {
            return TerminalType.SCREEN;
        }

        // Check TERM_PROGRAM
        String termProgram = System.getenv("TERM_PROGRAM");
        if (termProgram != null) {
            switch (termProgram) {
                case "iTerm.app":
                    return TerminalType.ITERM2;
                case "vscode":
                    return TerminalType.VSCODE;
                case "Apple_Terminal":
                    return TerminalType.APPLE_TERMINAL;
                case "Hyper":
                    return TerminalType.HYPER;
                case "WezTerm":
                    return TerminalType.WEZTERM;
                case "Alacritty":
                    return TerminalType.ALACRITTY;
                case "ghostty":
                    return TerminalType.GHOSTTY;
                case "WarpTerminal":
                    return TerminalType.WARP;
                default:
                    break;
            }
        }

        // Check for Windows Terminal
        if (System.getenv("WT_SESSION") != null) {
            return TerminalType.WINDOWS_TERMINAL;
        }

        // Check for Git Bash (MINGW64/MSYS2)
        String msystem = System.getenv("MSYSTEM");
        // Covers values such as MINGW64 and MINGW32 by prefix, and MSYS only as an exact match.
        if (msystem != null && (msystem.startsWith("MINGW") || msystem.equals("MSYS"))) {
            return TerminalType.GIT_BASH_NEW;
        }

        // Check for ConEmu (Windows terminal emulator)
        // ConEmuPID is set when running inside ConEmu, regardless of TERM value
        if (System.getenv("ConEmuPID") != null) {
            // Checked before CMDER_ROOT, so a Cmder session that also has ConEmuPID reports
            // CONEMU. CMDER is reached only without ConEmuPID.
            return TerminalType.CONEMU;
        }

        // Check for Cmder (Windows shell based on ConEmu)
        if (System.getenv("CMDER_ROOT") != null) {
            return TerminalType.CMDER;
        }

        // Check TERM variable for other terminal emulators
        if (term != null) {
            // Exact matches only: a TERM value such as "xterm-kitty-256color" skips these and
            // falls through to the generic test.
            if (term.equals("xterm-kitty")) {
                return TerminalType.KITTY;
            }
            if (term.equals("foot")) {
                return TerminalType.FOOT;
            }
            if (term.equals("contour")) {
                return TerminalType.CONTOUR;
            }
            // Alacritty typically sets TERM=alacritty
            if (term.equals("alacritty")) {
                return TerminalType.ALACRITTY;
            }
            // PuTTY detection - SSH environment + xterm or putty in TERM
            if (isPutty()) {
                return TerminalType.PUTTY;
            }
            // Other terminals with 256-color or truecolor support in TERM
            // Common examples include xterm-256color, tmux-256color, etc.
            if (term.contains("256color") || term.contains("truecolor")) {
                return TerminalType.GENERIC_256COLOR;
            }
        }

        return TerminalType.UNKNOWN;
    }

    /**
     * Checks if running inside IntelliJ IDEA or another JetBrains IDE terminal.
     */
    private static boolean isIntelliJTerminal() {
        // Either reading the variable twice or a value that only contains "JetBrains" anywhere is
        // enough to match.
        return System.getenv("TERMINAL_EMULATOR") != null &&
               System.getenv("TERMINAL_EMULATOR").contains("JetBrains");
    }

    /**
     * Checks if running inside IntelliJ IDEA's Run Output pane (not the Terminal).
     * <p>
     * Uses heuristics:
     * <ol>
     *   <li>Not in IntelliJ Terminal (checked first to avoid false positives)</li>
     *   <li>Has IntelliJ-related system properties (idea.*, intellij.* properties)</li>
     *   <li>Has IntelliJ-related environment variables (IDEA_INITIAL_DIRECTORY, IDEA_JDK)</li>
     * </ol>
     */
    private static boolean isIntelliJRunOutput() {
        // If we're in IntelliJ Terminal, return false to avoid conflict
        if (isIntelliJTerminal()) {
            return false;
        }

        // Check for IntelliJ-related system properties
        for (Object key : System.getProperties().keySet()) {
            String keyStr = key.toString();
            if (keyStr.startsWith("idea.") || keyStr.startsWith("intellij.")) {
                return true;
            }
        }

        // Fallback to environment variable checks
        // IDEA_INITIAL_DIRECTORY is set when running in IntelliJ
        if (System.getenv("IDEA_INITIAL_DIRECTORY") != null) {
            return true;
        }

        return System.getenv("IDEA_JDK") != null;
    }

    /**
     * Returns true if the given value looks like a UTF-8 locale string.
     *
     * @param value the locale value to check
     * @return true if the value indicates UTF-8 encoding
     */
    private static boolean isUtf8Locale(@Nullable String value) {
        // Case-insensitive substring test: "en_US.UTF-8" and "C.utf8" both match, and null never
        // does.
        return value != null &&
               (value.toLowerCase().contains("utf-8") ||
                value.toLowerCase().contains("utf8"));
    }

    /**
     * Checks if the system has a UTF-8 locale configured.
     * Checks LC_ALL, LC_CTYPE, and LANG environment variables in order.
     */
    private static boolean hasUtf8Locale() {
        // Any one variable is enough. Unlike normal locale precedence, LC_ALL=C does not cancel a
        // UTF-8 LANG.
        return isUtf8Locale(System.getenv("LC_ALL")) ||
               isUtf8Locale(System.getenv("LC_CTYPE")) ||
               isUtf8Locale(System.getenv("LANG"));
    }

    /**
     * Detects if the current terminal is PuTTY.
     *
     * @return true if running in a PuTTY terminal
     */
    private static boolean isPutty() {
        String sshClient = System.getenv("SSH_CLIENT");
        String sshConnection = System.getenv("SSH_CONNECTION");
        String term = System.getenv("TERM");

        // Either SSH variable is enough, but TERM must also be set.
        return (sshClient != null || sshConnection != null) &&
               term != null &&
               (term.equals("xterm") || term.contains("putty"));
    }

    /**
     * Detects if running in a CI/CD environment where output logs but no interactive terminal features.
     * In CI, ANSI codes appear as escape sequences in logs rather than being processed by a terminal emulator.
     */
    private static boolean isCiEnvironment() {
        // Only presence is tested, so a set but empty value, or CI=false, still counts as CI.
        return System.getenv("CI") != null ||                    // Generic CI indicator
               System.getenv("CONTINUOUS_INTEGRATION") != null || // Generic CI indicator
               System.getenv("JENKINS_URL") != null ||           // Jenkins
               System.getenv("GITHUB_ACTIONS") != null ||        // GitHub Actions
               System.getenv("GITLAB_CI") != null ||             // GitLab CI
               System.getenv("CIRCLECI") != null ||              // CircleCI
               System.getenv("TRAVIS") != null ||                // Travis CI
               System.getenv("APPVEYOR") != null ||              // AppVeyor
               System.getenv("BUILDKITE") != null ||             // Buildkite
               System.getenv("DRONE") != null ||                 // Drone
               System.getenv("TEAMCITY_VERSION") != null ||      // TeamCity
               System.getenv("BAMBOO_BUILD_NUMBER") != null ||   // Bamboo
               System.getenv("TF_BUILD") != null ||              // Azure DevOps
               System.getenv("BITBUCKET_BUILD_NUMBER") != null;  // Bitbucket Pipelines
    }

    /**
     * Returns true if the terminal supports line/screen erasure operations (ANSI "Erase Line" sequences).
     * These operations (ERASE LINE, ERASE ENTIRE LINE, ERASE SCREEN) may not work reliably in piped output
     * or non-interactive environments.
     * <p>
     * Operations affected:
     * <ul>
     *   <li>{@code ERASE_END_LINE} (ESC[K) - Erase from cursor to end of line</li>
     *   <li>{@code ERASE_START_LINE} (ESC[1K) - Erase from cursor to start of line</li>
     *   <li>{@code ERASE_LINE} (ESC[2K) - Erase entire line</li>
     *   <li>{@code ERASE_SCREEN} (ESC[2J) - Erase entire screen</li>
     * </ul>
     *
     * @return true if the terminal supports line/screen erasure, false otherwise
     */
    public static boolean isLineErasureSupported() {
        // Avoid pollution in CI or piped environments
        if (isCiEnvironment()) {
            return false;
        }

        TerminalType type = detectTerminalType();
        // Most terminals that support basic ANSI escape sequences also support erasure
        // Only exclude unknown/dumb terminals
        return type != TerminalType.UNKNOWN;
    }

    /**
     * Returns true if the terminal supports full cursor movement operations (ANSI absolute cursor positioning).
     * These operations may not work reliably in piped output or non-interactive environments.
     * <p>
     * Operations affected:
     * <ul>
     *   <li>{@code CURSOR_UP} (ESC[A) - Move cursor up</li>
     *   <li>{@code CURSOR_DOWN} (ESC[B) - Move cursor down</li>
     *   <li>{@code CURSOR_UP_1} (ESC[F) - Move cursor up 1 line and to start</li>
     *   <li>{@code CURSOR_DOWN_1} (ESC[E) - Move cursor down 1 line and to start</li>
     *   <li>{@code HORIZONTAL_ABSOLUTE} (ESC{n}G) - Move cursor to absolute column</li>
     *   <li>{@code VERT_ABSOLUTE} (ESC{n}d) - Move cursor to absolute row</li>
     *   <li>{@code CURSOR_POS} (ESC{row};{col}H) - Move cursor to absolute position</li>
     * </ul>
     * <p>
     * Note: Line erasure operations like {@code ERASE_* (ESC[K, ESC[1K, ESC[2K, ESC[2J)} have separate
     * safety checks via {@link #isLineErasureSupported()}.
     *
     * @return true if the terminal supports full cursor movement, false otherwise
     */
    public static boolean isFullCursorMovementSupported() {
        // Avoid pollution in CI or piped environments
        if (isCiEnvironment()) {
            return false;
        }

        TerminalType type = detectTerminalType();
        // Most modern terminals support full cursor movement
        return switch (type) {
            // SCREEN, INTELLIJ_RUN, GIT_BASH_OLD, GENERIC_256COLOR and UNKNOWN are excluded.
            case ITERM2, VSCODE, WINDOWS_TERMINAL, WEZTERM, ALACRITTY, HYPER,
                 KITTY, FOOT, CONTOUR, APPLE_TERMINAL, GIT_BASH_NEW, CONEMU,
                 CMDER, INTELLIJ_TERMINAL, PUTTY, GHOSTTY, WARP -> true;
            // Excluded
            default -> false;
        };
    }

    /**
     * Returns true if the terminal supports true color (24-bit RGB, 16 million colors).
     * True color is detected through:
     * <ol>
     *   <li>Reliable TERM type detection for known terminals</li>
     *   <li>COLORTERM environment variable (checked for generic/custom terminals)</li>
     * </ol>
     * True color must be explicitly detected and will never be assumed as a fallback.
     * <p>
     * Returns false in CI environments.
     * <p>
     * Use {@code Ansi.ansi().fgRgb(r, g, b)} for true color output when this returns true.
     *
     * @return true if the terminal supports true color
     */
    public static boolean isTrueColorSupported() {
        // Avoid pollution in CI or piped environments
        if (isCiEnvironment()) {
            return false;
        }

        // ModerneColors calls this on every highlight, so each coloured string repeats the full
        // environment and property scan.
        TerminalType type = detectTerminalType();

        // SCREEN is a terminal multiplexer that explicitly limits color capabilities
        // regardless of the underlying terminal, so exclude it from truecolor support
        if (type == TerminalType.SCREEN) {
            return false;
        }

        // Check COLORTERM environment variable as a secondary detection method
        // This catches truecolor support for generic TERM values and custom terminals
        String colorTerm = System.getenv("COLORTERM");
        // Case-sensitive exact match: "TrueColor" or "24-bit" are rejected. Piped or redirected
        // output, where no console is available, is not reported as truecolor.
        if (colorTerm != null && System.console() != null &&
            (colorTerm.equals("truecolor") || colorTerm.equals("24bit"))) {
            return true;
        }

        // Otherwise, rely on reliable terminal type detection
        return switch (type) {
            // Full true color support
            case ITERM2, VSCODE, WINDOWS_TERMINAL, WEZTERM, ALACRITTY, HYPER,
                 KITTY, FOOT, CONTOUR, INTELLIJ_TERMINAL, GHOSTTY, WARP -> true;

            // No truecolor support (may still support 256 colors)
            default -> false;
        };
    }
}
