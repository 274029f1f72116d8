/*
 * Immutable value holding how many source files a build found and the names of files that failed
 * to parse; Lombok compares it by both fields.
 */
package io.moderne.cli.commands.build;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor
@EqualsAndHashCode
@ToString
final class ManifestFileInfo {
    @Getter
    int sourceFileCount;
    @Getter
    List<String> filesWithParseErrors;
}
