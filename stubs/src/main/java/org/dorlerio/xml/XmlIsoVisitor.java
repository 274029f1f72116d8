// Stand-in for the outside refactoring engine's XmlIsoVisitor: a visitor over Xml trees.
package org.dorlerio.xml;

import org.dorlerio.TreeVisitor;
import org.dorlerio.xml.tree.Xml;

public class XmlIsoVisitor<P> extends TreeVisitor<Xml, P> {
}
