// Stand-in for the outside refactoring engine's Maven Version: only the members this program calls.
package org.dorlerio.maven.tree;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A version string ordered the way Maven orders versions: parts split at '.', '-' and at
 * digit/letter boundaries; numeric parts compare as numbers; qualifiers rank
 * alpha &lt; beta &lt; milestone &lt; rc &lt; snapshot &lt; release ("", ga, final) &lt; sp &lt; others
 * (others by text); a number beats a qualifier; trailing zeros and release qualifiers do not count
 * (1.0 == 1 == 1.0.0-final).
 */
public final class Version implements Comparable<Version> {
    private final String value;
    private final List<Object> parts;

    public Version(String value) {
        this.value = value;
        this.parts = trim(parse(value == null ? "" : value));
    }

    private static List<Object> parse(String v) {
        List<Object> parts = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean digits = false;
        for (char c : v.trim().toLowerCase(Locale.ROOT).toCharArray()) {
            if (c == '.' || c == '-' || c == '_' || c == '+') {
                flush(parts, token, digits);
            } else {
                boolean isDigit = Character.isDigit(c);
                if (token.length() > 0 && isDigit != digits) {
                    flush(parts, token, digits);
                }
                digits = isDigit;
                token.append(c);
            }
        }
        flush(parts, token, digits);
        return parts;
    }

    private static void flush(List<Object> parts, StringBuilder token, boolean digits) {
        if (token.length() > 0) {
            parts.add(digits ? new BigInteger(token.toString()) : token.toString());
            token.setLength(0);
        }
    }

    private static List<Object> trim(List<Object> parts) {
        int end = parts.size();
        while (end > 0 && compareToNothing(parts.get(end - 1)) == 0) {
            end--;
        }
        return new ArrayList<>(parts.subList(0, end));
    }

    private static int rank(String qualifier) {
        switch (qualifier) {
            case "alpha": case "a": return 1;
            case "beta": case "b": return 2;
            case "milestone": case "m": return 3;
            case "rc": case "cr": return 4;
            case "snapshot": return 5;
            case "": case "ga": case "final": case "release": return 6;
            case "sp": return 7;
            default: return 8;
        }
    }

    private static int compareToNothing(Object part) {
        if (part instanceof BigInteger) {
            return ((BigInteger) part).signum();
        }
        return Integer.compare(rank((String) part), rank(""));
    }

    private static int compareParts(Object a, Object b) {
        if (a instanceof BigInteger && b instanceof BigInteger) {
            return ((BigInteger) a).compareTo((BigInteger) b);
        }
        if (a instanceof BigInteger) {
            return 1;
        }
        if (b instanceof BigInteger) {
            return -1;
        }
        String qa = (String) a, qb = (String) b;
        int c = Integer.compare(rank(qa), rank(qb));
        return c != 0 || rank(qa) != 8 ? c : qa.compareTo(qb);
    }

    @Override
    public int compareTo(Version o) {
        int n = Math.max(parts.size(), o.parts.size());
        for (int i = 0; i < n; i++) {
            int c;
            if (i >= parts.size()) {
                c = -compareToNothing(o.parts.get(i));
            } else if (i >= o.parts.size()) {
                c = compareToNothing(parts.get(i));
            } else {
                c = compareParts(parts.get(i), o.parts.get(i));
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (Object part : parts) {
            Object key = part instanceof String && rank((String) part) != 8 ? rank((String) part) : part;
            h = 31 * h + key.hashCode();
        }
        return h;
    }

    @Override
    public String toString() {
        return value;
    }
}
