/*
 * Serializes one project's detected source files into the output location in LST format V2. As the
 * serializer pulls each source file, a row is appended to manifest.csv with its escaped path, type
 * name, build plugin name and CLI version. The project's named styles are written next. The
 * project's weight and version data go into project.properties. The three constructor values
 * decide what the manifest and properties record.
 */
package io.moderne.cli.parsing;

import io.moderne.commons.CommonMarkers;
import io.moderne.serialization.LstFormatVersion;
import io.moderne.serialization.TreeSerializer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import lombok.AllArgsConstructor;

import org.dorlerio.SourceFile;
import org.dorlerio.marker.LstProvenance;
import org.dorlerio.style.NamedStyles;

@AllArgsConstructor
public class LstJarFileFragmentWriter {

    private final String cliVersion;
    private final String astWriteVersion;

    /**
     * Chosen by buildPluginName, and stored both in each manifest row and in project.properties.
     */
    private final LstProvenance.Type provenanceType;

    public void write(Autodetections sources, Path projectDir, Path outputJar) throws IOException {
        // The manifest is opened in append mode, so repeated calls against the same output add
        // rows instead of replacing them. It stays open until the styles and properties are
        // written.
        try (BufferedWriter manifest = Files.newBufferedWriter(outputJar.resolve("manifest.csv"),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            TreeSerializer treeSerializer = TreeSerializer.builder()
                    .lstVersion(LstFormatVersion.V2)
                    .build();

            // Markers are added before both the manifest row and serialization. Rows are written
            // in peek, so a file gets a row only when the serializer consumes it. An IOException
            // is wrapped unchecked because the lambda cannot throw it.
            treeSerializer.write(sources.detect()
                    .map(s -> CommonMarkers.addMarkers(projectDir, s))
                    .peek(s -> {
                        try {
                            manifest.write(String.format("%s,%s,%s,%s\n", escape(s.getSourcePath().toString()),
                                    getSourceFileType(s.getClass()), buildPluginName(), cliVersion));
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }), outputJar);
            for (NamedStyles namedStyles : sources.namedStyles()) {
                treeSerializer.writeStyles(namedStyles, outputJar);
            }

            // Unlike the manifest, this file is recreated on each call, so only the last call's
            // values remain.
            try (OutputStream os = Files.newOutputStream(outputJar.resolve("project.properties"))) {
                Properties properties = new Properties();
                properties.put("weight", Long.toString(sources.getWeight()));
                properties.setProperty("buildPluginName", buildPluginName());
                properties.setProperty("buildPluginVersion", cliVersion);
                properties.setProperty("astWriteVersion", astWriteVersion);
                properties.store(os, null);
            }
        }
    }

    /**
     * Bazel and Cli both yield "mod"; any other provenance type throws, which stops write at the
     * first manifest row.
     */
    private String buildPluginName() {
        switch (provenanceType) {
            case Bazel:
                return "mod";
            case Gradle:
                return "modgradle";
            case Maven:
                return "modmaven";
            case Cli:
                return "mod";
            default:
                throw new UnsupportedOperationException("Not supported");
        }
    }

    /**
     * Prefixes the names of enclosing classes for member classes, so a class Inner nested in Outer
     * yields "Outer.Inner", while a top-level class keeps its simple name.
     */
    private static String getSourceFileType(Class<?> clazz) {
        StringBuilder simpleName = new StringBuilder(clazz.getSimpleName());
        Class<?> cls = clazz;
        while (cls.isMemberClass()) {
            Class<?> enclosingClass = cls.getEnclosingClass();
            simpleName.insert(0, enclosingClass.getSimpleName() + ".");
            cls = enclosingClass;
        }
        return simpleName.toString();
    }

    /**
     * CSV-style quoting applies only when the value holds a comma, a double quote or a single
     * quote; inner double quotes are doubled, so a,"b becomes "a,""b".
     */
    private static String escape(String data) {
        if (!data.contains(",") && !data.contains("\"") && !data.contains("'")) {
            return data;
        }

        data = data.replace("\"", "\"\"");
        return '\"' + data + '\"';
    }
}
