/*
 * Holds one artifact repository's URL, SSL flag and optional HTTP header, and turns them into
 * Maven settings. A header named Authorization whose value starts with Basic counts as
 * username/password credentials. The username and password accessors decode it and throw
 * otherwise. `toMavenSettings` builds a settings XML string with a server entry, an always-active
 * profile listing the repository plus optional snapshot fallbacks, then parses it through
 * MavenSettings. The derived accessors are hidden from Jackson.
 */
package io.moderne.cli.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URI;
import java.util.Base64;
import java.util.Objects;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.Parser;
import org.dorlerio.maven.MavenSettings;

@Value
public class ArtifactRepository {

    URI url;
    boolean skipSsl;
    /**
     * Null means no server section is written, so the repository is reached without credentials or
     * extra headers.
     */
    MavenSettings.@Nullable HttpHeader authorization;

    @JsonIgnore
    public boolean isUsernamePassword() {
        // Both checks are case-sensitive, so a value such as "basic …" is not treated as
        // credentials and goes out as a raw header instead.
        return authorization != null && authorization.getName().equals("Authorization") && authorization.getValue().startsWith("Basic");
    }

    @JsonIgnore
    public String getUsername() {
        if (authorization == null || !isUsernamePassword()) {
            throw new IllegalStateException("Artifact repository is not configured with a username/password");
        }
        // Drops the six-character "Basic " prefix and Base64-decodes the rest; for "Basic dTpw"
        // the text is "u:p", giving username "u".
        String[] usernamePassword = new String(Base64.getDecoder().decode(
                authorization.getValue().substring("Basic ".length()))).split(":");
        return usernamePassword[0];
    }

    @JsonIgnore
    public String getPassword() {
        if (authorization == null || !isUsernamePassword()) {
            throw new IllegalStateException("Artifact repository is not configured with a username/password");
        }
        // The limit of 2 keeps later colons in the password, so "u:p:q" yields "p:q"; decoded text
        // with no colon has no second element, and reading it throws.
        String[] usernamePassword = new String(Base64.getDecoder().decode(
                authorization.getValue().substring("Basic ".length()))).split(":", 2);
        return usernamePassword[1];
    }

    public MavenSettings toMavenSettings(boolean addSonatypeFallback) {
        // The profile id then becomes "recipe-repo-profile".
        return toMavenSettings("recipe-repo", addSonatypeFallback);
        }

    public MavenSettings toMavenSettings(String repoId, boolean addSonatypeFallback) {
        // For repoId "central" this gives "central-profile", which is also listed under
        // activeProfiles so the repository applies without explicit activation.
        String profileId = repoId + "-profile";
        String servers = "";
        // Basic credentials take precedence; any other header, such as a bearer token, is passed
        // as an httpHeaders property on the same server id.
        if (isUsernamePassword()) {
            servers =
                            "<servers>\n" +
                            "    <server>\n" +
                            "        <id>" + repoId + "</id>\n" +
                            "        <username>" + escapeXml(getUsername()) + "</username>\n" +
                            "        <password>" + escapeXml(getPassword()) + "</password>\n" +
                            "    </server>\n" +
                            "</servers>\n";
        } else if (authorization != null) {
            servers =
                            "<servers>\n" +
                            "    <server>\n" +
                            "        <id>" + repoId + "</id>\n" +
                            "        <configuration>\n" +
                            "            <httpHeaders>\n" +
                            "                <property>\n" +
                            "                    <name>" + escapeXml(authorization.getName()) + "</name>\n" +
                            "                    <value>" + escapeXml(authorization.getValue()) + "</value>\n" +
                            "                </property>\n" +
                            "            </httpHeaders>\n" +
                            "        </configuration>\n" +
                            "    </server>\n" +
                            "</servers>\n";
        }
        // All three fallback entries share one snapshots URL under different ids, and they follow
        // the main repository in the profile's list.
        String sonatype = addSonatypeFallback ?
                // fall back to the central snapshots repository
                "                <repository>\n" +
                "                    <id>sonatype-central</id>\n" +
                "                    <url>https://central.sonatype.com/repository/maven-snapshots/</url>\n" +
                "                </repository>\n" +

                "                <repository>\n" +
                "                    <id>sonatype</id>\n" +
                "                    <url>https://central.sonatype.com/repository/maven-snapshots/</url>\n" +
                "                </repository>\n" +

                "                <repository>\n" +
                "                    <id>s01</id>\n" +
                "                    <url>https://central.sonatype.com/repository/maven-snapshots/</url>\n" +
                "                </repository>\n"

                : "";
        // Parsed with a fresh in-memory execution context; a null parse result turns into a
        // NullPointerException here instead of reaching callers.
        return Objects.requireNonNull(MavenSettings.parse(Parser.Input.fromString(
                "<settings>\n" +
                        servers +
                        "    <activeProfiles>\n" +
                        "        <activeProfile>\n" +
                        "            " + profileId + "\n" +
                        "        </activeProfile>\n" +
                        "    </activeProfiles>\n" +
                        "    <profiles>\n" +
                        "        <profile>\n" +
                        "            <id>" + profileId + "</id>\n" +
                        "            <repositories>\n" +
                        "                <repository>\n" +
                        "                    <id>" + repoId + "</id>\n" +
                        "                    <url>" + escapeXml(String.valueOf(url)) + "</url>\n" +
                        "                </repository>\n" +
                        sonatype +
                        "            </repositories>\n" +
                        "        </profile>\n" +
                        "    </profiles>\n" +
                        "</settings>"), new InMemoryExecutionContext()));
    }

    // Escapes values placed into the generated settings XML
    private static String escapeXml(String value) {
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again; "a<b&c" becomes "a&lt;b&amp;c".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
