// Stand-in for the outside refactoring engine's JsonVisitor: a visitor over Json trees.
package org.dorlerio.json;

import org.dorlerio.TreeVisitor;
import org.dorlerio.json.tree.Json;

public class JsonVisitor<P> extends TreeVisitor<Json, P> {
}
