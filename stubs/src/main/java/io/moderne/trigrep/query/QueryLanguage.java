// Stand-in for the outside trigram-search library's QueryLanguage: only the members this program calls.
package io.moderne.trigrep.query;

/** Query dialect; the stand-in's parser reads the subset common to both (see Searcher). */
public enum QueryLanguage {
    SOURCEGRAPH,
    ZOEKT
}
