/*
 * Describes a remote artifact repository by URL, an SSL flag and an optional HTTP header, and
 * turns it into Maven settings. A Basic authorization header is split into a username and
 * password, while any other header is passed through as an HTTP header on the server.
 * toMavenSettings builds a settings XML string with escaped values, a server entry keyed by the
 * repository id, a profile activated through activeProfiles that lists the repository, and
 * optional Sonatype snapshot repositories. It then parses that string with a fresh in-memory
 * execution context.
 */
package io.moderne.cli.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URI;
import java.util.Base64;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.Parser;
import org.dorlerio.maven.MavenSettings;

/**
 * Lombok makes the fields private and final and generates getters, equals, hashCode, toString and
 * a constructor taking all three fields in declaration order.
 */
@Value
@RequiredArgsConstructor
public class ArtifactRepository {
    /**
     * Written, XML-escaped, as the url of the repository entry.
     */
    URI url;
    boolean skipSsl;
    /**
     * Optional header; null means no servers section is generated. A Basic Authorization value is
     * decoded into credentials, and anything else is copied verbatim.
     */
    MavenSettings.@Nullable HttpHeader authorization;

    /**
     * Derived accessors are excluded from JSON; otherwise Jackson would treat them as properties,
     * and getUsername would throw while serializing a repository without Basic credentials.
     */
    @JsonIgnore
    public boolean isUsernamePassword() {
        // The header name must be exactly Authorization, matched case-sensitively, and the value
        // must begin with Basic, as in Basic followed by a space and Base64 text.
        return authorization != null && authorization.getName().equals("Authorization") &&
               authorization.getValue().startsWith("Basic");
    }


    @JsonIgnore
    public String getUsername() {
        if (authorization != null && isUsernamePassword()) {
            // Decodes the Base64 after the Basic prefix and splits on colons; for decoded
            // user:pa:ss the username is user.
            String[] usernamePassword = (new String(Base64.getDecoder()
                    .decode(authorization.getValue().substring("Basic ".length())))).split(":");
            return usernamePassword[0];
        }
        throw new IllegalStateException("Artifact repository is not configured with a username/password");
    }

    @JsonIgnore
    public String getPassword() {
        if (authorization != null && isUsernamePassword()) {
            // the password itself may contain colons
            String[] usernamePassword = (new String(Base64.getDecoder()
                    .decode(authorization.getValue().substring("Basic ".length())))).split(":", 2);
            // With limit 2, decoded user:pa:ss yields [user, pa:ss], so the password keeps
            // everything after the first colon.
            return usernamePassword[1];
        }
        throw new IllegalStateException("Artifact repository is not configured with a username/password");
    }

    public MavenSettings toMavenSettings(boolean addSonatypeFallback) {
        // Uses recipe-repo as the repository and server id, so the profile id becomes
        // recipe-repo-profile.
        return toMavenSettings("recipe-repo", addSonatypeFallback);
    }

    /**
     * The server id equals the repository id, which is how Maven attaches the credentials or
     * header to that repository. With addSonatypeFallback, three more repositories with ids
     * sonatype-central, sonatype and s01, all pointing at the same snapshot URL, follow the main
     * one. Objects.requireNonNull turns a null parse result into a NullPointerException.
     */
    public MavenSettings toMavenSettings(String repoId, boolean addSonatypeFallback) {
        String profileId = repoId + "-profile";

        // Stays empty without authorization, so the document then has no servers element.
        String servers = "";
        if (isUsernamePassword()) {
            // Credentials are escaped because characters such as & or < in them would break the
            // XML.
            servers = "<servers>\n" +
                      "    <server>\n" +
                      "        <id>" + repoId + "</id>\n" +
                      "        <username>" + escapeXml(getUsername()) + "</username>\n" +
                      "        <password>" + escapeXml(getPassword()) + "</password>\n" +
                      "    </server>\n" +
                      "</servers>\n";
        } else if (authorization != null) {
            // Any non-Basic header, such as Authorization with a Bearer value, becomes a named
            // HTTP header property in the server configuration.
            servers = "<servers>\n" +
                      "    <server>\n" +
                      "        <id>" + repoId + "</id>\n" +
                      // language=xml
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

        // language=xml
        String sonatype = addSonatypeFallback ? """
                            <repository>
                                <id>sonatype-central</id>
                                <url>https://central.sonatype.com/repository/maven-snapshots/</url>
                            </repository>
                            <repository>
                                <id>sonatype</id>
                                <url>https://central.sonatype.com/repository/maven-snapshots/</url>
                            </repository>
                            <repository>
                                <id>s01</id>
                                <url>https://central.sonatype.com/repository/maven-snapshots/</url>
                            </repository>
            """ : "";

        // TODO support skipSsl
        return Objects.requireNonNull(MavenSettings.parse(Parser.Input.fromString("<settings>\n" +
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
                                                                                  "                    <url>" + escapeXml(url.toString()) + "</url>\n" +
                                                                                  "                </repository>\n" +
                                                                                  sonatype +
                                                                                  "            </repositories>\n" +
                                                                                  "        </profile>\n" +
                                                                                  "    </profiles>\n" +
                                                                                  "</settings>"),
                new InMemoryExecutionContext()));
    }

    // Escapes text embedded in the generated settings XML
    private static @Nullable String escapeXml(@Nullable String value) {
        // Null passes through as null rather than as an empty string.
        if (value == null) {
            return null;
        }
        // & is replaced first. Done later, it would double-escape the entities produced here,
        // turning "<" into "&amp;lt;".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
