/*
 * Builds a dependency graph for Maven resolution while logging its outcomes to a file: every
 * resolution event is forwarded to a Graphviz listener for the runtime scope, and resolved
 * dependencies and download errors are also written as one line each. Construct it with a log
 * path, read the graph through getGraphviz, and close it to release the file.
 */
package io.moderne.cli.recipe;

import guru.nidi.graphviz.engine.Graphviz;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dorlerio.maven.tree.GraphvizResolutionEventListener;
import org.dorlerio.maven.tree.GroupArtifactVersion;
import org.dorlerio.maven.tree.ManagedDependency;
import org.dorlerio.maven.tree.Pom;
import org.dorlerio.maven.tree.ResolutionEventListener;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.maven.tree.ResolvedPom;
import org.dorlerio.maven.tree.Scope;

public class LoggingResolutionEventListener implements ResolutionEventListener, AutoCloseable {
    private final GraphvizResolutionEventListener graphviz = new GraphvizResolutionEventListener(Scope.Runtime, false, false);
    private final PrintWriter log;

    public LoggingResolutionEventListener(Path log) {
        try {
            // Files.newOutputStream with no options creates the file or truncates an existing one,
            // so each listener starts a fresh log; the IOException is rethrown unchecked.
            this.log = new PrintWriter(Files.newOutputStream(log));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Graphviz getGraphviz() {
        return graphviz.graphviz();
    }

    @Override
    public void clear() {
        graphviz.clear();
    }

    @Override
    public void parent(Pom parent, Pom containing) {
        graphviz.parent(parent, containing);
    }

    @Override
    public void dependency(Scope scope, ResolvedDependency resolvedDependency, ResolvedPom containing) {
        log.println("[SUCCESS] " + resolvedDependency);
        // Flushing after every line keeps the log complete up to the last event even if resolution
        // aborts before close is called.
        log.flush();
        graphviz.dependency(scope, resolvedDependency, containing);
    }

    @Override
    public void property(String key, String value, Pom containing) {
        graphviz.property(key, value, containing);
    }

    @Override
    public void dependencyManagement(ManagedDependency dependencyManagement, Pom containing) {
        graphviz.dependencyManagement(dependencyManagement, containing);
    }

    @Override
    public void downloadError(GroupArtifactVersion gav, Pom containing) {
        // The containing POM's coordinates record which project required the artifact that could
        // not be downloaded.
        log.println("[ERROR] " + gav + " required by " + containing.getGav());
        log.flush();
        graphviz.downloadError(gav, containing);
    }

    @Override
    public void bomImport(ResolvedGroupArtifactVersion gav, Pom containing) {
        graphviz.bomImport(gav, containing);
    }

    @Override
    public void close() {
        // Only the log file is released; the graph built so far can still be read through
        // getGraphviz.
        log.close();
    }
}
