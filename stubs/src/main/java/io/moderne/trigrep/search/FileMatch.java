// Stand-in for the outside trigram-search library's FileMatch: only the members this program calls.
package io.moderne.trigrep.search;

import lombok.Value;
import org.jspecify.annotations.Nullable;

import java.util.List;

@Value
public class FileMatch {
    String fileName;
    @Nullable String language;
    /** In ascending line order. */
    List<LineMatch> lineMatches;
}
