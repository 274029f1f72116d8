// Stand-in for the outside trigram-search library's LineMatch: only the members this program calls.
package io.moderne.trigrep.search;

import lombok.Value;

import java.util.List;

@Value
public class LineMatch {
    /** 1-based. */
    int lineNumber;
    String lineContent;
    /** Matched spans of the line, in ascending offset order, never overlapping. */
    List<Fragment> fragments;
    List<ContextLine> beforeContext;
    List<ContextLine> afterContext;

    @Value
    public static class Fragment {
        /** Offset in chars from the start of the line. */
        int lineOffset;
        int length;
    }
}
