package io.moderne.cli.commands.log;

import io.moderne.cli.ModJava;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.function.BiConsumer;

/**
 * A zip of logs: each kind (builds, runs) in its own folder, as folder/REPOSITORY/ID/FILE, with a
 * manifest.csv that the mod-java log commands extend with the activity log's records.
 */
final class LogBundle {
    private LogBundle() {
    }

    /**
     * Opens the zip for adding, making it when it does not exist.
     */
    static FileSystem open(Path zip) throws IOException {
        Path absolute = zip.toAbsolutePath();
        if (absolute.getParent() != null) {
            Files.createDirectories(absolute.getParent());
        }
        return FileSystems.newFileSystem(URI.create("jar:" + absolute.toUri()), Collections.singletonMap("create", "true"));
    }

    static void add(FileSystem bundle, Path file, String kind, String repositoryPath, String id) throws IOException {
        Path entry = bundle.getPath(kind, repositoryPath, id, file.getFileName().toString());
        Files.createDirectories(entry.getParent());
        Files.copy(file, entry, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Lets the mod-java command append to a copy of the bundle's manifest, then puts it back.
     */
    static void appendManifest(FileSystem bundle, String kind, Path path, int progressBarPort,
                               BiConsumer<ModJava, Path> append) throws IOException {
        Path manifest = Files.createTempFile("manifest", ".csv");
        try {
            Path entry = bundle.getPath(kind, "manifest.csv");
            if (Files.exists(entry)) {
                Files.copy(entry, manifest, StandardCopyOption.REPLACE_EXISTING);
            }
            append.accept(ModJava.builder(path, ConfigurationDirectory.dotModerne().resolve("log.log"), progressBarPort).build(), manifest);
            Files.createDirectories(entry.getParent());
            Files.copy(manifest, entry, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(manifest);
        }
    }
}
