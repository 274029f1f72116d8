// Stand-in for the outside refactoring engine's MavenSettings: only the members this program calls.
package org.dorlerio.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import lombok.Value;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Parser;
import org.dorlerio.maven.tree.MavenRepository;
import org.dorlerio.internal.lang.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A Maven settings.xml as far as this program uses it: localRepository, servers (credentials and
 * HTTP headers), mirrors, and profiles with their repositories, of which the ones named in
 * activeProfiles or marked activeByDefault are active. Read with the JDK's DOM parser.
 */
@Value
public class MavenSettings {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    @Nullable String localRepository;
    @Nullable Profiles profiles;
    @Nullable ActiveProfiles activeProfiles;
    @Nullable Mirrors mirrors;
    @Nullable Servers servers;

    public static @Nullable MavenSettings parse(Parser.Input source, ExecutionContext ctx) {
        try (InputStream in = source.getSource(ctx)) {
            return read(in);
        } catch (Exception e) {
            ctx.getOnError().accept(e);
            return null;
        }
    }

    public static @Nullable MavenSettings parse(Path settingsXml, ExecutionContext ctx) {
        try (InputStream in = Files.newInputStream(settingsXml)) {
            return read(in);
        } catch (Exception e) {
            ctx.getOnError().accept(e);
            return null;
        }
    }

    /**
     * The user's ~/.m2/settings.xml merged over the installation's conf/settings.xml (from
     * MAVEN_HOME or M2_HOME); null when neither file exists.
     */
    public static @Nullable MavenSettings readMavenSettingsFromDisk(ExecutionContext ctx) {
        Path user = Paths.get(System.getProperty("user.home"), ".m2", "settings.xml");
        MavenSettings userSettings = Files.isRegularFile(user) ? parse(user, ctx) : null;
        MavenSettings installSettings = null;
        for (String env : new String[]{"MAVEN_HOME", "M2_HOME"}) {
            String home = System.getenv(env);
            if (home != null && Files.isRegularFile(Paths.get(home, "conf", "settings.xml"))) {
                installSettings = parse(Paths.get(home, "conf", "settings.xml"), ctx);
                break;
            }
        }
        if (userSettings == null) {
            return installSettings;
        }
        return userSettings.merge(installSettings);
    }

    /** These settings win; lists are joined with these entries first (same ids are not repeated). */
    public MavenSettings merge(@Nullable MavenSettings other) {
        if (other == null) {
            return this;
        }
        return new MavenSettings(
                localRepository != null ? localRepository : other.localRepository,
                new Profiles(join(profiles == null ? null : profiles.getProfiles(),
                        other.profiles == null ? null : other.profiles.getProfiles(), Profile::getId)),
                new ActiveProfiles(join(activeProfiles == null ? null : activeProfiles.getActiveProfiles(),
                        other.activeProfiles == null ? null : other.activeProfiles.getActiveProfiles(), s -> s)),
                new Mirrors(join(mirrors == null ? null : mirrors.getMirrors(),
                        other.mirrors == null ? null : other.mirrors.getMirrors(), Mirror::getId)),
                new Servers(join(servers == null ? null : servers.getServers(),
                        other.servers == null ? null : other.servers.getServers(), Server::getId)));
    }

    private static <T> List<T> join(@Nullable List<T> first, @Nullable List<T> second, Function<T, @Nullable String> id) {
        Map<String, T> byId = new LinkedHashMap<>();
        List<T> result = new ArrayList<>();
        for (List<T> list : List.of(first == null ? List.<T>of() : first, second == null ? List.<T>of() : second)) {
            for (T t : list) {
                String key = id.apply(t);
                if (key == null) {
                    result.add(t);
                } else if (!byId.containsKey(key)) {
                    byId.put(key, t);
                    result.add(t);
                }
            }
        }
        return result;
    }

    /**
     * Repositories of the active profiles, in order, each with its mirror applied and the
     * credentials of the server with the same id.
     */
    public List<MavenRepository> getActiveRepositories() {
        Set<String> active = new LinkedHashSet<>(activeProfiles == null ? List.of() : activeProfiles.getActiveProfiles());
        List<MavenRepository> result = new ArrayList<>();
        if (profiles != null) {
            for (Profile profile : profiles.getProfiles()) {
                // Only activeByDefault and the activeProfiles list switch a profile on in this
                // stub. Maven also activates settings profiles from jdk, os, property and file
                // conditions, which are neither read nor checked here.
                if (profile.isActiveByDefault() || active.contains(profile.getId())) {
                    for (MavenRepository repository : profile.getRepositories()) {
                        result.add(resolve(repository));
                    }
                }
            }
        }
        return result;
    }

    /** The repository with any matching mirror applied and its server's username and password. */
    public MavenRepository resolve(MavenRepository repository) {
        MavenRepository r = repository;
        if (mirrors != null) {
            // The first mirror in file order whose mirrorOf matches wins. Maven's mirror selection
            // first looks for a mirror whose mirrorOf is exactly the repository id, and only then
            // tries wildcard and list patterns.
            for (Mirror mirror : mirrors.getMirrors()) {
                if (mirror.matches(r)) {
                    r = new MavenRepository(mirror.getId(), mirror.getUrl(), r.getReleases(), r.getSnapshots(),
                            r.isKnownToExist(), null, null, r.getTimeout(), r.getDeriveMetadataIfMissing());
                    break;
                }
            }
        }
        Server server = server(r.getId());
        if (server != null && (server.getUsername() != null || server.getPassword() != null)) {
            r = new MavenRepository(r.getId(), r.getUri(), r.getReleases(), r.getSnapshots(), r.isKnownToExist(),
                    server.getUsername(), server.getPassword(), r.getTimeout(), r.getDeriveMetadataIfMissing());
        }
        return r;
    }

    /** The headers to send to a repository: Basic credentials and the server's configured headers. */
    public Map<String, String> headersFor(@Nullable String repositoryId, @Nullable String username, @Nullable String password) {
        Map<String, String> headers = new LinkedHashMap<>();
        Server server = server(repositoryId);
        if (username == null && server != null) {
            username = server.getUsername();
            password = server.getPassword();
        }
        if (username != null) {
            headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (username + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8)));
        }
        if (server != null && server.getConfiguration() != null) {
            for (HttpHeader header : server.getConfiguration().getHttpHeaders()) {
                headers.put(header.getName(), header.getValue());
            }
        }
        return headers;
    }

    private @Nullable Server server(@Nullable String id) {
        if (id != null && servers != null) {
            for (Server server : servers.getServers()) {
                if (id.equals(server.getId())) {
                    return server;
                }
            }
        }
        return null;
    }

    // --- reading ---

    private static MavenSettings read(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(in);
        Element root = doc.getDocumentElement();

        List<Server> servers = new ArrayList<>();
        for (Element s : children(child(root, "servers"), "server")) {
            List<HttpHeader> headers = new ArrayList<>();
            Element configuration = child(s, "configuration");
            for (Element p : children(child(configuration, "httpHeaders"), "property")) {
                headers.add(new HttpHeader(text(p, "name"), text(p, "value")));
            }
            servers.add(new Server(text(s, "id"), text(s, "username"), text(s, "password"),
                    configuration == null ? null : new ServerConfiguration(headers)));
        }

        List<Mirror> mirrors = new ArrayList<>();
        for (Element m : children(child(root, "mirrors"), "mirror")) {
            mirrors.add(new Mirror(text(m, "id"), text(m, "url"), text(m, "mirrorOf")));
        }

        List<Profile> profiles = new ArrayList<>();
        for (Element p : children(child(root, "profiles"), "profile")) {
            List<MavenRepository> repositories = new ArrayList<>();
            for (Element r : children(child(p, "repositories"), "repository")) {
                repositories.add(new MavenRepository(text(r, "id"), text(r, "url"),
                        text(child(r, "releases"), "enabled"), text(child(r, "snapshots"), "enabled"),
                        false, null, null, null, null));
            }
            profiles.add(new Profile(text(p, "id"), "true".equals(text(child(p, "activation"), "activeByDefault")), repositories));
        }

        List<String> active = new ArrayList<>();
        for (Element a : children(child(root, "activeProfiles"), "activeProfile")) {
            active.add(interpolate(a.getTextContent().trim()));
        }

        return new MavenSettings(text(root, "localRepository"), new Profiles(profiles), new ActiveProfiles(active),
                new Mirrors(mirrors), new Servers(servers));
    }

    private static @Nullable Element child(@Nullable Element parent, String name) {
        List<Element> c = children(parent, name);
        return c.isEmpty() ? null : c.get(0);
    }

    private static List<Element> children(@Nullable Element parent, String name) {
        if (parent == null) {
            return Collections.emptyList();
        }
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(localName(n))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static String localName(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static @Nullable String text(@Nullable Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : interpolate(e.getTextContent().trim());
    }

    /** Replaces ${env.X} and ${some.system.property} (e.g. ${user.home}); unknown ones stay. */
    private static String interpolate(String value) {
        Matcher m = PLACEHOLDER.matcher(value);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String key = m.group(1);
            String v = key.startsWith("env.") ? System.getenv(key.substring(4)) : System.getProperty(key);
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group(0) : v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // --- settings parts ---

    @Value
    public static class Profiles {
        List<Profile> profiles;
    }

    @Value
    public static class Profile {
        @Nullable String id;
        boolean activeByDefault;
        List<MavenRepository> repositories;
    }

    @Value
    public static class ActiveProfiles {
        List<String> activeProfiles;
    }

    @Value
    public static class Mirrors {
        List<Mirror> mirrors;
    }

    @Value
    public static class Mirror {
        @Nullable String id;
        String url;
        @Nullable String mirrorOf;

        /** mirrorOf: "*", "external:*", comma-separated ids, "!id" to exclude. */
        boolean matches(MavenRepository repository) {
            if (mirrorOf == null) {
                return false;
            }
            String id = repository.getId();
            boolean match = false;
            for (String part : mirrorOf.split(",")) {
                part = part.trim();
                if (part.startsWith("!")) {
                    if (part.substring(1).equals(id)) {
                        return false;
                    }
                } else if (part.equals("*") || part.equals(id)) {
                    match = true;
                } else if (part.equals("external:*")) {
                    String uri = repository.getUri();
                    match |= !(uri.startsWith("file:") || uri.contains("://localhost") || uri.contains("://127.0.0.1"));
                }
            }
            return match;
        }
    }

    @Value
    public static class Servers {
        List<Server> servers;
    }

    @Value
    public static class Server {
        @Nullable String id;
        @Nullable String username;
        @Nullable String password;
        @Nullable ServerConfiguration configuration;
    }

    @Value
    public static class ServerConfiguration {
        List<HttpHeader> httpHeaders;
    }

    @Value
    public static class HttpHeader {
        String name;
        String value;

        @JsonCreator
        public HttpHeader(@JsonProperty("name") String name, @JsonProperty("value") String value) {
            this.name = name;
            this.value = value;
        }
    }
}
