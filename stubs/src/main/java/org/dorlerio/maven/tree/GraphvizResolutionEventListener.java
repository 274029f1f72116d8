// Stand-in for the outside refactoring engine's GraphvizResolutionEventListener: only the members this program calls.
package org.dorlerio.maven.tree;

import guru.nidi.graphviz.attribute.Color;
import guru.nidi.graphviz.attribute.Style;
import guru.nidi.graphviz.engine.Graphviz;
import guru.nidi.graphviz.model.Factory;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Draws the resolution events it hears as a directed graph: parents (dashed), dependencies of the
 * chosen scope, BOM imports (dotted), failed downloads (red), and optionally properties and
 * managed dependencies.
 */
public class GraphvizResolutionEventListener implements ResolutionEventListener {
    private final Scope scope;
    private final boolean showProperties;
    private final boolean showManagedDependencies;
    private final Map<String, MutableNode> nodes = new LinkedHashMap<>();
    private MutableGraph graph = newGraph();

    public GraphvizResolutionEventListener(Scope scope, boolean showProperties, boolean showManagedDependencies) {
        this.scope = scope;
        this.showProperties = showProperties;
        this.showManagedDependencies = showManagedDependencies;
    }

    private static MutableGraph newGraph() {
        return Factory.mutGraph("resolution").setDirected(true);
    }

    private MutableNode node(Object label) {
        return nodes.computeIfAbsent(String.valueOf(label), l -> {
            MutableNode n = Factory.mutNode(l);
            graph.add(n);
            return n;
        });
    }

    public Graphviz graphviz() {
        return Graphviz.fromGraph(graph);
    }

    @Override
    public void clear() {
        nodes.clear();
        graph = newGraph();
    }

    @Override
    public void parent(Pom parent, Pom containing) {
        node(containing.getGav()).addLink(Factory.to(node(parent.getGav())).with(Style.DASHED));
    }

    @Override
    public void dependency(Scope scope, ResolvedDependency resolvedDependency, ResolvedPom containing) {
        if (scope == this.scope) {
            node(containing.getRequested().getGav()).addLink(node(resolvedDependency.getGav()));
        }
    }

    @Override
    public void bomImport(ResolvedGroupArtifactVersion gav, Pom containing) {
        node(containing.getGav()).addLink(Factory.to(node(gav)).with(Style.DOTTED));
    }

    @Override
    public void property(String key, String value, Pom containing) {
        if (showProperties) {
            node(containing.getGav()).addLink(node(key + "=" + value));
        }
    }

    @Override
    public void dependencyManagement(ManagedDependency dependencyManagement, Pom containing) {
        if (showManagedDependencies) {
            node(containing.getGav()).addLink(Factory.to(node(dependencyManagement)).with(Style.DOTTED));
        }
    }

    @Override
    public void downloadError(GroupArtifactVersion gav, Pom containing) {
        node(containing.getGav()).addLink(Factory.to(node(gav).add(Color.RED)).with(Color.RED));
    }
}
