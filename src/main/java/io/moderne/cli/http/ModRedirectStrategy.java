/*
 * Lets every redirect through, but strips request headers when a 301 or 302 moves to another
 * scheme, host or port. isRedirectAllowed changes the request it is given in place, so on such a
 * hop only headers on a fixed allow-list survive. Redirects with other status codes, and redirects
 * within the same scheme, host and port, keep all headers.
 */
package io.moderne.cli.http;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.protocol.HttpContext;

class ModRedirectStrategy extends DefaultRedirectStrategy {

    /**
     * HashSet compares names case-sensitively, so a header sent as accept instead of Accept is
     * dropped.
     */
    private static final Set<String> WHITELISTED_HEADERS = new HashSet<>(Arrays.asList(
            "Accept",
            "Accept-Encoding",
            "Content-Type",
            "Content-Length",
            "Accept-Language",
            "User-Agent",
            "Host",
            "If-Modified-Since", // Commonly used when repeating queries
            "If-None-Match" // Used with ETags
    ));

    private static void dropHeaders(HttpRequest originalRequest) {
        // Removing by name clears every header with that name, so repeated headers go together.
        for (Header header : originalRequest.getHeaders()) {
            if (!WHITELISTED_HEADERS.contains(header.getName())) {
                originalRequest.removeHeaders(header.getName());
            }
        }
    }

    @Override
    public boolean isRedirectAllowed(HttpHost currentTarget, HttpHost newTarget, HttpRequest request, HttpContext context) {
        if (context instanceof HttpClientContext) {
            // This is the status of the redirect response being followed, read from the client
            // context. Other context types skip header stripping entirely.
            int status = ((HttpClientContext) context).getResponse().getCode();
            // Only 301 and 302 trigger stripping; 303, 307 and 308 redirects to another host keep
            // all headers.
            if ((status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_MOVED_TEMPORARILY) &&
                    !isSameProtectionSpace(currentTarget, newTarget)) {
                dropHeaders(request); // Removing Authorization, Cookie, and other potentially sensitive headers
            }
        }
        // This override never refuses a redirect.
        return true;
    }

    private boolean isSameProtectionSpace(HttpHost host1, HttpHost host2) {
        return host1.getSchemeName().equalsIgnoreCase(host2.getSchemeName()) &&
                host1.getHostName().equalsIgnoreCase(host2.getHostName()) &&
                getEffectivePort(host1) == getEffectivePort(host2);
    }

    private int getEffectivePort(HttpHost uri) {
        int port = uri.getPort();
        if (port != -1) {
            return port;
        }
        return uri.getSchemeName().equalsIgnoreCase("https") ? 443 : 80;
    }
}
