// Stand-in for the outside refactoring engine's PrintOutputCapture: only the members this program calls.
package org.dorlerio;

import lombok.Getter;

public class PrintOutputCapture<P> {
    @Getter
    private final P context;
    @Getter
    private final MarkerPrinter markerPrinter;
    private final StringBuilder out = new StringBuilder();

    public PrintOutputCapture(P context, MarkerPrinter markerPrinter) {
        this.context = context;
        this.markerPrinter = markerPrinter;
    }

    public String getOut() {
        return out.toString();
    }

    public PrintOutputCapture<P> append(String text) {
        out.append(text);
        return this;
    }

    /** Plain trees print no marker text, so a printer only names how markers would be shown. */
    public interface MarkerPrinter {
        MarkerPrinter SANITIZED = new MarkerPrinter() {
        };
    }
}
