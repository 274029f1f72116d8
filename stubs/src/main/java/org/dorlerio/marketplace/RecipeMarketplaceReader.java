// Stand-in for the outside refactoring engine's RecipeMarketplaceReader: reads the CSV RecipeMarketplaceWriter writes.
package org.dorlerio.marketplace;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.univocity.parsers.common.record.Record;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import org.dorlerio.config.ColumnDescriptor;
import org.dorlerio.config.DataTableDescriptor;
import org.dorlerio.config.OptionDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecipeMarketplaceReader {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public RecipeMarketplace fromCsv(Path csv) {
        RecipeMarketplace marketplace = new RecipeMarketplace();
        CsvParserSettings settings = new CsvParserSettings();
        settings.setHeaderExtractionEnabled(true);
        settings.setMaxCharsPerColumn(-1);
        CsvParser parser = new CsvParser(settings);
        try (Reader in = Files.newBufferedReader(csv, StandardCharsets.UTF_8)) {
            for (Record row : parser.iterateRecords(in)) {
                RecipeBundle bundle = new RecipeBundle(row.getString("ecosystem"), row.getString("packageName"),
                        row.getString("requestedVersion"), row.getString("version"), row.getString("team"));
                String effort = row.getString("estimatedEffortPerOccurrence");
                String count = row.getString("recipeCount");
                RecipeListing listing = new RecipeListing(marketplace, row.getString("name"), row.getString("displayName"),
                        row.getString("description"), effort == null ? null : Duration.parse(effort),
                        options(row.getString("options")), dataTables(row.getString("dataTables")),
                        count == null ? 1 : Integer.parseInt(count), bundle);
                RecipeMarketplace.Category category = marketplace.getRoot();
                String categories = row.getString("categories");
                if (categories != null) {
                    for (String name : MAPPER.readValue(categories, new TypeReference<List<String>>() {
                    })) {
                        category = category.category(name);
                    }
                }
                category.getRecipes().add(listing);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return marketplace;
    }

    @SuppressWarnings("unchecked")
    private static List<OptionDescriptor> options(String json) throws IOException {
        List<OptionDescriptor> options = new ArrayList<>();
        if (json == null) {
            return options;
        }
        for (Map<String, Object> m : MAPPER.readValue(json, new TypeReference<List<Map<String, Object>>>() {
        })) {
            options.add(new OptionDescriptor((String) m.get("name"), (String) m.get("type"), (String) m.get("displayName"),
                    (String) m.get("description"), (String) m.get("example"), (List<String>) m.get("valid"),
                    Boolean.TRUE.equals(m.get("required")), m.get("value")));
        }
        return options;
    }

    @SuppressWarnings("unchecked")
    private static List<DataTableDescriptor> dataTables(String json) throws IOException {
        List<DataTableDescriptor> dataTables = new ArrayList<>();
        if (json == null) {
            return dataTables;
        }
        for (Map<String, Object> m : MAPPER.readValue(json, new TypeReference<List<Map<String, Object>>>() {
        })) {
            List<ColumnDescriptor> columns = new ArrayList<>();
            for (Map<String, Object> c : (List<Map<String, Object>>) m.getOrDefault("columns", List.of())) {
                columns.add(new ColumnDescriptor((String) c.get("name"), (String) c.get("type"),
                        (String) c.get("displayName"), (String) c.get("description")));
            }
            dataTables.add(new DataTableDescriptor((String) m.get("name"), (String) m.get("instanceName"),
                    (String) m.get("group"), (String) m.get("displayName"), (String) m.get("description"), columns));
        }
        return dataTables;
    }
}
