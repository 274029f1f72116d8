package io.moderne.cli.config;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.GitRemote;

/**
 * An SCM server whose remotes the git remote parser should recognise, with other URIs it is
 * reachable under.
 */
@Value
public class ScmRemoteConfig {
    URI uri;
    GitRemote.Service service;
    List<URI> alternateUris;

    public ScmRemoteConfig(URI uri, GitRemote.Service service, @Nullable List<URI> alternateUris) {
        this.uri = uri;
        this.service = service;
        this.alternateUris = alternateUris == null ? Collections.emptyList() : alternateUris;
    }

    /**
     * The same server: the same service at the same URI, whatever the alternates.
     */
    public boolean matches(ScmRemoteConfig other) {
        return service == other.service && uri.equals(other.uri);
    }
}
