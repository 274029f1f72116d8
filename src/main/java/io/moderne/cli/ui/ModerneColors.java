package io.moderne.cli.ui;

import lombok.Getter;

import org.fusesource.jansi.Ansi;

/**
 * Defines the colors of the CLI's palette.
 * Colors are defined as 256-color palette indices with optional RGB truecolor values.
 * The RGB values are based on typical terminal rendering of each 256-color code.
 */
@Getter
public enum ModerneColors {
    // 256-color index, dark and light 256-color indices, RGB values for truecolor terminals
    // RGB values are a best approximation based on common terminal color schemes
    Green(48, 22, 158, 51, 255, 153),       // Spring green
    Blue(26, 17, 153, 46, 66, 255),         // Dodger blue
    Purple(105, 60, 189, 153, 170, 255),    // Medium purple / lavender
    Red(197, 52, 224, 255, 25, 71),         // Red / crimson
    Yellow(214, 58, 229, 249, 169, 27),     // Orange / gold
    Grey(244, 236, 253, 115, 122, 132);     // Muted gray for text hierarchy

    /**
     * The 256-colour fallback is used when truecolor is not detected.
     */
    private final int index;
    private final int darkIndex;
    private final int lightIndex;

    /**
     * RGB red component (0-255) for truecolor terminals
     */
    private final int r;
    /**
     * RGB green component (0-255) for truecolor terminals
     */
    private final int g;
    /**
     * RGB blue component (0-255) for truecolor terminals
     */
    private final int b;

    /**
     * The argument order is index, darkIndex, lightIndex, r, g, b. For example, Green falls back
     * to 48 and uses RGB (51, 255, 153) on truecolor terminals.
     */
    ModerneColors(int index, int darkIndex, int lightIndex, int r, int g, int b) {
        this.index = index;
        this.darkIndex = darkIndex;
        this.lightIndex = lightIndex;
        this.r = r;
        this.g = g;
        this.b = b;
    }

    /**
     * Get an Ansi instance with this color as the foreground.
     * Uses truecolor (24-bit RGB) when supported, falls back to 256-color palette.
     */
    public Ansi getAnsi(int maxLength) {
        if (RichTerminalDetector.isTrueColorSupported()) {
            // maxLength is passed to Ansi.ansi as its buffer size hint. Only the foreground is set
            // here and no reset is added, so the caller must append a reset itself.
            return Ansi.ansi(maxLength).fgRgb(r, g, b);
        }
        return Ansi.ansi(maxLength).fg(index);
    }

    /**
     * Highlight text with this color as the foreground.
     * Uses truecolor (24-bit RGB) when supported, falls back to 256-color palette.
     * Warning: Nested highlighting can result in unexpected output.
     *
     * @return The text with the color applied.
     */
    public String highlight(String text) {
        // Terminal detection runs again on every call and is not cached.
        if (RichTerminalDetector.isTrueColorSupported()) {
            // The trailing reset ends the colour after the text. Inside another highlight, this
            // reset also clears the outer colour, which is why nesting misbehaves.
            return Ansi.ansi().fgRgb(r, g, b).a(text).reset().toString();
        }
        return Ansi.ansi().fg(index).a(text).reset().toString();
    }

    /**
     * Highlight text with this color as the foreground and bold.
     * Uses truecolor (24-bit RGB) when supported, falls back to 256-color palette.
     * Warning: Nested highlighting can result in unexpected output.
     *
     * @return The text with the color applied along with bold.
     */
    public String boldHighlight(String text) {
        if (RichTerminalDetector.isTrueColorSupported()) {
            // The reset clears both bold and colour.
            return Ansi.ansi().bold().fgRgb(r, g, b).a(text).reset().toString();
        }
        return Ansi.ansi().bold().fg(index).a(text).reset().toString();
    }
}
