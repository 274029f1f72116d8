/*
 * Immutable flag holder; @With makes withIndexRecipes return a changed copy.
 */
package io.moderne.cli.config;

import lombok.Data;
import lombok.With;

@Data
@With
public final class FeatureFlags {
    private final boolean indexRecipes;
}
