package io.moderne.cli.ui;

import io.moderne.cli.utils.OperatingSystem;

import org.jspecify.annotations.Nullable;

/**
 * Detects terminal capabilities to determine if rich terminal features are supported.
 * This ensures passive degradation of features when the terminal doesn't support them.
 */
public final class RichTerminalDetector {

    private RichTerminalDetector() {
        // Utility class
    }

    /**
     * Null means not yet detected. Concurrent first calls may each run detection, and they store
     * the same result.
     */
    private static volatile @Nullable Boolean lightBackground;

    /**
     * Detect whether light background mode should be used.
     * Checks COLORFGBG environment variable first, then falls back to macOS dark mode detection.
     * Cached for repeated calls.
     */
    public static boolean isLightBackground() {
        if (lightBackground == null) {
            lightBackground = detectLightBackground();
        }
        return lightBackground;
    }

    private static boolean detectLightBackground() {
        // COLORFGBG is set by many terminals: "fg;bg" with ANSI color numbers
        String colorFgBg = System.getenv("COLORFGBG");
        if (colorFgBg != null) {
            // The value has the form "fg;bg" or "fg;x;bg", and the last part is taken as the
            // background. For example, "15;0" gives 0 (dark) and "0;15" gives 15 (light). A value
            // without ';' is ignored.
            String[] parts = colorFgBg.split(";");
            if (parts.length >= 2) {
                try {
                    int bg = Integer.parseInt(parts[parts.length - 1].trim());
                    // ANSI background colors 7 and above are treated as light
                    return bg >= 7;
                } catch (NumberFormatException ignored) {
                    // Fall through to OS detection
                }
            }
        }

        // macOS: check AppleInterfaceStyle
        if (OperatingSystem.isMacOS()) {
            Process p = null;
            try {
                ProcessBuilder pb = new ProcessBuilder("defaults", "read", "-g", "AppleInterfaceStyle");
                // The output is never read; only the exit code decides. Any failure, including the
                // command being missing, falls back to dark.
                pb.redirectErrorStream(true);
                p = pb.start();
                // When not in dark mode, command fails with non-zero exit code (no output)
                // When in dark mode, it returns "Dark"
                int exit = p.waitFor();
                return exit != 0; // Light mode when not in dark mode
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {
                // Fall through to default
            } finally {
                if (p != null) {
                    try {
                        p.getOutputStream().close();
                        p.getInputStream().close();
                        p.getErrorStream().close();
                    } catch (Exception ignored) {
                        // Nothing more to release
                    }
                    p.destroy();
                }
            }
        }

        // Default: assume dark background
        return false;
    }

    /**
     * Detects if the terminal supports rich features (OSC 8 hyperlinks and UTF-8 extended characters).
     * This is used to passively degrade features when the terminal doesn't support them.
     *
     * @return true if OSC 8 hyperlinks and UTF-8 extended characters are supported, false otherwise
     */
    public static boolean isRichTerminalSupported() {
        // Both capabilities are required.
        return isOsc8HyperlinkSupported() && isUtf8ExtendedSupported();
    }

    /**
     * Detects if the terminal supports OSC 8 hyperlink escape sequences.
     * OSC 8 allows embedding clickable hyperlinks in terminal output.
     *
     * <p><b>Supported Terminals:</b></p>
     * <ul>
     *   <li>iTerm2 (macOS)</li>
     *   <li>Windows Terminal</li>
     *   <li>WezTerm</li>
     *   <li>Alacritty</li>
     *   <li>Hyper</li>
     *   <li>Kitty</li>
     *   <li>foot</li>
     *   <li>Contour</li>
     *   <li>Git Bash (MSYS / MinGW)</li>
     *   <li>Cmder</li>
     *   <li>Ghostty</li>
     * </ul>
     *
     * <p><b>Unsupported Environments:</b></p>
     * <ul>
     *   <li>CI environments (Jenkins, GitHub Actions, GitLab CI, etc.)</li>
     *   <li>Non-interactive output (redirected to file/pipe)</li>
     *   <li>All other detected or unknown terminals</li>
     * </ul>
     *
     * @return true if OSC 8 hyperlinks are supported, false otherwise
     */
    public static boolean isOsc8HyperlinkSupported() {
        // If running in CI environment, assume OSC 8 is not supported
        // CI logs rarely render hyperlinks properly
        if (isCiEnvironment()) {
            return false;
        }

        TerminalType type = detectTerminalType();
        // Only the listed types report OSC 8 support. VSCODE, APPLE_TERMINAL, the IntelliJ types
        // and PUTTY all report false.
        return switch (type) {
            // Terminals with OSC 8 hyperlink support
            case ITERM2, WINDOWS_TERMINAL, WEZTERM, ALACRITTY, HYPER, KITTY,
                 FOOT, CONTOUR, GIT_BASH_NEW, CMDER, GHOSTTY -> true;
            // Everything else is treated as unsupported
            default -> false;
        };
    }

    /**
     * Detects if the terminal supports full UTF-8 extended characters including Unicode
     * box-drawing, block elements and symbols.
     * Windows CMD and PowerShell have limited Unicode support for extended characters.
     *
     * @return true if UTF-8 extended characters are fully supported, false otherwise
     */
    public static boolean isUtf8ExtendedSupported() {
        // If running in CI environment, assume extended UTF-8 is not supported
        if (isCiEnvironment()) {
            return false;
        }

        // On Windows, check if UTF-8 is enabled (e.g. via chcp 65001) by verifying stdout/stderr encoding.
        if (OperatingSystem.isWindows()) {
            // The newer stdout.encoding property is tried first, then sun.stdout.encoding. If both
            // are unset the value is null, which fails the check. Both stdout and stderr must be
            // UTF-8.
            String stdoutEncoding = System.getProperty("stdout.encoding", System.getProperty("sun.stdout.encoding"));
            String stderrEncoding = System.getProperty("stderr.encoding", System.getProperty("sun.stderr.encoding"));
            if (!"UTF-8".equalsIgnoreCase(stdoutEncoding) || !"UTF-8".equalsIgnoreCase(stderrEncoding)) {
                return false;
            }
            // UTF-8 is enabled - fall through to terminal detection.
        }

        TerminalType type = detectTerminalType();
        // SCREEN is always false, but UNKNOWN, which includes redirected output, still falls back
        // to the locale. Piped output can therefore get extended glyphs when the locale is UTF-8.
        return switch (type) {
            // Terminals with full extended UTF-8 support
            case ITERM2, VSCODE, WINDOWS_TERMINAL, WEZTERM, ALACRITTY, HYPER, KITTY, FOOT, CONTOUR,
                 APPLE_TERMINAL, GIT_BASH_NEW, GIT_BASH_OLD, CONEMU, CMDER,
                 INTELLIJ_TERMINAL, INTELLIJ_RUN, GHOSTTY, WARP -> true;
            // These don't indicate if they support UTF-8; rely on the locale
            case PUTTY, GENERIC_256COLOR -> hasUtf8Locale();
            // Multiplexers - depends on terminal emulator running them
            case SCREEN -> false;
            default -> hasUtf8Locale();
        };
    }

    private enum TerminalType {
        ITERM2, VSCODE, WINDOWS_TERMINAL, WEZTERM, ALACRITTY, HYPER,
        KITTY, FOOT, CONTOUR, APPLE_TERMINAL, GIT_BASH_NEW, GIT_BASH_OLD, CONEMU, CMDER,
        INTELLIJ_TERMINAL, INTELLIJ_RUN, PUTTY, SCREEN, GHOSTTY, WARP,
        // Generic fallbacks
        GENERIC_256COLOR, UNKNOWN
    }

    /**
     * The first match wins, so the order of checks is significant. The result is recomputed from
     * the environment on every call.
     */
    private static TerminalType detectTerminalType() {
        // If running in CI environment, treat as unknown (no advanced features supported)
        if (isCiEnvironment()) {
            return TerminalType.UNKNOWN;
        }

        // If TERM is set to "dumb", escape and control sequences aren't supported.
        String term = System.getenv("TERM");
        if ("dumb".equals(term)) {
            return TerminalType.UNKNOWN;
        }
        
        // If there is no accessible Java console, the output is a pipe or being redirected,
        // assume dumb terminal for maximum compatibility
        if (System.console() == null) {
            // Console absence is checked before any TERM-based rule, so every later rule applies
            // only to interactive output.
            return TerminalType.UNKNOWN;
        }

        // Check IntelliJ before TERM (IntelliJ sets TERM to xterm which would be misidentified)
        if (isIntelliJTerminal()) {
            return TerminalType.INTELLIJ_TERMINAL;
        }
        if (isIntelliJRunOutput()) {
            return TerminalType.INTELLIJ_RUN;
        }

        // Check screen
        if (term != null && term.startsWith("screen")) {
            // This is a prefix match, so "screen-256color" is classified as SCREEN before the
            // generic 256-colour rule can apply.
            return TerminalType.SCREEN;
        }

        // Now get the info from the TERM_PROGRAM variable
        String termProgram = System.getenv("TERM_PROGRAM");
        if (termProgram != null) {
            // Matching is exact and case-sensitive. Unlisted TERM_PROGRAM values fall through to
            // the checks below.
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

        // Windows-specific terminals
        if (System.getenv("WT_SESSION") != null) {
            return TerminalType.WINDOWS_TERMINAL;
        }

        // Git Bash / mintty detection
        String msystem = System.getenv("MSYSTEM");
        // For example, MSYSTEM=MINGW64 or MSYS maps to GIT_BASH_NEW.
        if (msystem != null && (msystem.startsWith("MINGW") || msystem.equals("MSYS"))) {
            return TerminalType.GIT_BASH_NEW;
        }

        if (System.getenv("ConEmuPID") != null) {
            return TerminalType.CONEMU;
        }

        if (System.getenv("CMDER_ROOT") != null) {
            return TerminalType.CMDER;
        }

        // Check TERM for specific terminal types and generic capabilities
        if (term != null) {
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

            // PuTTY is often identified by specific SSH-related variables
            if (isPutty()) {
                return TerminalType.PUTTY;
            }

            // Generic 256-color terminals
            if (term.contains("256color") || term.contains("truecolor")) {
                return TerminalType.GENERIC_256COLOR;
            }
        }

        return TerminalType.UNKNOWN;
    }

    private static boolean isIntelliJTerminal() {
        return System.getenv("TERMINAL_EMULATOR") != null &&
                System.getenv("TERMINAL_EMULATOR").contains("JetBrains");
    }

    private static boolean isIntelliJRunOutput() {
        // If we're in IntelliJ's Terminal emulator, treat that as the terminal, not its
        // run output.
        if (isIntelliJTerminal()) {
            return false;
        }

        // Check for system properties that IntelliJ sets when running applications
        // e.g. "idea.launcher.bin.path", "idea.max.intellisense.filesize", etc.
        for (Object key : System.getProperties().keySet()) {
            String keyStr = key.toString();
            if (keyStr.startsWith("idea.") || keyStr.startsWith("intellij.")) {
                return true;
            }
        }

        // Fallback: Check environment variables that IntelliJ sets
        return System.getenv("IDEA_INITIAL_DIRECTORY") != null ||
                System.getenv("IDEA_JDK") != null;
    }

    private static boolean isUtf8Locale(@Nullable String locale) {
        return locale != null &&
                (locale.toLowerCase().contains("utf-8") || locale.toLowerCase().contains("utf8"));
    }

    /**
     * Detects if the terminal has UTF-8 locale support.
     * Checks the POSIX locale environment variables LC_ALL, LC_CTYPE and LANG;
     * a UTF-8 value in any of them counts.
     *
     * @return true if UTF-8 locale is detected, false otherwise
     */
    private static boolean hasUtf8Locale() {
        // These are checked as a plain OR without POSIX precedence. For example, LC_ALL=C with
        // LANG=en_US.UTF-8 still returns true.
        return isUtf8Locale(System.getenv("LC_ALL")) ||
                isUtf8Locale(System.getenv("LC_CTYPE")) ||
                isUtf8Locale(System.getenv("LANG"));
    }

    private static boolean isPutty() {
        // PuTTY doesn't set a dedicated environment variable like TERM_PROGRAM.
        // Check for SSH-related variables, which are set whenever a user is connected via SSH,
        // combined with a TERM value that PuTTY uses.
        String sshClient = System.getenv("SSH_CLIENT");
        String sshConnection = System.getenv("SSH_CONNECTION");
        String term = System.getenv("TERM");

        return (sshClient != null || sshConnection != null) &&
                term != null && (term.equals("xterm") || term.contains("putty"));
    }

    /**
     * Detects if running in a non-interactive CI (Continuous Integration) environment.
     * CI environments typically show raw escape sequence characters in logs instead of
     * formatting them properly, even though a Java console may be detected.
     *
     * @return true if running in a CI environment, false otherwise
     */
    private static boolean isCiEnvironment() {
        // Jenkins
        if (System.getenv("JENKINS_URL") != null) {
            return true;
        }

        // Multiple CI systems commonly set CI=true
        return System.getenv("CI") != null ||
                System.getenv("CONTINUOUS_INTEGRATION") != null ||
                System.getenv("GITHUB_ACTIONS") != null ||
                System.getenv("GITLAB_CI") != null ||
                System.getenv("CIRCLECI") != null ||
                System.getenv("TRAVIS") != null ||
                System.getenv("APPVEYOR") != null ||
                System.getenv("BUILDKITE") != null ||
                System.getenv("DRONE") != null ||
                System.getenv("TEAMCITY_VERSION") != null ||
                System.getenv("BAMBOO_BUILD_NUMBER") != null ||
                System.getenv("TF_BUILD") != null ||           // Azure Pipelines
                System.getenv("BITBUCKET_BUILD_NUMBER") != null;
    }

    /**
     * Detects if the terminal supports line erasure sequences (\r, \033[K, \033[0K).
     * Only detected terminals are included; unknown terminals, non TTY output and
     * file redirections are excluded.
     *
     * @return true if line erasure is supported, false otherwise
     */
    public static boolean isLineErasureSupported() {
        // Exclude CI environments
        if (isCiEnvironment()) {
            return false;
        }

        TerminalType terminalType = detectTerminalType();

        // Only enable for known terminals (exclude UNKNOWN)
        return terminalType != TerminalType.UNKNOWN;
    }

    /**
     * Detects if the terminal supports full cursor movement sequences (\033[nA/B/C/D, \033[H).
     * This excludes basic terminals like `TERM=linux` (Linux console) and `TERM=dumb`.
     *
     * @return true if full cursor movement is supported, false otherwise
     */
    public static boolean isFullCursorMovementSupported() {
        // Exclude CI environments
        if (isCiEnvironment()) {
            return false;
        }

        TerminalType terminalType = detectTerminalType();

        // INTELLIJ_RUN, SCREEN, GIT_BASH_OLD, GENERIC_256COLOR and UNKNOWN report false.
        return switch (terminalType) {
            // Known supported terminals with full cursor movement
            case ITERM2, VSCODE, WINDOWS_TERMINAL, WEZTERM, ALACRITTY, HYPER,
                 KITTY, FOOT, CONTOUR, APPLE_TERMINAL, GIT_BASH_NEW, CONEMU,
                 CMDER, INTELLIJ_TERMINAL, PUTTY, GHOSTTY, WARP -> true;
            // Everything else is treated as unsupported
            default -> false;
        };
    }

    /**
     * Detects if the terminal supports 24-bit truecolor (RGB) escape sequences.
     * This includes modern terminals like iTerm2, Windows Terminal, VS Code terminal, etc.
     * What we need to prevent is attempting to apply a truecolor to a terminal that
     * does not fully support it (only 256 colors...) thus displaying garbled sequences.
     *
     * @return true if truecolor is supported, false otherwise
     */
    public static boolean isTrueColorSupported() {
        // Exclude CI environments
        if (isCiEnvironment()) {
            return false;
        }

        TerminalType terminalType = detectTerminalType();

        // SCREEN is specifically excluded
        if (terminalType == TerminalType.SCREEN) {
            // SCREEN is excluded before COLORTERM is read, so an inherited COLORTERM cannot enable
            // truecolor inside it.
            return false;
        }

        // Check COLORTERM environment variable first
        String colorTerm = System.getenv("COLORTERM");
        // Piped or redirected output, where no console is available, is not reported as
        // truecolor.
        if (colorTerm != null && System.console() != null &&
            (colorTerm.equals("truecolor") || colorTerm.equals("24bit"))) {
            return true;
        }

        // Fall back to known terminal types that support truecolor
        return switch (terminalType) {
            // Terminals with truecolor support
            case ITERM2, VSCODE, WINDOWS_TERMINAL, WEZTERM, ALACRITTY, HYPER,
                 KITTY, FOOT, CONTOUR, INTELLIJ_TERMINAL, GHOSTTY, WARP -> true;
            // Everything else is treated as unsupported
            default -> false;
        };
    }

}
