// Stand-in for the outside refactoring engine's Changeset: only the members this program calls and implements.
package org.dorlerio;

import java.util.List;

public interface Changeset {
    int size();

    List<Result> getPage(int offset, int size);

    default List<Result> getAllResults() {
        return getPage(0, size());
    }
}
