/*
 * Holds mutable tallies for a DevCenter run summary: display stats, per-recipe security file
 * counts, and per-card repository counts by measure. Callers build cards from recipe titles and
 * feed each repository's outcome to countResult, which updates the totals in place.
 */
package io.moderne.cli.commands.devcenter;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.Value;

class DevCenterDashboard {
    @Value
    static class Stat {
        String name;
        String value;
        String label;

        /**
         * Formats with the default locale's grouping, e.g. 1234567 becomes "1,234,567" under an
         * English locale.
         */
        Stat(String name, long value, String label) {
            this(name, String.format(Locale.getDefault(), "%,d", value), label);
        }

        Stat(String name, String value, String label) {
            this.name = name;
            this.value = value;
            this.label = label;
        }

        /**
         * Numeric stat with an empty label.
         */
        Stat(String name, long value) {
            this(name, value, "");
        }
    }

    @Data
    static class Security {
        String recipe;
        boolean incompleteRun;
        long filesChanged;

        public Security(String recipe) {
            this.recipe = recipe;
        }

        /**
         * Accumulates across calls; filesChanged starts at zero.
         */
        void add(long changed) {
            this.filesChanged += changed;
        }
    }

    @Data
    static class UpgradesAndMigrations {
        String title;
        List<Measure> measures;
        boolean incompleteRun = false;
        int notApplicableRepositories;
        int totalRepositories;

        /**
         * Each recipe needs a non-null title, which becomes the measure name that countResult
         * matches; a null title throws NullPointerException.
         */
        public UpgradesAndMigrations(String title, List<DevCenterRecipe> devCenterMeasures) {
            this.title = title;
            this.measures = devCenterMeasures.stream()
                    .map(m -> new Measure(Objects.requireNonNull(m.getTitle())))
                    .collect(Collectors.toList());
            this.notApplicableRepositories = 0;
            this.totalRepositories = 0;
        }

        /**
         * Every call adds one to the total. "N/A" counts as not applicable; otherwise the first
         * measure with that exact name gains one, and an unmatched name counts only in the total.
         * For example, calls A, N/A, X give a total of 3, one not applicable, and A at 1.
         */
        public void countResult(String measureWasApplied) {
            totalRepositories++;

            if (measureWasApplied.equals("N/A")) {
                notApplicableRepositories++;
            } else {
                for (Measure measure : measures) {
                    if (measure.name.equals(measureWasApplied)) {
                        measure.incrementRepositoriesChanged();
                        return;
                    }
                }
            }
        }
    }

    @Data
    static class Measure {
        String name;
        int repositoriesChanged;

        public Measure(String title) {
            this.name = title;
            this.repositoriesChanged = 0;
        }

        void incrementRepositoriesChanged() {
            this.repositoriesChanged++;
        }
    }
}
