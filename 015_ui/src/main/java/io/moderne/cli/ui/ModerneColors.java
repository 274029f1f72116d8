package io.moderne.cli.ui;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.fusesource.jansi.Ansi;

/**
 * Lombok's constructor takes arguments in field order, so each constant lists palette index,
 * darkIndex, then red, green, blue. Reordering the fields silently remaps every colour.
 */
@RequiredArgsConstructor
@Getter
public enum ModerneColors {
    // Green colors
    Green(48, 22, 51, 255, 153),

    // Blue colors
    Blue(26, 17, 46, 66, 255),

    // Purple colors
    Purple(105, 60, 153, 170, 255),

    // Red colors
    Red(197, 52, 255, 25, 71),

    // Yellow colors
    Yellow(214, 58, 249, 169, 27),

    // Grey colors
    Grey(244, 236, 115, 122, 132);

    private final int index;
    private final int darkIndex;
    private final int r;
    private final int g;
    private final int b;

    /**
     * Unlike highlight, the returned builder sets the colour but never resets it, so the caller
     * must append text and reset.
     */
    public Ansi getAnsi(int maxLength) {
        // Use true color if supported
        // Otherwise use the ANSI 256-color palette
        if (RichTerminalDetector.isTrueColorSupported()) {
            return Ansi.ansi(maxLength).fgRgb(r, g, b);
        } else {
            return Ansi.ansi(maxLength).fg(index);
        }
    }

    public String highlight(String text) {
        // Use true color if supported
        // Otherwise use the ANSI 256-color palette
        if (RichTerminalDetector.isTrueColorSupported()) {
            return Ansi.ansi().fgRgb(r, g, b).a(text).reset().toString();
        } else {
            return Ansi.ansi().fg(index).a(text).reset().toString();
        }
    }

    public String boldHighlight(String text) {
        // Use true color if supported
        // Otherwise use the ANSI 256-color palette
        if (RichTerminalDetector.isTrueColorSupported()) {
            return Ansi.ansi().bold().fgRgb(r, g, b).a(text).reset().toString();
        } else {
            return Ansi.ansi().bold().fg(index).a(text).reset().toString();
        }
    }
}
