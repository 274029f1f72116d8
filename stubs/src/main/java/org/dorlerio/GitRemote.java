// Stand-in for the outside refactoring engine's GitRemote: splits a git remote URL into SCM service, origin and
// repository path, using well-known hosts and the origins registered with the parser.
package org.dorlerio;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

@Value
public class GitRemote {
    Service service;
    String url;
    String origin;
    String path;
    @Nullable
    String organization;
    String repositoryName;

    public enum Service {
        GitHub, GitLab, Bitbucket, BitbucketCloud, AzureDevOps, Unknown;

        public static Service forName(String name) {
            for (Service s : values()) {
                if (s.name().equalsIgnoreCase(name.replace("_", "").replace("-", ""))) {
                    return s;
                }
            }
            return Unknown;
        }
    }

    public static class Parser {
        private record Registered(Service service, String origin) {
        }

        private final List<Registered> registered = new ArrayList<>();

        public Parser() {
            registerRemote(Service.GitHub, "github.com");
            registerRemote(Service.GitLab, "gitlab.com");
            registerRemote(Service.BitbucketCloud, "bitbucket.org");
            registerRemote(Service.AzureDevOps, "dev.azure.com");
            registerRemote(Service.AzureDevOps, "ssh.dev.azure.com");
        }

        public Parser registerRemote(Service service, String origin) {
            String o = normalize(origin);
            registered.removeIf(r -> r.origin.equals(o));
            // Longer origins first, so that "host/context" wins over "host".
            registered.add(new Registered(service, o));
            registered.sort((a, b) -> b.origin.length() - a.origin.length());
            return this;
        }

        public Parser registerRemote(Service service, URI uri, @Nullable Collection<URI> alternateUris) {
            registerRemote(service, uri.toString());
            if (alternateUris != null) {
                for (URI alternate : alternateUris) {
                    registerRemote(service, alternate.toString());
                }
            }
            return this;
        }

        public GitRemote parse(String url) {
            String hostAndPath = normalize(url);
            Service service = Service.Unknown;
            String origin = null;
            for (Registered r : registered) {
                if (hostAndPath.equals(r.origin) || hostAndPath.startsWith(r.origin + "/")) {
                    service = r.service;
                    origin = r.origin;
                    break;
                }
            }
            if (origin == null) {
                int slash = hostAndPath.indexOf('/');
                origin = slash < 0 ? hostAndPath : hostAndPath.substring(0, slash);
            }
            String path = hostAndPath.length() > origin.length() ? hostAndPath.substring(origin.length() + 1) : "";
            if (service == Service.AzureDevOps) {
                // org/project/_git/repo (https) or v3/org/project/repo (ssh)
                path = path.replaceFirst("^v3/", "").replace("/_git/", "/");
            }
            if (service == Service.Bitbucket && path.startsWith("scm/")) {
                path = path.substring(4);
            }
            int last = path.lastIndexOf('/');
            String organization = last < 0 ? null : path.substring(0, last);
            String repositoryName = last < 0 ? path : path.substring(last + 1);
            return new GitRemote(service, url, origin, path, organization, repositoryName);
        }

        /** host[:port]/path without scheme, user, ".git" suffix or trailing slash. */
        private static String normalize(String url) {
            String s = url.trim();
            int scheme = s.indexOf("://");
            if (scheme >= 0) {
                s = s.substring(scheme + 3);
            }
            int at = s.indexOf('@');
            int firstSlash = s.indexOf('/');
            if (at >= 0 && (firstSlash < 0 || at < firstSlash)) {
                s = s.substring(at + 1);
            }
            if (scheme < 0) {
                // scp-like syntax host:path
                int colon = s.indexOf(':');
                if (colon >= 0 && (firstSlash < 0 || colon < s.indexOf('/'))) {
                    s = s.substring(0, colon) + "/" + s.substring(colon + 1);
                }
            } else {
                // drop default ports
                s = s.replaceFirst("^([^/]+):(80|443|22)(/|$)", "$1$3");
            }
            if (s.endsWith("/")) {
                s = s.substring(0, s.length() - 1);
            }
            if (s.endsWith(".git")) {
                s = s.substring(0, s.length() - 4);
            }
            int slash = s.indexOf('/');
            return slash < 0 ? s.toLowerCase(Locale.ROOT) : s.substring(0, slash).toLowerCase(Locale.ROOT) + s.substring(slash);
        }
    }
}
