/*
 * Wraps text in Jansi 256-color foreground codes, one palette index per constant; the string
 * helpers reset styling after the text.
 */
package io.moderne.cli;

import org.fusesource.jansi.Ansi;

public enum ModerneColors {
    Green(48),
    Blue(26),
    Red(197),
    Yellow(214),
    Grey(252);
    private final int index;

    ModerneColors(int index) {
        this.index = index;
    }

    public Ansi getAnsi(int maxLength) {
        // Unlike the string helpers, this returns an open builder with no text or reset added.
        return Ansi.ansi(maxLength).fg(this.index);
    }

    public String highlight(String text) {
        return Ansi.ansi().fg(this.index).a(text).reset().toString();
    }

    public String boldHighlight(String text) {
        return Ansi.ansi().bold().fg(this.index).a(text).reset().toString();
    }
}
