// Stand-in for the outside refactoring engine's ManagedDependency: the program only passes it through a listener.
package org.dorlerio.maven.tree;

public interface ManagedDependency {
}
