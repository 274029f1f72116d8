// Stand-in for the outside refactoring engine's CsvDataTableStore: reads the descriptor of a data table CSV from
// its leading comment lines ("# @name ...", "# @instanceName ...", "# @group ...", "# @displayName ...",
// "# @description ...") and its header row.
package org.dorlerio;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import org.dorlerio.config.ColumnDescriptor;
import org.dorlerio.config.DataTableDescriptor;
import org.dorlerio.internal.lang.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CsvDataTableStore {
    private CsvDataTableStore() {
    }

    /** Null when the name metadata or the header row is missing. */
    public static @Nullable DataTableDescriptor readDescriptor(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Map<String, String> metadata = new HashMap<>();
        String line;
        while ((line = reader.readLine()) != null && line.startsWith("#")) {
            String meta = line.substring(1).trim();
            if (meta.startsWith("@")) {
                int space = meta.indexOf(' ');
                metadata.put(space < 0 ? meta.substring(1) : meta.substring(1, space),
                        space < 0 ? "" : meta.substring(space + 1).trim());
            }
        }
        String name = metadata.get("name");
        if (name == null || line == null) {
            return null;
        }
        CsvParserSettings settings = new CsvParserSettings();
        String[] headers = new CsvParser(settings).parseLine(line);
        if (headers == null) {
            return null;
        }
        List<ColumnDescriptor> columns = new ArrayList<>();
        for (String header : headers) {
            columns.add(new ColumnDescriptor(header, "String", header, null));
        }
        return new DataTableDescriptor(name, metadata.getOrDefault("instanceName", name), metadata.get("group"),
                metadata.getOrDefault("displayName", name), metadata.getOrDefault("description", ""), columns);
    }
}
