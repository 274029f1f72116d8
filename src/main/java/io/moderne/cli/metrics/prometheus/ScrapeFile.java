/*
 * Reads, merges and prints metrics in the Prometheus text format. of reads a file, with a missing
 * one read as empty, and hands its text to parse. parse walks the lines once: it tracks the family
 * named by the latest HELP or TYPE line and files each sample line under that family, keyed by its
 * parsed series. merge folds several parsed files into one list sorted by family name, combining
 * the values of equal series according to the type. toString prints the families back, each
 * followed by a newline.
 */
package io.moderne.cli.metrics.prometheus;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.Value;

/**
 * A file of metrics in the Prometheus text format, as a registry's scrape writes it: families,
 * each with its HELP and TYPE lines and its samples.
 */
@Value
public class ScrapeFile {
    /**
     * After parse, families are in the order of their first HELP or TYPE line; after merge, they
     * are in name order.
     */
    List<MetricFamily> families;

    /**
     * A missing file reads as one without metrics.
     */
    public static ScrapeFile of(Path path) {
        if (!Files.exists(path)) {
            return new ScrapeFile(List.of());
        }
        try {
            return parse(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sample lines before any HELP or TYPE line have no family and are skipped. A family with no
     * TYPE line defaults to GAUGE, and one with no HELP line gets empty help.
     */
    public static ScrapeFile parse(String text) {
        Map<String, String> help = new LinkedHashMap<>();
        Map<String, MetricType> types = new LinkedHashMap<>();
        Map<String, Map<Sample, Double>> samples = new LinkedHashMap<>();
        String family = null;
        for (String line : text.split("\\R")) {
            if (line.startsWith("# HELP ")) {
                // After "# HELP " the first word is the family and the rest is the help text, so
                // "# HELP jvm_threads Live threads" gives family jvm_threads with help "Live
                // threads".
                String[] parts = line.substring(7).split(" ", 2);
                family = parts[0];
                help.put(family, parts.length > 1 ? parts[1] : "");
                // Registering the family here keeps it even when it has no samples, and fixes its
                // place in the result.
                samples.computeIfAbsent(family, f -> new LinkedHashMap<>());
            } else if (line.startsWith("# TYPE ")) {
                String[] parts = line.substring(7).split(" ", 2);
                family = parts[0];
                // An unknown type word maps to GAUGE through typeOf.
                types.put(family, parts.length > 1 ? typeOf(parts[1]) : MetricType.GAUGE);
                samples.computeIfAbsent(family, f -> new LinkedHashMap<>());
            } else if (!line.isBlank() && !line.startsWith("#") && family != null) {
                // The value is the text after the last space, so x{a="1"} 2.0 splits into the
                // series x{a="1"} and the value 2.0. A repeated series within one family
                // overwrites the earlier value.
                int valueStart = line.lastIndexOf(' ');
                samples.get(family).put(sample(line.substring(0, valueStart)), value(line.substring(valueStart + 1)));
            }
        }
        return new ScrapeFile(samples.entrySet().stream()
                .map(e -> new MetricFamily(e.getKey(), help.getOrDefault(e.getKey(), ""),
                        types.getOrDefault(e.getKey(), MetricType.GAUGE), e.getValue()))
                .collect(Collectors.toList()));
    }

    /**
     * The families of all files. Samples of the same series in several files are combined: counts,
     * sums and buckets add up, a maximum keeps the largest value, and any other gauge the value of
     * the last file.
     */
    public static ScrapeFile merge(ScrapeFile... files) {
        // A TreeMap, so the merged families come out sorted by name.
        Map<String, MetricFamily> merged = new TreeMap<>();
        for (ScrapeFile file : files) {
            for (MetricFamily family : file.getFamilies()) {
                MetricFamily existing = merged.get(family.getName());
                // The first file holding a family contributes it unchanged; later files merge into
                // it sample by sample.
                if (existing == null) {
                    merged.put(family.getName(), family);
                    continue;
                }
                Map<Sample, Double> metrics = new LinkedHashMap<>(existing.getMetrics());
                // Series are matched by Sample equality, and the type tested is that of the file
                // being merged in. a is the value merged so far and b the one from this file. For
                // a counter, 3 and 5 give 8. For a gauge named jobs_max, 3 and 5 give 5. For any
                // other gauge, the later value wins.
                family.getMetrics().forEach((sample, value) -> metrics.merge(sample, value, (a, b) -> {
                    if (family.getType() != MetricType.GAUGE) {
                        return a + b;
                    }
                    return family.getName().endsWith("_max") ? Math.max(a, b) : b;
                }));
                merged.put(family.getName(), existing.withMetrics(metrics));
            }
        }
        return new ScrapeFile(List.copyOf(merged.values()));
    }

    private static MetricType typeOf(String type) {
        try {
            // The word is trimmed and upper-cased in the root locale, so "counter" matches COUNTER
            // whatever the default locale.
            return MetricType.valueOf(type.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return MetricType.GAUGE;
        }
    }

    /**
     * A series such as name{a="1",b="x",}: the labels keep their order.
     */
    private static Sample sample(String series) {
        int brace = series.indexOf('{');
        if (brace < 0) {
            return new Sample(series, Map.of());
        }
        Map<String, String> labels = new LinkedHashMap<>();
        // The labels lie between the first { and the last }.
        String body = series.substring(brace + 1, series.lastIndexOf('}'));
        int i = 0;
        while (i < body.length()) {
            int eq = body.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String key = body.substring(i, eq).trim();
            StringBuilder value = new StringBuilder();
            // Skipping two characters relies on the value's opening quote following = immediately.
            int j = eq + 2; // past ="
            while (j < body.length() && body.charAt(j) != '"') {
                // A backslash escapes the next character: \n becomes a newline, and \" or \\
                // becomes the character itself.
                if (body.charAt(j) == '\\' && j + 1 < body.length()) {
                    j++;
                    value.append(body.charAt(j) == 'n' ? '\n' : body.charAt(j));
                } else {
                    value.append(body.charAt(j));
                }
                j++;
            }
            labels.put(key, value.toString());
            // After the closing quote, commas and spaces are skipped, so a trailing comma as in
            // {a="1",} ends the loop cleanly.
            i = j + 1;
            while (i < body.length() && (body.charAt(i) == ',' || body.charAt(i) == ' ')) {
                i++;
            }
        }
        return new Sample(series.substring(0, brace), labels);
    }

    private static double value(String value) {
        // Prometheus writes infinities as +Inf and -Inf, which parseDouble does not accept. Other
        // text goes to parseDouble, which throws NumberFormatException on anything it cannot read.
        switch (value) {
            case "+Inf":
                return Double.POSITIVE_INFINITY;
            case "-Inf":
                return Double.NEGATIVE_INFINITY;
            default:
                return Double.parseDouble(value);
        }
    }

    @Override
    public String toString() {
        // Each family's own text is followed by a newline.
        return families.stream().map(f -> f.toString() + "\n").collect(Collectors.joining());
    }
}
