// Stand-in for the outside trigram-search library's Repository: only the members this program calls.
package io.moderne.trigrep;

import lombok.Value;

/** The repository an index shard belongs to; its name also names the shard file. */
@Value(staticConstructor = "of")
public class Repository {
    String name;
}
