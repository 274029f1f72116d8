// Stand-in for the outside refactoring engine's PropertiesVisitor: a visitor over Properties trees.
package org.dorlerio.properties;

import org.dorlerio.TreeVisitor;
import org.dorlerio.properties.tree.Properties;

public class PropertiesVisitor<P> extends TreeVisitor<Properties, P> {
}
