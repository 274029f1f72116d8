// Stand-in for the outside organizations library's Organization: only the members this program calls.
package io.moderne.organizations;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.util.List;
import java.util.function.Consumer;

/** An organization of repositories (T is how a repository is materialized locally), possibly with child organizations. */
@RequiredArgsConstructor
public class Organization<T> {
    @Getter
    private final String id;
    @Getter
    private final String name;
    @Getter
    private final List<RepositorySpec<T>> repositories;
    private final List<Organization<T>> children;

    /** Visits this organization, then each child organization depth first. */
    public void forEachOrganization(Consumer<Organization<T>> action) {
        action.accept(this);
        for (Organization<T> child : children) {
            child.forEachOrganization(action);
        }
    }
}
