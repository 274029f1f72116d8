package io.moderne.cli.ui;

import io.moderne.cli.utils.OperatingSystem;

import org.jspecify.annotations.Nullable;

/**
 * Utility class to detect whether the current terminal supports rich features
 * such as extended UTF-8 characters (emojis) and OSC 8 hyperlinks.
 *
 * <p>Detection is based on the TERM_PROGRAM environment variable and other
 * terminal-specific indicators.</p>
 */
public final class RichTerminalDetector {

    /**
     * Unsynchronised lazy cache: racing first calls may each run detection, and the last write
     * wins.
     */
    private static volatile Boolean lightBackground;

    private RichTerminalDetector() {
        // Utility class
    }

    /**
     * Detects whether the terminal has a light background color.
     *
     * <p>Checks the COLORFGBG environment variable first (set by xterm and
     * compatible terminals), then falls back to macOS appearance detection
     * via {@code defaults read -g AppleInterfaceStyle}.</p>
     *
     * <p>Defaults to {@code false} (dark).</p>
     *
     * <p>The result is cached for the lifetime of the JVM.</p>
     *
     * @return true if the terminal most likely has a light background
     */
    public static boolean isLightBackground() {
        if (lightBackground == null) {
            lightBackground = detectLightBackground();
        }
        return lightBackground;
    }

    private static boolean detectLightBackground() {
        // COLORFGBG is set by xterm and compatible terminals.
        // Format: "fg;bg" or "fg;extra;bg" where bg is an ANSI color index.
        // Light backgrounds use palette indices >= 7
        String colorFgBg = System.getenv("COLORFGBG");
        if (colorFgBg != null) {
            // The background is the last field: "15;0" gives 0 (dark), "0;15" gives 15 (light),
            // and "0;default;7" gives 7 (light). A value with no ';' is ignored here.
            String[] parts = colorFgBg.split(";");
            if (parts.length >= 2) {
                try {
                    // A non-numeric last field falls through to the macOS check instead of
                    // failing.
                    int bg = Integer.parseInt(parts[parts.length - 1].trim());
                    return bg >= 7;
                } catch (NumberFormatException e) {
                    // Fall through to next detection method
                }
            }
        }

        // macOS: check system appearance — "Dark" is only set in Dark Mode
        if (OperatingSystem.isMacOS()) {
            Process p = null;
            try {
                p = new ProcessBuilder("defaults", "read", "-g", "AppleInterfaceStyle")
                        .redirectErrorStream(true)
                        .start();
                // Blocks until the command exits. Any nonzero exit, such as the key being absent,
                // counts as a light background.
                int exit = p.waitFor();
                // Exit 0 means "Dark" is set — dark mode, not light background
                return exit != 0;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Ignore and default to dark
            } finally {
                if (p != null) {
                    p.destroy();
                    try {
                        p.getInputStream().close();
                        p.getOutputStream().close();
                    } catch (Exception ignored) {
                        // Ignore
                    }
                }
            }
        }

        // Default to dark background
        return false;
    }

    /**
     * Detects whether the current terminal supports rich features
     * including extended UTF-8 characters (emojis) and OSC 8 hyperlinks.
     *
     * <p>Note: This combines both isOsc8HyperlinkSupported() and isUtf8ExtendedSupported().
     * For granular control, use the individual methods:</p>
     * <ul>
     *   <li>{@link #isOsc8HyperlinkSupported()} - for clickable hyperlinks</li>
     *   <li>{@link #isUtf8ExtendedSupported()} - for extended UTF-8 characters/emojis</li>
     * </ul>
     *
     * @return true if the terminal is known to support both OSC 8 hyperlinks and UTF-8 characters
     */
    public static boolean isRichTerminalSupported() {
        return isOsc8HyperlinkSupported() && isUtf8ExtendedSupported();
    }

    /**
     * Detects whether the current terminal supports OSC 8 hyperlinks.
     *
     * <p>OSC 8 is the standard for clickable terminal hyperlinks and is treated as supported by:</p>
     * <ul>
     *   <li><b>iTerm2</b></li>
     *   <li><b>Windows Terminal</b></li>
     *   <li><b>WezTerm</b></li>
     *   <li><b>Alacritty</b></li>
     *   <li><b>Hyper</b></li>
     *   <li><b>Kitty</b></li>
     *   <li><b>Foot</b></li>
     *   <li><b>Contour</b></li>
     *   <li><b>Git Bash</b></li>
     *   <li><b>Cmder</b></li>
     *   <li><b>Ghostty</b></li>
     * </ul>
     *
     * <p>All other terminals, including PuTTY and GNU Screen, return false.</p>
     *
     * @return true if the terminal supports OSC 8 hyperlinks
     */
    public static boolean isOsc8HyperlinkSupported() {
        // CI environments should never use special characters or hyperlinks
        if (isCiEnvironment()) {
            return false;
        }

        TerminalType type = detectTerminalType();

        return switch (type) {
            // Only these types get hyperlinks; VS Code, Apple Terminal, ConEmu and IntelliJ get
            // emoji support but no OSC 8 links.
            case ITERM2, WINDOWS_TERMINAL, WEZTERM, ALACRITTY,
                 HYPER, KITTY, FOOT, CONTOUR,
                 GIT_BASH_NEW,
                 CMDER, // Cmder console emulator
                 GHOSTTY -> true;
            default -> false;
        };
    }

    /**
     * Detects whether the current terminal supports UTF-8 extended characters (emojis).
     *
     * <p>This is more permissive than OSC 8 support and includes terminals that support
     * UTF-8 and emojis but may not support clickable hyperlinks.</p>
     *
     * <p>Supported terminals include:</p>
     * <ul>
     *   <li><b>iTerm2, Windows Terminal, WezTerm, Alacritty, Hyper, Kitty, Foot, Contour</b></li>
     *   <li><b>VS Code (integrated), Apple Terminal, Git Bash</b></li>
     *   <li><b>ConEmu, Cmder</b></li>
     *   <li><b>IntelliJ IDEA Terminal</b></li>
     *   <li><b>IntelliJ IDEA Run Output</b></li>
     *   <li><b>PuTTY, Generic 256-color terminals</b> - depending on the locale settings</li>
     *   <li><b>Ghostty</b></li>
     *   <li><b>Warp</b></li>
     * </ul>
     *
     * <p>Known incompatible terminals (return false):</p>
     * <ul>
     *   <li><b>GNU Screen</b></li>
     * </ul>
     *
     * <p>On Windows, the stdout and stderr encodings must both be UTF-8.</p>
     *
     * @return true if the terminal is known to support UTF-8 extended characters (emojis)
     */
    public static boolean isUtf8ExtendedSupported() {
        // CI environments should never use special characters
        if (isCiEnvironment()) {
            return false;
        }

        // On Windows, check if console encoding is explicitly set to UTF-8
        if (OperatingSystem.isWindows()) {
            // Prefers the newer stdout.encoding property and falls back to sun.stdout.encoding
            // when it is absent.
            String stdoutEncoding = System.getProperty("stdout.encoding",
                    System.getProperty("sun.stdout.encoding"));
            String stderrEncoding = System.getProperty("stderr.encoding",
                    System.getProperty("sun.stderr.encoding"));

            // If encoding properties are missing or not UTF-8, default to no Unicode
            if (!"UTF-8".equalsIgnoreCase(stdoutEncoding) || !"UTF-8".equalsIgnoreCase(stderrEncoding)) {
                return false;
            }
        }

        TerminalType type = detectTerminalType();

        return switch (type) {
            case ITERM2, VSCODE, WINDOWS_TERMINAL, WEZTERM, ALACRITTY,
                 HYPER, KITTY, FOOT, CONTOUR, APPLE_TERMINAL,
                 GIT_BASH_NEW, GIT_BASH_OLD, CONEMU, CMDER, INTELLIJ_TERMINAL, INTELLIJ_RUN,
                 GHOSTTY, WARP -> true;
            // These types cannot be trusted on their own, so the locale decides.
            case PUTTY,
                 GENERIC_256COLOR -> hasUtf8Locale(); // Depends on the locale setting
            case SCREEN -> false;
            default -> hasUtf8Locale(); // Unknown terminals fall back to environment check
        };
    }

    /**
     * Represents the type of terminal emulator detected.
     */
    private enum TerminalType {
        ITERM2,
        VSCODE,
        WINDOWS_TERMINAL,
        WEZTERM,
        ALACRITTY,
        HYPER,
        KITTY,
        FOOT,
        CONTOUR,
        APPLE_TERMINAL,
        GIT_BASH_NEW,
        GIT_BASH_OLD,
        CONEMU,
        CMDER,
        INTELLIJ_TERMINAL,
        INTELLIJ_RUN,      // IntelliJ IDEA run output
        PUTTY,
        SCREEN,
        GHOSTTY,           // Ghostty terminal emulator
        WARP,
        GENERIC_256COLOR,
        UNKNOWN
    }

    /**
     * Detects the type of terminal emulator based on environment variables.
     *
     * @return the detected terminal type
     */
    private static TerminalType detectTerminalType() {
        // Check for CI environment first - return UNKNOWN to ensure no ANSI codes
        if (isCiEnvironment()) {
            return TerminalType.UNKNOWN;
        }

        String term = System.getenv("TERM");
        // A "dumb" TERM wins over every other signal, including TERM_PROGRAM.
        if ("dumb".equals(term)) {
            return TerminalType.UNKNOWN;
        }

        // Without a console (e.g. redirected output) the terminal is treated as unknown
        if (System.console() == null) {
            return TerminalType.UNKNOWN;
        }

        // Check for IntelliJ IDEA Terminal tab vs Run Output
        if (isIntelliJTerminal()) {
            // This is the regular IntelliJ IDEA Terminal tab
            return TerminalType.INTELLIJ_TERMINAL;
        }

        if (isIntelliJRunOutput()) {
            // This is IntelliJ IDEA Run output
            return TerminalType.INTELLIJ_RUN;
        }

        // Checked before TERM_PROGRAM, so Screen running inside e.g. iTerm2 is still treated as
        // SCREEN and loses its richer features.
        if (term != null && term.startsWith("screen")) {
            return TerminalType.SCREEN;
        }

        // Check for terminal-specific environment variables first (TERM_PROGRAM)
        // These take precedence over TERM because they provide more specific terminal identification
        String termProgram = System.getenv("TERM_PROGRAM");

        if (termProgram != null) {
            // An unrecognised TERM_PROGRAM falls through to the environment and TERM checks below.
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
            }
        }

        // Windows Terminal detection
        if (System.getenv("WT_SESSION") != null) {
            return TerminalType.WINDOWS_TERMINAL;
        }

        // Git Bash detection
        String msystem = System.getenv("MSYSTEM");
        // Matches MINGW32, MINGW64 and the like, or exactly "MSYS".
        if (msystem != null && (msystem.startsWith("MINGW") || msystem.equals("MSYS"))) {
            return TerminalType.GIT_BASH_NEW;
        }

        // Windows: ConEmu/Cmder detection
        if (System.getenv("ConEmuPID") != null) {
            return TerminalType.CONEMU;
        }
        if (System.getenv("CMDER_ROOT") != null) {
            return TerminalType.CMDER;
        }

        // Check TERM for other well-known terminals
        if (term != null) {
            // Kitty has a distinctive TERM value
            if (term.equals("xterm-kitty")) {
                return TerminalType.KITTY;
            }
            if (term.equals("foot")) {
                return TerminalType.FOOT;
            }
            if (term.equals("contour")) {
                return TerminalType.CONTOUR;
            }
            if (term.equals("alacritty")) {
                return TerminalType.ALACRITTY;
            }

            // Check for PuTTY (it often identifies as xterm but has specific environment)
            if (isPutty()) {
                return TerminalType.PUTTY;
            }

            // Generic 256-color terminal
            if (term.contains("256color") || term.contains("truecolor")) {
                return TerminalType.GENERIC_256COLOR;
            }
        }

        return TerminalType.UNKNOWN;
    }

    /**
     * Detects IntelliJ IDEA terminal environment.
     * Checks the TERMINAL_EMULATOR environment variable.
     */
    private static boolean isIntelliJTerminal() {
        return System.getenv("TERMINAL_EMULATOR") != null &&
                System.getenv("TERMINAL_EMULATOR").contains("JetBrains");
    }

    /**
     * Detects IntelliJ IDEA run output console.
     * This is distinct from the terminal tab.
     */
    private static boolean isIntelliJRunOutput() {
        // If it's a real terminal tab, it's not "run output"
        if (isIntelliJTerminal()) {
            return false;
        }

        // IntelliJ IDEA in "run" mode typically has several system properties.
        // These are generally not set in standard shell/terminal environments.
        for (Object key : System.getProperties().keySet()) {
            String keyStr = key.toString();
            if (keyStr.startsWith("idea.") || keyStr.startsWith("intellij.")) {
                return true;
            }
        }

        // Environment variables like IDEA_INITIAL_DIRECTORY are sometimes set when
        // the IDE launches the process.
        return System.getenv("IDEA_INITIAL_DIRECTORY") != null || System.getenv("IDEA_JDK") != null;
    }

    /**
     * Checks if a locale environment variable value indicates UTF-8 support.
     */
    private static boolean isUtf8Locale(@Nullable String locale) {
        // Accepts both spellings case-insensitively, e.g. "en_US.UTF-8" and "C.utf8".
        return locale != null && (locale.toLowerCase().contains("utf-8") || locale.toLowerCase().contains("utf8"));
    }

    /**
     * Checks if the locale environment variables (LC_ALL, LC_CTYPE, LANG)
     * indicate UTF-8 support.
     * This is used as a fallback for terminals that don't have an explicit UTF-8 setting.
     */
    private static boolean hasUtf8Locale() {
        // Any one of the three variables suffices; precedence between them is not applied.
        return isUtf8Locale(System.getenv("LC_ALL")) ||
                isUtf8Locale(System.getenv("LC_CTYPE")) ||
                isUtf8Locale(System.getenv("LANG"));
    }

    /**
     * Detects if the terminal is PuTTY over SSH.
     */
    private static boolean isPutty() {
        String sshClient = System.getenv("SSH_CLIENT");
        String sshConnection = System.getenv("SSH_CONNECTION");
        String term = System.getenv("TERM");

        // If we're SSHed and TERM is plain xterm or mentions putty, it's likely PuTTY
        if (sshClient != null || sshConnection != null) {
            // SSH alone is not enough; TERM must also point at PuTTY.
            return term != null && (term.equals("xterm") || term.contains("putty"));
        }

        return false;
    }

    /**
     * Detects whether we're running in a CI/CD environment.
     * CI environments should never use special characters or ANSI codes.
     *
     * @return true if running in a CI environment
     */
    private static boolean isCiEnvironment() {
        // Check standard CI environment variables
        return System.getenv("CI") != null ||
                System.getenv("CONTINUOUS_INTEGRATION") != null ||
                System.getenv("JENKINS_URL") != null ||
                System.getenv("GITHUB_ACTIONS") != null ||
                System.getenv("GITLAB_CI") != null ||
                System.getenv("CIRCLECI") != null ||
                System.getenv("TRAVIS") != null ||
                System.getenv("APPVEYOR") != null ||
                System.getenv("BUILDKITE") != null ||
                System.getenv("DRONE") != null ||
                System.getenv("TEAMCITY_VERSION") != null ||
                System.getenv("BAMBOO_BUILD_NUMBER") != null ||
                System.getenv("TF_BUILD") != null || // Azure Pipelines
                System.getenv("BITBUCKET_BUILD_NUMBER") != null;
    }

    /**
     * Detects whether the current terminal supports the "erase line" ANSI sequence ({@code \r\u001b[K})
     * used for in-place progress bars.
     *
     * <p>Returns false for CI environments and unknown terminals to prevent raw escape
     * sequences from appearing in output viewers.</p>
     *
     * @return true if the terminal supports line erasure
     */
    public static boolean isLineErasureSupported() {
        if (isCiEnvironment()) {
            return false;
        }
        TerminalType type = detectTerminalType();
        // Only return true for recognised terminals; unknown environments (including
        // non-interactive redirected output) do not support cursor control sequences
        return type != TerminalType.UNKNOWN;
    }

    /**
     * Detects whether the current terminal supports full cursor movement sequences
     * ({@code \r\u001b[A<msg>\r\u001b[B}) used for the in-place static progress display.
     *
     * <p>Returns true only for a known list of recognised terminals; SCREEN (GNU Screen),
     * IntelliJ run output, generic 256-color terminals and unknown terminals return false.</p>
     *
     * @return true if the full static progress display should be activated
     */
    public static boolean isFullCursorMovementSupported() {
        if (isCiEnvironment()) {
            return false;
        }
        TerminalType type = detectTerminalType();
        // GNU Screen is explicitly excluded
        return switch (type) {
            case ITERM2, VSCODE, WINDOWS_TERMINAL, WEZTERM, ALACRITTY, HYPER, KITTY, FOOT,
                 CONTOUR, APPLE_TERMINAL, GIT_BASH_NEW, CONEMU, CMDER,
                 INTELLIJ_TERMINAL, PUTTY, GHOSTTY, WARP -> true;
            default -> false; // UNKNOWN, SCREEN, INTELLIJ_RUN, GENERIC_256COLOR, GIT_BASH_OLD
        };
    }

    /**
     * Returns true if the terminal supports 24-bit true color (16M colors).
     *
     * <p>Checks the COLORTERM environment variable first ("truecolor" or "24bit" are
     * explicit signals from the terminal). Falls back to a known list of modern terminals
     * that support true color but may not set COLORTERM.</p>
     *
     * <p>Conservative: when in doubt, return false.</p>
     */
    public static boolean isTrueColorSupported() {
        if (isCiEnvironment()) {
            return false;
        }
        TerminalType type = detectTerminalType();
        // GNU Screen is treated as not supporting true color
        if (type == TerminalType.SCREEN) {
            return false;
        }
        String colorTerm = System.getenv("COLORTERM");
        // Exact, case-sensitive match; other COLORTERM values fall back to the type list. Piped
        // or redirected output, where no console is available, is not reported as truecolor.
        if (System.console() != null && ("truecolor".equals(colorTerm) || "24bit".equals(colorTerm))) {
            return true;
        }
        return switch (type) {
            case ITERM2, VSCODE, WINDOWS_TERMINAL, WEZTERM, ALACRITTY, HYPER,
                 KITTY, FOOT, CONTOUR, INTELLIJ_TERMINAL, GHOSTTY, WARP -> true;
            default -> false;
        };
    }
}
