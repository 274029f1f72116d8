/*
 * Keeps one shared GitRemote.Parser for the process and uses it to tell which hosting service a
 * clone's remote belongs to. registerConfiguredRemotes first moves the legacy GitLab and Bitbucket
 * remote lists into the SCM remote configs, then registers every SCM config with the parser.
 * registerRemote adds a single origin with an Unknown service. parseRemote and getParser work on
 * the same static parser instance that the register methods fill.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.ScmRemoteConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.dorlerio.GitRemote;

public class GitRemoteParseService {

    /**
     * Static, so every caller of this class registers into and parses with this one instance.
     */
    private static final GitRemote.Parser parser = new GitRemote.Parser();


    public static void registerConfiguredRemotes(BuildPartitionConfig config) {

        // Move the legacy GitLab and Bitbucket remote lists into the SCM remote configurations
        List<String> gitLabRemotes = config.gitLabRemotes().get();
        List<String> bitbucketRemotes = config.bitbucketRemotes().get();

        // Collects every URI already covered by an existing SCM config, both its main URI and its
        // alternates, so a legacy entry naming one of them is not added a second time.
        Set<URI> alternateUris = new LinkedHashSet<>();
        // The migration runs only when at least one legacy list is set, and it clears both lists
        // at the end, so a second call skips this block and only registers.
        if (gitLabRemotes != null || bitbucketRemotes != null) {
            List<ScmRemoteConfig> newScmRemoteConfigList = new ArrayList<>();

            if (config.scmRemoteConfigs().get() != null) {
                config.scmRemoteConfigs().get().forEach(scmConfiguration -> {
                    alternateUris.add( scmConfiguration.getUri() );
                    alternateUris.addAll( scmConfiguration.getAlternateUris() );
                    newScmRemoteConfigList.add( scmConfiguration );
                });
            }

            if (gitLabRemotes != null) {
                for (String gitLabRemote : gitLabRemotes) {
                    // URI.create throws IllegalArgumentException on a malformed entry, which
                    // aborts the whole migration before anything is written back.
                    URI uri = URI.create(gitLabRemote);
                    if (!alternateUris.contains(uri)) {
                        ScmRemoteConfig scmRemoteConfig = new ScmRemoteConfig(uri, GitRemote.Service.GitLab, null);
                        newScmRemoteConfigList.add(scmRemoteConfig);
                    }
                }
            }

            if (bitbucketRemotes != null) {
                for (String bitbucketRemote : bitbucketRemotes) {
                    URI uri = URI.create(bitbucketRemote);
                    if (!alternateUris.contains(uri)) {
                        ScmRemoteConfig scmRemoteConfig = new ScmRemoteConfig(uri, GitRemote.Service.Bitbucket, null);
                        newScmRemoteConfigList.add(scmRemoteConfig);
                    }
                }
            }

            // The new list holds the existing configs first, in their order, then the GitLab
            // entries, then the Bitbucket entries, each with no alternate URIs.
            config.scmRemoteConfigs().set(newScmRemoteConfigList);
            config.gitLabRemotes().set((List<String>) null);
            config.bitbucketRemotes().set((List<String>) null);

        }

        // When no SCM configs exist at all, the value is null and nothing is registered.
        List<ScmRemoteConfig> scmRemoteConfigs = config.scmRemoteConfigs().get(null);
        Optional.ofNullable(scmRemoteConfigs).ifPresent(scmRemoteConfig -> {
            for (ScmRemoteConfig scmConfiguration : scmRemoteConfig) {
                parser.registerRemote(scmConfiguration.getService(), scmConfiguration.getUri(), scmConfiguration.getAlternateUris());
            }
        });

    }

    public static void registerRemote(String origin) {
        parser.registerRemote(GitRemote.Service.Unknown,origin);
    }

    /**
     * The origin result is kept unless its service is Unknown and an upstream is given that parses
     * to a known service. For example, a fork whose origin is on an unregistered host but whose
     * upstream is on a registered GitLab host resolves to the upstream remote.
     */
    public static GitRemote parseRemote(String originRemote, @Nullable String upstreamRemote) {
        GitRemote originGitRemote = parser.parse(originRemote);
        if (originGitRemote.getService() == GitRemote.Service.Unknown && upstreamRemote != null) {
            GitRemote upstreamGitRemote = parser.parse(upstreamRemote);
            if (upstreamGitRemote.getService() != GitRemote.Service.Unknown) {
                originGitRemote = upstreamGitRemote;
            }
        }
        return originGitRemote;
    }

    public static GitRemote.Parser getParser() {
        return parser;
    }

}
