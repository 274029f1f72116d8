/*
 * Parses one manifest CSV line into an Entry by column position, in either the build-tool layout
 * or the aggregated layout, which adds a leading index and a checksum. Both parsers share
 * readCsvLine, and a missing trailing column becomes null.
 */
package io.moderne.cli;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import lombok.Data;

import org.jspecify.annotations.Nullable;

public class Manifest {
    //Splits on commas, not on commas in quotes
    private static final Pattern CSV_SPLIT_PATTERN = Pattern.compile(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");

    @Data
    public static class Entry {
        @Nullable
        private final Integer index;
        private final Path path;
        private final String sourceFileType;
        private final String buildTool;
        private final String buildToolVersion;
        @Nullable
        private final String checksum;
        @Nullable
        private final Integer lineCount;
    }

    /**
     * Parse a line from a build-tool-owned {@code mod.csv}, i.e. {@code path,sourceFileType,buildTool,buildToolVersion[,lineCount]}.
     */
    public static Entry fromBuildToolManifest(String line) {
        String[] split = readCsvLine(line);
        // Fewer than four columns throws ArrayIndexOutOfBoundsException, and a non-numeric fifth
        // column throws NumberFormatException; since Pattern.split drops trailing empty strings,
        // "p,t,b,v," yields four fields and a null lineCount.
        return new Entry(
                null,
                Paths.get(split[0]),
                split[1],
                split[2],
                split[3],
                null,
                split.length >= 5 ? Integer.valueOf(split[4]) : null
        );
    }

    /**
     * Parse a line of format {@code index,path,sourceFileType,buildTool,buildToolVersion,checksum[,lineCount]}
     */
    public static Entry fromAggregatedManifest(String line) {
        String[] split = readCsvLine(line);
        // Same rules shifted one column right, with the index required to be an integer.
        return new Entry(
                Integer.parseInt(split[0]),
                Paths.get(split[1]),
                split[2],
                split[3],
                split[4],
                split.length >= 6 ? split[5] : null,
                split.length >= 7 ? Integer.valueOf(split[6]) : null
        );
    }

    /**
     * Minimal CSV reader specialized for our cases.
     */
    private static String[] readCsvLine(String line) {
        // For the line "a,\"x,y\"" the comma inside quotes is followed by an odd number of quotes,
        // so only the first comma splits.
        String[] split = CSV_SPLIT_PATTERN.split(line);
        for (int i = 0; i < split.length; i++) {
            if (split[i].length() >= 2 && split[i].charAt(0) == '"' && split[i].charAt(split[i].length() - 1) == '"') {
                split[i] = split[i].substring(1, split[i].length() - 1);
            }
            // Runs on every field, quoted or not, so "x""y" becomes x"y.
            split[i] = split[i].replace("\"\"", "\"");
        }
        return split;
    }
}
