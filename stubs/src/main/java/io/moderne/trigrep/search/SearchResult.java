// Stand-in for the outside trigram-search library's SearchResult: only the members this program calls.
package io.moderne.trigrep.search;

import lombok.Value;

import java.util.List;

@Value
public class SearchResult {
    List<FileMatch> files;
    /** Matching lines over all returned files. */
    int matchCount;
    int fileCount;
}
