/*
 * Named foreground colors, each stored as an ANSI 256-color palette index, with helpers that color
 * text; highlight and boldHighlight reset styling after the text.
 */
package io.moderne.cli;

import org.fusesource.jansi.Ansi;

public enum ModerneColors {

    Green(48),
    Blue(26),
    Red(197),
    Yellow(214),
    Grey(244);

    private final int index;

    ModerneColors(int index) {
        this.index = index;
    }

    public Ansi getAnsi(int maxLength) {
        return Ansi.ansi(maxLength).fg(index);
    }

    public String highlight(String text) {
        return Ansi.ansi().fg(index).a(text).reset().toString();
    }

    public String boldHighlight(String text) {
        return Ansi.ansi().bold().fg(index).a(text).reset().toString();
    }
}
