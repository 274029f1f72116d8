/**
 * Types in this package are non-null unless annotated Nullable.
 */
@NullMarked
package io.moderne.cli.config;

import org.jspecify.annotations.NullMarked;
