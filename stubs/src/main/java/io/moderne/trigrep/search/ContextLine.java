// Stand-in for the outside trigram-search library's ContextLine: only the members this program calls.
package io.moderne.trigrep.search;

import lombok.Value;

@Value
public class ContextLine {
    int lineNumber;
    String content;
}
