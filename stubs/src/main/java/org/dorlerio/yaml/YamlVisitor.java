// Stand-in for the outside refactoring engine's YamlVisitor: a visitor over Yaml trees.
package org.dorlerio.yaml;

import org.dorlerio.TreeVisitor;
import org.dorlerio.yaml.tree.Yaml;

public class YamlVisitor<P> extends TreeVisitor<Yaml, P> {
}
