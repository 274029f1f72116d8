/*
 * Reads and writes lists of source files as compressed Smile documents, and style files as well,
 * through one Jackson ObjectMapper that the private constructor configures and every call shares.
 * read detects the compression, deserializes, then post-processes, timing the load and
 * post-process phases in the meter registry. The stream write splits source files into batches and
 * passes each batch to the list write, which prepares the files and writes them through the chosen
 * compressors. A Builder supplies every setting. The UUID generator is both registered in the
 * mapper and exposed by getNextUUID.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.CoercionAction;
import com.fasterxml.jackson.databind.cfg.CoercionInputShape;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.type.LogicalType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.fasterxml.jackson.dataformat.smile.SmileGenerator;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.MetricsHelper;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.style.NamedStyles;

public final class TreeSerializer {
    /**
     * getMapper hands out this instance, so any change a caller makes to it affects every later
     * read and write.
     */
    private final ObjectMapper mapper;

    private final MeterRegistry meterRegistry;

    private final LstFormatVersion formatVersion;

    /**
     * The same instance is registered as a mapper module and used by getNextUUID, so both work on
     * one generator's state.
     */
    private final io.moderne.serialization.modules.UuidGenerator uuidGenerator;

    /**
     * Number of source files per batch in the stream write. A value above 200 makes every full
     * batch fail the 200-file limit of write(List, ...).
     */
    private final int segmentSize;

    public static Builder builder() {
        return new Builder();
    }

    private TreeSerializer(MeterRegistry meterRegistry, @Nullable ClassLoader classLoader, StreamReadConstraints streamReadConstraints,
                           StreamWriteConstraints streamWriteConstraints, boolean omitUuidOnSerialization, LstFormatVersion format, long uuidSeed, int segmentSize) {
        this.meterRegistry = meterRegistry;
        this.formatVersion = format;
        this.segmentSize = segmentSize;
        this.uuidGenerator = new io.moderne.serialization.modules.UuidGenerator(omitUuidOnSerialization, uuidSeed);
        // Smile is Jackson's binary JSON format. CHECK_SHARED_STRING_VALUES lets the generator
        // write a back-reference for a repeated short string value instead of writing the string
        // again. The builder's constraints bound what is read and written.
        SmileFactory f = SmileFactory.builder().streamReadConstraints(streamReadConstraints)
                .streamWriteConstraints(streamWriteConstraints)
                .enable(SmileGenerator.Feature.CHECK_SHARED_STRING_VALUES).build();
        // Objects are built through properties-based constructors, with ParameterNamesModule
        // supplying parameter names. Transient fields are ignored, unknown input properties are
        // skipped, and null fields are left out of the output. With AUTO_CLOSE_TARGET off,
        // writeValue leaves the given stream open; the list write closes its stream chain itself.
        mapper = JsonMapper.builder(f)
                .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
                .configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true)
                .disable(MapperFeature.REQUIRE_TYPE_ID_FOR_SUBTYPES)
                .build()
                .registerModule(new PathSerializationModule())
                .registerModule(new ParameterNamesModule())
                .registerModule(uuidGenerator)
                .registerModule(new io.moderne.serialization.modules.SourceFileModule())
                .registerModule(new WeakReferenceModule())
                .registerModule(new JavaTimeModule())
                .registerModule(new ModerneSerializationModule((byte) 0))
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // An empty or blank string where a collection is expected is read as null instead of
        // failing.
        mapper.coercionConfigFor(LogicalType.Collection)
                .setCoercion(CoercionInputShape.EmptyString, CoercionAction.AsNull).setAcceptBlankAsEmpty(Boolean.TRUE);

        // With a class loader, type names from the input are resolved through it; otherwise the
        // default type factory stays.
        if (classLoader != null) {
            mapper.setTypeFactory(TypeFactory.defaultInstance().withClassLoader(classLoader));
        }

        // Detection uses fields of any visibility and public creators only, while getters and
        // is-getters are ignored, so a getter with no backing field adds nothing to the output.
        mapper.setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker()
                .withCreatorVisibility(JsonAutoDetect.Visibility.PUBLIC_ONLY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY));
    }

    /**
     * Uses the generator built from the builder's omitUuidOnSerialization and uuidSeed settings,
     * the same one the mapper uses.
     */
    public long getNextUUID() {
        return uuidGenerator.nextUuid();
    }

    /**
     * @param sourceFile A compressed stream containing a {@link SourceFile} or
     *                   list of {@link SourceFile} objects.
     * @return A list of deserialized {@link SourceFile}s.
     * @throws IOException          For unknown I/O errors.
     * @throws CompressorException  When the stream is not compressed with a supported
     *                              algorithm.
     */
    public List<SourceFile> read(InputStream sourceFile) throws IOException, CompressorException {
        // The sample starts before decompression, so the load timer covers format detection as
        // well as deserialization.
        Timer.Sample sample = Timer.start();
        String compressorName = "unknown";
        // With no format name given, CompressorStreamFactory detects the format from the leading
        // bytes, which needs mark/reset; the BufferedInputStream supplies it. An unrecognised
        // format raises CompressorException.
        try (CompressorInputStream in = new CompressorStreamFactory().createCompressorInputStream(new BufferedInputStream(sourceFile))) {
            // The detected stream's class name becomes the compressor tag; it stays "unknown" if
            // detection fails first.
            compressorName = in.getClass().getSimpleName();
            List<SourceFile> sourceFiles = mapper.readValue(in, new SourceFileListTypeReference(this));
            sample.stop(MetricsHelper.successTags(Timer.builder("moderne.ast.load")
                            .tag("compressor", compressorName))
                    .register(meterRegistry));

            // A fresh sample times post-processing apart from loading, under its own timer and
            // without success tags.
            sample = Timer.start();
            // Post-processing is chosen by the builder's format version, V2 unless set otherwise.
            List<SourceFile> processed = new io.moderne.serialization.postprocess.LstPostProcessor(formatVersion).postProcess(sourceFiles);
            sample.stop(Timer.builder("moderne.ast.postprocess")
                    .register(meterRegistry));

            return processed;
        } catch (Throwable t) {
            sample.stop(MetricsHelper.errorTags(Timer.builder("moderne.ast.load")
                    .tag("compressor", compressorName), t)
                    .register(meterRegistry));
            throw t;
        }
    }

    public List<File> write(Stream<SourceFile> sourceFiles,
                            Path outputDirectory,
                            CompressionAlgorithm... compressionAlgorithms) {
        // Each batch file gets a random UUID plus ".lst", so names do not repeat between calls.
        return write(sourceFiles, outputDirectory, () -> UUID.randomUUID() + ".lst", compressionAlgorithms);
    }

    /**
     * Writes the source files to the output directory in batches of the configured segment size, one file per batch.
     *
     * @param sourceFiles           The source files to write.
     * @param outputDirectory       The directory to write source files to.
     * @param compressionAlgorithms lossless compression algorithms to use in order.
     */
    public List<File> write(Stream<SourceFile> sourceFiles,
                            Path outputDirectory,
                            Supplier<String> fileNameGenerator,
                            CompressionAlgorithm... compressionAlgorithms) {
        // Creation failure is wrapped unchecked because this method declares no IOException.
        if (!Files.exists(outputDirectory) && !outputDirectory.toFile().mkdirs()) {
            throw new UncheckedIOException(new IOException("Unable to write LSTs to " + outputDirectory));
        }

        List<File> lstFiles = new ArrayList<>();
        // The consumer runs once per batch and adds each written file in order. An IOException is
        // rethrown unchecked, which stops the stream and discards the list, while files already
        // written stay on disk.
        sourceFiles.collect(new BatchCollector<>(segmentSize, cus -> {
            // An empty batch writes no file and adds nothing to the result.
            if (cus.isEmpty()) {
                return;
            }

            File output = outputDirectory.resolve(fileNameGenerator.get()).toFile();
            try {
                // typeVariants is null here, so nothing is shared between batches.
                this.write(cus, null, output, compressionAlgorithms);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            lstFiles.add(output);
        }));

        return lstFiles;
    }

    /**
     * Write a set of source files to a file.
     *
     * @param sourceFiles           The source files to serialize.
     * @param typeVariants          The type variants to deduplicate across source files, or null.
     * @param output                The file to write source files.
     * @param compressionAlgorithms lossless compression algorithms to use in order.
     */
    public void write(List<SourceFile> sourceFiles,
                      @Nullable JavaTypeVariants typeVariants,
                      File output,
                      CompressionAlgorithm... compressionAlgorithms) throws IOException {
        // The preparer holds the type variants and format version that toSerializable applies
        // before writing.
        io.moderne.serialization.processing.LstPreparer preparer = new io.moderne.serialization.processing.LstPreparer(typeVariants, this.formatVersion);
        // Allows at most 200 source files per call; larger sets must go through the stream write,
        // which splits them into batches.
        if (sourceFiles.size() > 200) {
            throw new IllegalArgumentException("Use write(Stream, Path, ..) instead.");
        }

        // Resources close in reverse order: the compressor finishes its output first, then the
        // buffer flushes, then the file closes.
        try (OutputStream fos = Files.newOutputStream(output.toPath());
             OutputStream bos = new BufferedOutputStream(fos);
             OutputStream compressed = CompressionAlgorithm.compressor(compressionAlgorithms, bos)) {
            List<SourceFile> serializable = preparer.toSerializable(sourceFiles);
            // Uses the same list type reference as read, so both directions agree on the element
            // type.
            mapper.writerFor(new SourceFileListTypeReference(this)).writeValue(compressed, serializable);
        }
    }

    /**
     * Write a set of style definitions to a file.
     *
     * @param namedStyles The styles to serialize.
     * @param outputDir   The directory to write the styles file to.
     */
    public void writeStyles(NamedStyles namedStyles, Path outputDir) {
        // The file is named after the style set plus ".styles", the suffix LstJarExtractor copies
        // out of jars, and it is written through the same Smile mapper.
        File stylesFile = outputDir.resolve(namedStyles.getName() + ".styles").toFile();
        try {
            mapper.writeValue(stylesFile, namedStyles);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Inverse of writeStyles; I/O failures are rethrown unchecked.
     */
    public NamedStyles readStyles(File file) {
        try {
            return mapper.readValue(file, NamedStyles.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public static class Builder {
        private MeterRegistry meterRegistry = Metrics.globalRegistry;

        @Nullable
        private ClassLoader classLoader;

        /**
         * Matches the 200-file limit of write(List, ...), so full default batches pass it.
         */
        private int segmentSize = 200;

        private boolean omitUuidOnSerialization = true;

        private long uuidSeed = Long.MIN_VALUE;

        /**
         * Raises only the maximum number length, to Integer.MAX_VALUE; other read limits keep
         * Jackson's defaults.
         */
        private StreamReadConstraints streamReadConstraints = StreamReadConstraints.builder()
                .maxNumberLength(Integer.MAX_VALUE)
                .build();

        private StreamWriteConstraints streamWriteConstraints = StreamWriteConstraints.defaults();

        private LstFormatVersion lstVersion = LstFormatVersion.V2;

        public TreeSerializer.Builder meterRegistry(MeterRegistry meterRegistry) {
            this.meterRegistry = meterRegistry;
            return this;
        }

        public TreeSerializer.Builder classLoader(@Nullable ClassLoader classLoader) {
            this.classLoader = classLoader;
            return this;
        }

        public TreeSerializer.Builder segmentSize(int segmentSize) {
            this.segmentSize = segmentSize;
            return this;
        }

        public TreeSerializer.Builder streamReadConstraints(StreamReadConstraints streamReadConstraints) {
            this.streamReadConstraints = streamReadConstraints;
            return this;
        }

        public TreeSerializer.Builder streamWriteConstraints(StreamWriteConstraints streamWriteConstraints) {
            this.streamWriteConstraints = streamWriteConstraints;
            return this;
        }

        public TreeSerializer.Builder omitUuidOnSerialization(boolean omitUuidOnSerialization) {
            this.omitUuidOnSerialization = omitUuidOnSerialization;
            return this;
        }

        /**
         * Seed used for generating UUIDs (see {@code omitUuidOnSerialization} setting)
         *
         * @param uuidSeed Seed for UUID generation
         * @return tree serializer builder
         */
        public TreeSerializer.Builder uuidSeed(long uuidSeed) {
            this.uuidSeed = uuidSeed;
            return this;
        }

        public TreeSerializer.Builder lstVersion(LstFormatVersion formatVersion) {
            this.lstVersion = formatVersion;
            return this;
        }

        /**
         * Each build creates a new mapper and UUID generator from the current settings, so
         * serializers built from one builder share no state.
         */
        public TreeSerializer build() {
            return new TreeSerializer(meterRegistry, classLoader, streamReadConstraints, streamWriteConstraints, omitUuidOnSerialization, lstVersion, uuidSeed, segmentSize);
        }
    }
}
