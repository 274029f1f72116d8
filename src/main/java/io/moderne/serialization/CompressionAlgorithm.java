package io.moderne.serialization;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * Lossless compressions an LST can be written with. Every one of them is recognised by the
 * reader ({@link TreeSerializer#read}), which detects the compression from the stream.
 */
public enum CompressionAlgorithm {
    GZIP(CompressorStreamFactory.GZIP),
    LZ4(CompressorStreamFactory.LZ4_FRAMED),
    BZIP2(CompressorStreamFactory.BZIP2);

    private final String compressorName;

    CompressionAlgorithm(String compressorName) {
        this.compressorName = compressorName;
    }

    /**
     * Wraps the stream in the first of the given algorithms, in the order given; with none, GZIP.
     * Closing the returned stream finishes the compressed data and closes the wrapped stream.
     */
    public static OutputStream compressor(CompressionAlgorithm[] algorithms, OutputStream out) {
        CompressionAlgorithm algorithm = algorithms.length == 0 ? GZIP : algorithms[0];
        try {
            return new CompressorStreamFactory().createCompressorOutputStream(algorithm.compressorName, out);
        } catch (CompressorException e) {
            throw new UncheckedIOException(new IOException("Unable to compress with " + algorithm, e));
        }
    }
}
