/*
 * Opens the LST jar as a zip file system and rewrites each .lst entry inside it. Each entry is
 * read with the serializer, written to a temporary file and copied back over the entry. Read
 * failures other than I/O are wrapped with the entry and jar named, and any I/O failure leaves run
 * as an UncheckedIOException.
 */
package io.moderne.cli.modjava.commands;

import io.moderne.serialization.TreeSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.dorlerio.SourceFile;

/**
 * Post-processes a built LST jar in place: each of its LST files is read back, which runs the
 * post-processing of the serialization library over its source files, and written again in the
 * current format, so later recipe runs load it without that work.
 */
@RequiredArgsConstructor
public class Afterburner extends ModJavaCommand {
    private final Path lstJar;

    @Override
    public void run() {
        TreeSerializer serializer = TreeSerializer.builder().build();
        // Changes to the entries reach the jar file when this file system is closed at the end of
        // the try.
        try (FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + lstJar.toUri()), Collections.emptyMap())) {
            List<Path> lstFiles;
            try (Stream<Path> files = Files.walk(jar.getPath("/"))) {
                // Sorting gives a fixed order of processing.
                lstFiles = files.filter(f -> f.toString().endsWith(".lst")).sorted().collect(Collectors.toList());
            }
            int sourceFiles = 0;
            for (Path lst : lstFiles) {
                List<SourceFile> read;
                try (InputStream in = Files.newInputStream(lst)) {
                    read = serializer.read(in);
                } catch (IOException e) {
                    // I/O errors pass through unwrapped; only other failures of read get the added
                    // context below.
                    throw e;
                } catch (Exception e) {
                    throw new IOException("Unable to read " + lst + " of " + lstJar, e);
                }
                // The serializer writes to a java.io.File, which paths inside the jar cannot give,
                // so the output goes to a temp file on the default file system first.
                Path rewritten = Files.createTempFile("afterburner", ".lst");
                try {
                    serializer.write(read, null, rewritten.toFile());
                    Files.copy(rewritten, lst, StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    // The temp file is removed even when the write or the copy fails.
                    Files.deleteIfExists(rewritten);
                }
                // Counts the source files of all entries for the log line.
                sourceFiles += read.size();
            }
            log("Post-processed " + sourceFiles + " source files in " + lstFiles.size() + " LST files of " + lstJar);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
