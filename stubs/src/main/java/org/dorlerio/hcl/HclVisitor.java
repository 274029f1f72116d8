// Stand-in for the outside refactoring engine's HclVisitor: a visitor over Hcl trees.
package org.dorlerio.hcl;

import org.dorlerio.TreeVisitor;
import org.dorlerio.hcl.tree.Hcl;

public class HclVisitor<P> extends TreeVisitor<Hcl, P> {
}
