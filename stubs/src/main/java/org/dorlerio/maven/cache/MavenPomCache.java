// Stand-in for the outside refactoring engine's MavenPomCache: the type MavenExecutionContextView.setPomCache takes.
package org.dorlerio.maven.cache;

/**
 * A store of downloaded POMs. The stand-in's MavenParser reads only the POMs it is given, so it
 * keeps a cache that is set but never consults it.
 */
public interface MavenPomCache {
}
