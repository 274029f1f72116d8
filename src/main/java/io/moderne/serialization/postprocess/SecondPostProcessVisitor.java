package io.moderne.serialization.postprocess;

import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;

/**
 * The second pass over every file read, after {@link FirstPostProcessVisitor}. As with the first,
 * the engine stand-in's trees pass unchanged.
 */
final class SecondPostProcessVisitor extends TreeVisitor<Tree, Integer> {
}
