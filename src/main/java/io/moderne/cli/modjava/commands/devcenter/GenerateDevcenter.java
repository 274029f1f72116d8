/*
 * Turns two inputs into two reports. The parsed rows of a CSV go unchanged into a single-sheet
 * workbook, and a JSON context is rendered as one standalone HTML page with inline styles. run()
 * does the CSV step first and the HTML step second, logging after each. html() builds the page
 * from top to bottom: row() emits each two-cell table row, and escape() is applied to every text
 * it writes.
 */
package io.moderne.cli.modjava.commands.devcenter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import io.moderne.cli.modjava.commands.ModJavaCommand;
import io.moderne.cli.modjava.commands.study.Xlsx;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Writes the DevCenter of an organization: the per-repository CSV as an xlsx workbook, and the
 * dashboard (organization statistics, upgrades and migrations, security measures) from the JSON
 * context as a self-contained HTML page.
 */
@RequiredArgsConstructor
public class GenerateDevcenter extends ModJavaCommand {
    private final Path excelInputCsv;
    private final Path excelFile;
    private final Path htmlContextJson;
    private final Path htmlFile;

    @Override
    public void run() {
        try {
            List<List<String>> rows = new ArrayList<>();
            CsvParserSettings settings = new CsvParserSettings();
            // Empty CSV fields become empty strings rather than null, so every cell handed to the
            // workbook is a string.
            settings.setNullValue("");
            try (Reader reader = Files.newBufferedReader(excelInputCsv, StandardCharsets.UTF_8)) {
                for (String[] row : new CsvParser(settings).parseAll(reader)) {
                    rows.add(Arrays.asList(row));
                }
            }
            Xlsx.write(excelFile, "DevCenter", rows);
            // The logged count leaves out the first row, which is taken as the header; for
            // example, 11 parsed rows log 10 repositories.
            log("Wrote " + (rows.size() - 1) + " repositories to " + excelFile);

            // The whole JSON context is read into a tree before any HTML is built. Files.write
            // with no options replaces an existing page.
            JsonNode context = new ObjectMapper().readTree(htmlContextJson.toFile());
            Files.write(htmlFile, html(context).getBytes(StandardCharsets.UTF_8));
            log("Wrote " + htmlFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String html(JsonNode context) {
        // path() never returns null. A missing field yields a missing node whose asText() is empty
        // and whose iteration yields nothing, so absent sections render as empty cells or no rows
        // instead of failing.
        String organization = context.path("organization").asText();
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>DevCenter - ")
                .append(escape(organization))
                .append("</title><style>body{font-family:sans-serif;margin:2em}table{border-collapse:collapse;margin-bottom:2em}" +
                        "td,th{border:1px solid #ccc;padding:4px 8px;text-align:left}</style></head><body>\n<h1>DevCenter - ")
                .append(escape(organization)).append("</h1>\n<table>");
        // The summary table starts with three fixed counts from the repository statistics. It then
        // has one row per organization statistic, whose value and label are joined by a space; for
        // example, 42 and days give 42 days.
        JsonNode repositories = context.path("organizationRepositoryStats");
        row(html, "Repositories", repositories.path("repositories").asText());
        row(html, "Repositories with LSTs", repositories.path("repositoriesWithLsts").asText());
        row(html, "Repositories without LSTs", repositories.path("noLstCount").asText());
        for (JsonNode stat : context.path("organizationStats")) {
            row(html, stat.path("name").asText(), stat.path("value").asText() + " " + stat.path("label").asText());
        }
        html.append("</table>\n");

        // Each upgrade-and-migration group gets its own headed table. It holds one row per measure
        // with the number of repositories it changed, then the not-applicable and total counts.
        // The heading notes an incomplete run when that flag is true.
        for (JsonNode group : context.path("upgradesAndMigrations")) {
            html.append("<h2>").append(escape(group.path("title").asText()))
                    .append(group.path("incompleteRun").asBoolean() ? " (incomplete run)" : "").append("</h2>\n<table><tr><th>Measure</th><th>Repositories</th></tr>");
            for (JsonNode measure : group.path("measures")) {
                row(html, measure.path("name").asText(), measure.path("repositoriesChanged").asText());
            }
            row(html, "Not applicable", group.path("notApplicableRepositories").asText());
            row(html, "Total", group.path("totalRepositories").asText());
            html.append("</table>\n");
        }

        html.append("<h2>Security</h2>\n<table><tr><th>Measure</th><th>Occurrences</th></tr>");
        for (JsonNode security : context.path("security")) {
            // Security entries share one table, so their incomplete-run note is appended to each
            // entry's files-changed count instead of to a heading.
            row(html, security.path("recipe").asText(), security.path("filesChanged").asText() +
                                                          (security.path("incompleteRun").asBoolean() ? " (incomplete run)" : ""));
        }
        return html.append("</table>\n</body></html>\n").toString();
    }

    private static void row(StringBuilder html, String name, String value) {
        html.append("<tr><td>").append(escape(name)).append("</td><td>").append(escape(value)).append("</td></tr>");
    }

    private static String escape(String text) {
        // Ampersands are replaced first, so the entities added by the later replacements are not
        // escaped a second time; for example, a<b&c becomes a&lt;b&amp;c.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
