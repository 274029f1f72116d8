// Stand-in for the outside refactoring engine's Maven Scope: only the members this program calls.
package org.dorlerio.maven.tree;

import org.dorlerio.internal.lang.Nullable;

public enum Scope {
    Compile, Provided, Runtime, Test, System;

    /** The POM's {@code <scope>} text; absent means compile, unknown means null. */
    public static @Nullable Scope fromName(@Nullable String scope) {
        if (scope == null || scope.isBlank()) {
            return Compile;
        }
        for (Scope s : values()) {
            if (s.name().equalsIgnoreCase(scope.trim())) {
                return s;
            }
        }
        return null;
    }

    /** Whether a dependency declared in {@code declared} scope is on the class path of this scope. */
    public boolean includes(Scope declared) {
        switch (this) {
            case Compile:
                return declared == Compile || declared == Provided || declared == System;
            case Runtime:
                return declared == Compile || declared == Runtime;
            case Test:
                return true;
            default:
                return declared == this;
        }
    }
}
