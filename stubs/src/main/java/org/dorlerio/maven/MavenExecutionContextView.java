// Stand-in for the outside refactoring engine's MavenExecutionContextView: only the members this program calls.
package org.dorlerio.maven;

import org.dorlerio.DelegatingExecutionContext;
import org.dorlerio.ExecutionContext;
import org.dorlerio.maven.cache.MavenPomCache;
import org.dorlerio.maven.tree.ResolutionEventListener;
import org.dorlerio.internal.lang.Nullable;

/** The Maven settings, POM cache and resolution listener kept in a context. */
public class MavenExecutionContextView extends DelegatingExecutionContext {
    private static final String SETTINGS = "org.dorlerio.maven.settings";
    private static final String POM_CACHE = "org.dorlerio.maven.pomCache";
    private static final String RESOLUTION_LISTENER = "org.dorlerio.maven.resolutionListener";

    public MavenExecutionContextView(ExecutionContext delegate) {
        super(delegate);
    }

    public static MavenExecutionContextView view(ExecutionContext ctx) {
        return ctx instanceof MavenExecutionContextView v ? v : new MavenExecutionContextView(ctx);
    }

    /**
     * Only stores the settings object here; the engine's view also copies the settings' mirrors,
     * credentials and local repository into the context.
     */
    public MavenExecutionContextView setMavenSettings(@Nullable MavenSettings settings) {
        putMessage(SETTINGS, settings);
        return this;
    }

    public @Nullable MavenSettings getSettings() {
        return getMessage(SETTINGS);
    }

    public MavenExecutionContextView setPomCache(MavenPomCache pomCache) {
        putMessage(POM_CACHE, pomCache);
        return this;
    }

    public MavenExecutionContextView setResolutionListener(ResolutionEventListener listener) {
        putMessage(RESOLUTION_LISTENER, listener);
        return this;
    }

    public ResolutionEventListener getResolutionListener() {
        ResolutionEventListener listener = getMessage(RESOLUTION_LISTENER);
        return listener == null ? new ResolutionEventListener() {
        } : listener;
    }
}
