/*
 * Turns JVM networking settings into values that external tools understand. The trust store named
 * by javax.net.ssl.trustStore is exported to a temporary PEM file. Its path is cached in a static
 * field until clearPemBundleCache deletes the file. The http and https proxy properties and
 * nonProxyHosts become proxy URIs and a NO_PROXY list. externalToolHttpClientConfigVars combines
 * these into one map of environment variables, adding only entries whose source setting is
 * present.
 */
package io.moderne.cli.http;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

public class HttpEnvironmentConfig {

    /**
     * Shared through a static field with no synchronisation. It is set after a successful export
     * and reset only after the file is deleted.
     */
    private static @Nullable Path cachedPemBundlePath;

    /**
     * Convert the Java trust store to a PEM bundle in a temporary file.
     */
    public static Optional<Path> pemBundleFromTrustStore() {
        if (cachedPemBundlePath != null) {
            return Optional.of(cachedPemBundlePath);
        }

        String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
        // Without an explicit trust store property no bundle is made, and no CA variables are
        // exported.
        if (trustStorePath == null) {
            return Optional.empty();
        }
        try {
            // When their properties are unset, the store type falls back to JKS and the password
            // to a built-in default.
            KeyStore ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "JKS"));
            String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");

            try (FileInputStream fis = new FileInputStream(trustStorePath)) {
                ks.load(fis, trustStorePassword.toCharArray());
            }

            // Each export writes a new temp file. The cache prevents repeat exports, but only
            // clearPemBundleCache removes the file.
            Path tempFile = Files.createTempFile("mod-truststore-", ".pem");
            try (FileWriter fw = new FileWriter(tempFile.toFile())) {
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    Certificate cert = ks.getCertificate(alias);
                    // Entries that are not X.509 are skipped. Each certificate is written as
                    // base64 DER, wrapped at 64 characters between PEM markers.
                    if (cert instanceof X509Certificate) {
                        byte[] encoded = cert.getEncoded();
                        fw.write("-----BEGIN CERTIFICATE-----\n");
                        fw.write(Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                                .encodeToString(encoded));
                        fw.write("\n-----END CERTIFICATE-----\n");
                    }
                }
            }
            cachedPemBundlePath = tempFile;
            return Optional.of(tempFile);
        } catch (Exception e) {
            // Any failure while loading the store or writing the file, including a wrong password,
            // becomes an unchecked exception and leaves nothing cached.
            throw new RuntimeException("Failed to generate PEM bundle from trust store", e);
        }
    }

    public static void clearPemBundleCache() {
        if (cachedPemBundlePath != null) {
            try {
                Files.delete(cachedPemBundlePath);
                // Reset only after a successful delete; if deletion fails, the old path stays
                // cached and is still returned.
                cachedPemBundlePath = null;
            } catch (Exception ignored) {
            }
        }
    }

    public static Optional<URI> httpProxyUriFromSystemProperties() {
        return proxySystemPropertiesToUri("http");
    }

    public static Optional<URI> httpsProxyUriFromSystemProperties() {
        return proxySystemPropertiesToUri("https");
    }

    private static Optional<URI> proxySystemPropertiesToUri(String scheme) {
        String host = System.getProperty(scheme + ".proxyHost");
        // The port defaults to 80 for http and 443 for https when its property is absent. A
        // non-numeric port makes parseInt throw NumberFormatException, which is not caught here.
        String port = System.getProperty(scheme + ".proxyPort", scheme.equals("http") ? "80" : "443");
        if (StringUtils.isBlank(host)) {
            return Optional.empty();
        }
        // The password is appended only when a user is set; for example, user u with password p
        // gives the user info u:p.
        String userInfo = null;
        String user = System.getProperty(scheme + ".proxyUser");
        if (StringUtils.isNotBlank(user)) {
            userInfo = user;
            String password = System.getProperty(scheme + ".proxyPassword");
            if (StringUtils.isNotBlank(password)) {
                userInfo += ":" + password;
            }
        }
        try {
            return Optional.of(new URI("http", userInfo, host, Integer.parseInt(port), null, null, null));
        } catch (URISyntaxException e) {
            throw new RuntimeException("Error creating proxy URI from system properties", e);
        }
    }

    public static Optional<String> nonProxyHostsToNoProxy() {
        // Only http.nonProxyHosts is read, and its result also feeds NO_PROXY, which covers both
        // schemes.
        return nonProxyHostsToNoProxy(System.getProperty("http.nonProxyHosts", null));
    }

    @VisibleForTesting
    static Optional<String> nonProxyHostsToNoProxy(@Nullable String nonProxyHosts) {
        if (StringUtils.isBlank(nonProxyHosts)) {
            return Optional.empty();
        }
        // Java separates entries with | and uses * wildcards, while NO_PROXY is comma-separated.
        // Stripping * turns *.example.com|localhost into .example.com,localhost.
        String[] hosts = nonProxyHosts.split("\\|");
        for (int i = 0; i < hosts.length; i++) {
            hosts[i] = hosts[i].replace("*", "");
        }
        return Optional.of(String.join(",", hosts));
    }

    /**
     * Environment variables for external tools like git, node and pip.
     */
    public static Map<String, String> externalToolHttpClientConfigVars() {
        Map<String, String> vars = new HashMap<>();
        // The same bundle path goes into each CA variable, since different tools read different
        // names.
        pemBundleFromTrustStore().ifPresent(it -> {
            vars.put("SSL_CERT_FILE", it.toString());
            vars.put("GIT_SSL_CAINFO", it.toString());
            vars.put("NODE_EXTRA_CA_CERTS", it.toString());
            vars.put("PIP_CERT", it.toString());
            vars.put("REQUESTS_CA_BUNDLE", it.toString());
        });
        httpProxyUriFromSystemProperties().ifPresent(it -> vars.put("HTTP_PROXY", it.toString()));
        httpsProxyUriFromSystemProperties().ifPresent(it -> vars.put("HTTPS_PROXY", it.toString()));
        nonProxyHostsToNoProxy().ifPresent(it -> vars.put("NO_PROXY", it));
        return vars;
    }
}
