// Stand-in for the outside refactoring engine's RecipeMarketplaceWriter: writes the marketplace as CSV, one row
// per listing with its category path; options and data tables as JSON cells.
package org.dorlerio.marketplace;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;
import org.dorlerio.config.ColumnDescriptor;
import org.dorlerio.config.DataTableDescriptor;
import org.dorlerio.config.OptionDescriptor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecipeMarketplaceWriter {
    static final String[] HEADERS = {"ecosystem", "packageName", "requestedVersion", "version", "team", "name",
            "displayName", "description", "estimatedEffortPerOccurrence", "recipeCount", "categories", "options",
            "dataTables"};

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public void toCsv(RecipeMarketplace marketplace, Path csv) {
        try {
            if (csv.getParent() != null) {
                Files.createDirectories(csv.getParent());
            }
            try (Writer out = Files.newBufferedWriter(csv, StandardCharsets.UTF_8)) {
                CsvWriterSettings settings = new CsvWriterSettings();
                settings.setHeaders(HEADERS);
                settings.setHeaderWritingEnabled(true);
                CsvWriter writer = new CsvWriter(out, settings);
                writer.writeHeaders();
                write(writer, marketplace.getRoot(), new ArrayList<>());
                writer.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(CsvWriter writer, RecipeMarketplace.Category category, List<String> path) throws JsonProcessingException {
        for (RecipeListing r : category.getRecipes()) {
            RecipeBundle b = r.getBundle();
            List<Map<String, Object>> options = new ArrayList<>();
            for (OptionDescriptor o : r.getOptions()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", o.getName());
                m.put("type", o.getType());
                m.put("displayName", o.getDisplayName());
                m.put("description", o.getDescription());
                m.put("example", o.getExample());
                m.put("valid", o.getValid());
                m.put("required", o.isRequired());
                m.put("value", o.getValue());
                options.add(m);
            }
            List<Map<String, Object>> dataTables = new ArrayList<>();
            for (DataTableDescriptor d : r.getDataTables()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", d.getName());
                m.put("instanceName", d.getInstanceName());
                m.put("group", d.getGroup());
                m.put("displayName", d.getDisplayName());
                m.put("description", d.getDescription());
                List<Map<String, Object>> columns = new ArrayList<>();
                for (ColumnDescriptor c : d.getColumns()) {
                    Map<String, Object> cm = new LinkedHashMap<>();
                    cm.put("name", c.getName());
                    cm.put("type", c.getType());
                    cm.put("displayName", c.getDisplayName());
                    cm.put("description", c.getDescription());
                    columns.add(cm);
                }
                m.put("columns", columns);
                dataTables.add(m);
            }
            writer.writeRow(b.getPackageEcosystem(), b.getPackageName(), b.getRequestedVersion(), b.getVersion(),
                    b.getTeam(), r.getName(), r.getDisplayName(), r.getDescription(),
                    r.getEstimatedEffortPerOccurrence() == null ? null : r.getEstimatedEffortPerOccurrence().toString(),
                    Integer.toString(r.getRecipeCount()), MAPPER.writeValueAsString(path),
                    MAPPER.writeValueAsString(options), MAPPER.writeValueAsString(dataTables));
        }
        for (RecipeMarketplace.Category c : category.getCategories()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.add(c.getDisplayName());
            write(writer, c, childPath);
        }
    }
}
