// Stand-in for the outside refactoring engine's JavaIsoVisitor: only the members this program calls.
package org.dorlerio.java;

import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.internal.lang.Nullable;

/** A visitor of Java trees; the stand-in's trees carry no type attribution, so visitType only sees what a subclass passes it. */
public class JavaIsoVisitor<P> extends TreeVisitor<J, P> {
    public @Nullable JavaType visitType(@Nullable JavaType javaType, P p) {
        return javaType;
    }
}
