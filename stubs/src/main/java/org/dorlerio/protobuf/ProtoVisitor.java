// Stand-in for the outside refactoring engine's ProtoVisitor: a visitor over Proto trees.
package org.dorlerio.protobuf;

import org.dorlerio.TreeVisitor;
import org.dorlerio.protobuf.tree.Proto;

public class ProtoVisitor<P> extends TreeVisitor<Proto, P> {
}
