package io.moderne.serialization.postprocess;

import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;

/**
 * The first pass over every file read. The engine stand-in's trees hold no state that reading
 * leaves unfinished, so a tree passes unchanged.
 */
final class FirstPostProcessVisitor extends TreeVisitor<Tree, Integer> {
}
