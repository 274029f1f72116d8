package io.moderne.cli.http;

import io.moderne.cli.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.jspecify.annotations.Nullable;

/**
 * Downloads files over HTTP, fetching byte ranges in parallel when the server
 * supports range requests.
 *
 * <h2>Algorithm</h2>
 * <ol>
 * <li>Send a range probe {@code GET Range: bytes=0-(partSize-1)}.
 * <ul>
 * <li>If {@code 200 OK}: the server ignored the range; stream the body to
 *     disk and return its ETag.</li>
 * <li>If {@code 206 Partial Content}: parse the {@code Content-Range} total,
 *     write the probe bytes as the first part and fetch the remaining parts
 *     in parallel as further ranged GETs.</li>
 * <li>If {@code 4xx/5xx} other than {@code 416}: throw {@link HttpStatusException}.</li>
 * </ul></li>
 * <li>On any other error, delete the destination and fall through to a
 * single-stream GET.</li>
 * </ol>
 */
public final class HttpTransferManager {

    private static final long PART_SIZE = 8L * 1024 * 1024;
    private static final int MAX_CONCURRENCY = 50;
    /**
     * Captures the digits after the last slash. "bytes 0-8388607/20000000" yields 20000000. An
     * unknown total "*" does not match, so parseTotal returns -1.
     */
    private static final Pattern CONTENT_RANGE_TOTAL = Pattern.compile("/(\\d+)\\s*$");
    private static final int COPY_BUFFER = 65536;

    private final CloseableHttpClient client;
    private final long partSize;
    private final int maxConcurrency;

    private HttpTransferManager(CloseableHttpClient client, long partSize, int maxConcurrency) {
        this.client = client;
        this.partSize = partSize;
        this.maxConcurrency = maxConcurrency;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Synchronously download {@code url} to {@code destination} using parallel
     * byte-range GETs when the server supports them. Range support is detected
     * per call via a probe; if the server does not answer with a usable
     * {@code 206}, a single-stream GET is used instead.
     *
     * @return the ETag returned by the server, or {@code null}
     */
    public @Nullable String download(URI url, Path destination) throws IOException {
        // A bare file name has no parent, so no directories are created.
        if (destination.getParent() != null) {
            Files.createDirectories(destination.getParent());
        }

        // Probe with Range GET. The single probe determines both whether parallel
        // range fetching is supported and carries the first partSize bytes — if
        // the entire file fits within that window, the probe IS the download.
        try {
            HttpGet probe = new HttpGet(url);
            // The range end is inclusive, hence minus one. With 8 MiB parts the header is
            // "bytes=0-8388607".
            probe.addHeader("Range", "bytes=0-" + (partSize - 1));
            try (ClassicHttpResponse response = client.executeOpen(null, probe, null)) {
                int code = response.getCode();
                // Statuses other than 200, 206 and 400 and above (e.g. 204 or 3xx), and 416 for an
                // empty file, leave the try and go to the single-stream GET.
                if (code == 200) {
                    // Server ignored the Range header and returned the full body.
                    // Single stream is enough.
                    try (InputStream body = response.getEntity().getContent()) {
                        // REPLACE_EXISTING overwrites a file left at the destination by an earlier
                        // run.
                        Files.copy(body, destination, StandardCopyOption.REPLACE_EXISTING);
                    }
                    return etagOf(response);
                }
                if (code == 206) {
                    long total = parseTotal(response);
                    // A total of -1 means Content-Range was missing or malformed. The 206 response
                    // is then dropped and the single-stream GET is used.
                    if (total >= 0) {
                        String etag = etagOf(response);
                        if (writeRangedParts(url, destination, response, total)) {
                            return etag;
                        }
                        // Partial write — file is now in an inconsistent state.
                        FileUtils.deleteIfExists(destination);
                    }
                    // Couldn't parse total or part writes failed — fall through.
                } else if (code >= 400 && code != 416) {
                    // Error status — surface as a typed error instead of falling
                    // through to single-stream.
                    throw new HttpStatusException(url, code, errorBody(response));
                }
            }
        } catch (HttpStatusException e) {
            // Already classified — rethrow without deleting or falling back.
            throw e;
        } catch (SSLException e) {
            // TLS failures are not retried as single-stream; CapturingTrustManager
            // supplies the captured certificate chain for diagnosis.
            throw new SslConnectionException("GET", url.toURL(), e,
                    CapturingTrustManager.getAndClearCapturedChain());
        } catch (IOException | RuntimeException e) {
            // Range-GET failed (network error, I/O error). Drop any partial file
            // and fall through to single-stream so transient errors don't fail
            // the whole download.
            FileUtils.deleteIfExists(destination);
        }

        // Single-stream fallback for servers that don't support byte ranges.
        return singleStreamDownload(url, destination);
    }

    /**
     * Persist the first chunk of the probe response to {@code destination},
     * then fetch the remaining parts in parallel. Returns {@code true} on
     * success; {@code false} if any part fails — caller deletes the partial
     * file and retries as a full single-stream GET.
     */
    private boolean writeRangedParts(URI url, Path destination, ClassicHttpResponse probeResponse, long total) throws IOException {
        // For example, a total of 20000000 with 8 MiB parts gives [0,8388607], [8388608,16777215]
        // and [16777216,19999999].
        List<long[]> parts = computeParts(total, partSize);

        try (RandomAccessFile raf = new RandomAccessFile(destination.toFile(), "rw")) {
            // Presizing lets parts be written at their own offsets in any order. It also truncates
            // a longer leftover file to the exact size.
            raf.setLength(total);
            FileChannel channel = raf.getChannel();

            // First part came back in the probe response for free. Stream its bytes
            // into the channel at offset 0.
            try (InputStream body = probeResponse.getEntity().getContent()) {
                // Writes whatever the probe body holds at offset 0. This relies on the server
                // having honoured the first range.
                writeAt(channel, body, parts.get(0)[0]);
            }

            // A single part means the probe already carried the whole file.
            if (parts.size() == 1 || fetchRemainingParts(url, parts, channel)) {
                return true;
            }
            return false;
        }
    }

    private @Nullable String singleStreamDownload(URI url, Path destination) throws IOException {
        try (ClassicHttpResponse response = client.executeOpen(null, new HttpGet(url), null)) {
            int code = response.getCode();
            if (code < 200 || code >= 300) {
                throw new HttpStatusException(url, code, errorBody(response));
            }
            try (InputStream body = response.getEntity().getContent()) {
                Files.copy(body, destination, StandardCopyOption.REPLACE_EXISTING);
            }
            return etagOf(response);
        } catch (SSLException e) {
            throw new SslConnectionException("GET", url.toURL(), e,
                    CapturingTrustManager.getAndClearCapturedChain());
        }
    }

    private boolean fetchRemainingParts(URI url, List<long[]> parts, FileChannel channel) {
        // One thread per remaining part, capped at maxConcurrency and never below 1. For example,
        // 3 parts give 2 threads.
        int threads = Math.max(1, Math.min(maxConcurrency, parts.size() - 1));
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        try {
            List<Future<Boolean>> futures = new ArrayList<>();
            for (int i = 1; i < parts.size(); i++) {
                long[] part = parts.get(i);
                futures.add(pool.submit(() -> fetchPart(url, part, channel)));
            }
            boolean ok = true;
            // A failed part does not stop the loop; the remaining futures are still awaited.
            for (Future<Boolean> f : futures) {
                try {
                    ok &= f.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    ok = false;
                } catch (ExecutionException e) {
                    // An exception thrown by fetchPart counts as a failed part and is not
                    // rethrown.
                    ok = false;
                }
            }
            return ok;
        } finally {
            // Interrupts any part still running, e.g. when the waiting thread was interrupted,
            // before the caller closes the file.
            pool.shutdownNow();
        }
    }

    private boolean fetchPart(URI url, long[] part, FileChannel channel) throws IOException {
        HttpGet get = new HttpGet(url);
        get.addHeader("Range", "bytes=" + part[0] + "-" + part[1]);
        try (ClassicHttpResponse response = client.executeOpen(null, get, null)) {
            // A 200 here would carry the whole file rather than this range, so any status other
            // than 206 fails the part.
            if (response.getCode() != 206) {
                return false;
            }
            try (InputStream body = response.getEntity().getContent()) {
                writeAt(channel, body, part[0]);
            }
            return true;
        }
    }

    /**
     * Copy {@code body} to {@code channel} starting at {@code startOffset}.
     * Drives writes by absolute position so concurrent {@link #writeAt} calls
     * on the same channel don't step on each other.
     */
    private static void writeAt(FileChannel channel, InputStream body, long startOffset) throws IOException {
        byte[] buf = new byte[COPY_BUFFER];
        long pos = startOffset;
        int n;
        while ((n = body.read(buf)) != -1) {
            ByteBuffer bb = ByteBuffer.wrap(buf, 0, n);
            while (bb.hasRemaining()) {
                // A positional write leaves the channel position untouched, so parallel writers
                // share the channel. It loops because one write may not drain the buffer.
                pos += channel.write(bb, pos);
            }
        }
    }

    private static @Nullable String etagOf(ClassicHttpResponse response) {
        Header h = response.getFirstHeader("ETag");
        return h == null ? null : h.getValue();
    }

    /**
     * Best-effort read of the first 2048 bytes of an error response body, used
     * by {@link HttpStatusException} so callers can see the server's error
     * message. Returns null on any read error — the body is informational,
     * not load-bearing — and on empty bodies. Closes the body's input stream
     * so callers can throw without leaking the connection.
     */
    private static @Nullable String errorBody(ClassicHttpResponse response) {
        if (response.getEntity() == null) {
            return null;
        }
        try (InputStream body = response.getEntity().getContent()) {
            // At most 2048 bytes are read, so long error pages are cut off. The text is decoded as
            // UTF-8 whatever charset the server declares.
            String text = new String(body.readNBytes(2048), StandardCharsets.UTF_8).strip();
            return text.isEmpty() ? null : text;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Parse {@code Content-Range: bytes start-end/total} and return the total
     * size, or {@code -1} if the header is missing or malformed.
     */
    private static long parseTotal(ClassicHttpResponse response) {
        Header h = response.getFirstHeader("Content-Range");
        if (h == null) {
            return -1;
        }
        Matcher m = CONTENT_RANGE_TOTAL.matcher(h.getValue());
        if (!m.find()) {
            return -1;
        }
        try {
            return Long.parseLong(m.group(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static List<long[]> computeParts(long totalSize, long partSize) {
        List<long[]> parts = new ArrayList<>();
        for (long start = 0; start < totalSize; start += partSize) {
            // Clamps the last part to the file end. For example, start 16777216 with total
            // 20000000 ends at 19999999.
            long endInclusive = Math.min(start + partSize, totalSize) - 1;
            parts.add(new long[]{start, endInclusive});
        }
        return parts;
    }

    public static final class Builder {
        private @Nullable CloseableHttpClient httpClient;
        /**
         * Defaults are 8 MiB parts and 50 threads. The overriding setters are package-private and
         * do no validation.
         */
        private long partSize = PART_SIZE;
        private int maxConcurrency = MAX_CONCURRENCY;

        private Builder() {
        }

        public Builder httpClient(CloseableHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        Builder partSize(long bytes) {
            this.partSize = bytes;
            return this;
        }

        Builder maxConcurrency(int n) {
            this.maxConcurrency = n;
            return this;
        }

        /**
         * httpClient is required; without it build throws NullPointerException naming
         * "httpClient".
         */
        public HttpTransferManager build() {
            return new HttpTransferManager(
                    Objects.requireNonNull(httpClient, "httpClient"),
                    partSize,
                    maxConcurrency);
        }
    }
}
