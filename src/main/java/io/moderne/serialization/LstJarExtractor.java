/*
 * Unpacks a list of jar files into one directory, copying only entries whose names end in .lst,
 * .ast, .styles or .properties. extractToDirectory first uses the open options to decide whether
 * an existing directory is refused, wiped or left as it is. It then walks the jars in list order:
 * entries of jar i land under "i/", except an entry named exactly scm.properties, which goes to
 * the directory root. When a total size is given, checkLegacySize opens each jar once more before
 * that jar is extracted and may reject it.
 */
package io.moderne.serialization;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.dorlerio.internal.lang.Nullable;

/**
 * Extracts the LST, style and properties entries of LST jars into a directory.
 */
final class LstJarExtractor {

    /**
     * With no options the call behaves as CREATE. If the directory exists, CREATE_NEW throws,
     * TRUNCATE_EXISTING deletes it and extracts afresh, and CREATE returns at once without reading
     * any jar. With none of these three, mkdirs below returns false for the existing directory, so
     * the call ends in IllegalStateException.
     */
    public static void extractToDirectory(List<File> lstFiles, File directory, @Nullable Long totalSize, OpenOption... options) throws IOException {
        if (options.length == 0) {
            options = new OpenOption[]{StandardOpenOption.CREATE};
        }

        if (directory.exists()) {
            if (containsOption(options, StandardOpenOption.CREATE_NEW)) {
                throw new IllegalStateException("LST directory " + directory + " already exists.");
            }
            if (containsOption(options, StandardOpenOption.TRUNCATE_EXISTING)) {
                // The directory and its contents are deleted, then recreated below.
                if (!deleteRecursively(directory)) {
                    throw new IllegalStateException("Unable to delete LST directory " + directory);
                }
            } else if (containsOption(options, StandardOpenOption.CREATE)) {
                // The directory already exists, do nothing.
                return;
            }
        }

        if (!directory.mkdirs()) {
            throw new IllegalStateException("Unable to create LST directory " + directory);
        }

        // Example: for jars [a.jar, b.jar], an entry x/Foo.lst in b.jar is written to
        // directory/1/x/Foo.lst, so same-named entries from different jars do not collide.
        for (int i = 0; i < lstFiles.size(); i++) {
            // Entries of each jar go into a subdirectory named by the jar's index.
            int finalI = i;

            File lstFile = lstFiles.get(i);
            // A null totalSize skips the size check for every jar.
            if (totalSize != null) {
                checkLegacySize(lstFile, totalSize);
            }

            try (JarFile jarFile = new JarFile(lstFile)) {
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    // Names are matched by suffix only, and .lst and .ast entries are handled
                    // alike; directory entries and files with other suffixes are skipped.
                    if (entry.getName().endsWith(".lst") || entry.getName().endsWith(".ast")) {
                        try (InputStream inputStream = jarFile.getInputStream(entry)) {
                            File lstEntryFile = directory.toPath().resolve(finalI + "/" + entry.getName()).toFile();
                            // Rejects an entry whose normalized target lies outside the directory,
                            // e.g. ../x.lst, which resolves to directory/0/../../x.lst; the styles
                            // and properties branches repeat this check.
                            if (!lstEntryFile.toPath().normalize().startsWith(directory.toPath().normalize())) {
                                throw new IOException("Bad zip entry");
                            }

                            File parentFile = lstEntryFile.getParentFile();
                            // Parents are created on demand, because an entry name may contain
                            // subfolders that no earlier entry created.
                            if (!parentFile.exists()) {
                                if (!parentFile.mkdirs()) {
                                    throw new IOException("Unable to create LST file because its directory could not be created " + parentFile);
                                }
                            }
                            // REPLACE_EXISTING lets a duplicate entry name overwrite the earlier
                            // copy instead of failing.
                            Files.copy(inputStream, lstEntryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (entry.getName().endsWith(".styles")) {
                        try (InputStream inStream = jarFile.getInputStream(entry)) {
                            File stylesFile = directory.toPath().resolve(finalI + "/" + entry.getName()).toFile();
                            if (!stylesFile.toPath().normalize().startsWith(directory.toPath().normalize())) {
                                throw new IOException("Bad zip entry");
                            }

                            File parentFile = stylesFile.getParentFile();
                            if (!parentFile.exists()) {
                                if (!parentFile.mkdirs()) {
                                    throw new IOException("Unable to create style file because its directory could not be created " + parentFile);
                                }
                            }
                            Files.copy(inStream, stylesFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (entry.getName().endsWith(".properties")) {
                        // scm.properties is placed at the root rather than under the jar index.
                        // When several jars contain it, each copy overwrites the previous one, so
                        // the last jar in the list wins.
                        final boolean isGitProvenance = "scm.properties".equals(entry.getName());
                        try (InputStream inStream = jarFile.getInputStream(entry)) {
                            String entryPath = (isGitProvenance ? entry.getName() : (finalI + "/" + entry.getName()));
                            File propertiesFile = directory.toPath().resolve(entryPath).toFile();
                            if (!propertiesFile.toPath().normalize().startsWith(directory.toPath().normalize())) {
                                throw new IOException("Bad zip entry");
                            }

                            File parentFile = propertiesFile.getParentFile();
                            if (!parentFile.exists()) {
                                if (!parentFile.mkdirs()) {
                                    throw new IOException("Unable to create properties file because its directory could not be created " + parentFile);
                                }
                            }
                            Files.copy(inStream, propertiesFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rejects a jar holding a single LST entry when the total size exceeds the supported limit.
     *
     * @param lstFile   File containing an LST.
     * @param totalSize The total size recorded for the LST.
     */
    private static void checkLegacySize(File lstFile, long totalSize) throws IOException {
        // Counts entries with the same .lst/.ast suffix test used during extraction.
        int fileCount = 0;

        try (JarFile j = new JarFile(lstFile)) {
            Enumeration<JarEntry> entries = j.entries();
            while (entries.hasMoreElements()) {
                JarEntry next = entries.nextElement();
                if (next.getName().endsWith(".lst") || next.getName().endsWith(".ast")) {
                    fileCount++;
                }
            }
        }

        // Only a jar with exactly one such entry is limited. Example: one entry with totalSize
        // 800000 throws IllegalArgumentException, while two entries, or one entry with totalSize
        // 700000, pass.
        if (fileCount == 1 && totalSize > 700000) {
            throw new IllegalArgumentException("This LST is too large to be processed by Acme as it was produced by an older " +
                    "version of the build plugins or CLI. Please update to the latest plugin version " +
                    "( https://docs.acme.example/release/releases ) or CLI version ( https://docs.acme.example/acme-cli/cli-intro ) and re-generate the LST. " +
                    "Large LSTs can successfully be processed by Acme starting with the 2023-06-18 release.");
        }
    }

    /**
     * Deletes children before the directory itself, because File.delete fails on a non-empty
     * directory. A symbolic link is deleted as a link and never followed, and listFiles returns
     * null for a plain file, which ends the recursion. Results for children are ignored, but a
     * child that survives leaves its parent non-empty, so the final delete reports the failure.
     */
    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null && !Files.isSymbolicLink(file.toPath())) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /**
     * Compares by identity, which works here because StandardOpenOption values are enum constants.
     */
    private static boolean containsOption(OpenOption[] options, OpenOption select) {
        for (OpenOption option : options) {
            if (option == select) {
                return true;
            }
        }
        return false;
    }
}
