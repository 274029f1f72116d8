// Stand-in for the outside trigram-search library's SearchOptions: only the members this program calls.
package io.moderne.trigrep.search;

import lombok.Value;
import lombok.With;

/** maxMatches caps the number of matching files returned; contextLines is the context kept around each matching line. */
@Value
@With
public class SearchOptions {
    int maxMatches;
    int contextLines;

    public static SearchOptions defaults() {
        return new SearchOptions(1000, 0);
    }
}
