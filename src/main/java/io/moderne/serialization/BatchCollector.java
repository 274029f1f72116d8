package io.moderne.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * Hands the elements of a stream to a consumer in batches of at most batchSize, in stream order,
 * as they arrive, so the whole stream is never held at once. The last batch may be smaller, and is
 * handed over (possibly empty) when the stream ends.
 */
final class BatchCollector<T> implements Collector<T, List<T>, List<T>> {
    private final int batchSize;
    private final Consumer<List<T>> batchProcessor;

    BatchCollector(int batchSize, Consumer<List<T>> batchProcessor) {
        this.batchSize = batchSize;
        this.batchProcessor = batchProcessor;
    }

    @Override
    public Supplier<List<T>> supplier() {
        return () -> new ArrayList<>(batchSize);
    }

    @Override
    public BiConsumer<List<T>, T> accumulator() {
        return (batch, t) -> {
            batch.add(t);
            if (batch.size() >= batchSize) {
                batchProcessor.accept(new ArrayList<>(batch));
                batch.clear();
            }
        };
    }

    @Override
    public BinaryOperator<List<T>> combiner() {
        return (a, b) -> {
            // only a parallel stream combines; its partial batches are handed over as they are
            batchProcessor.accept(new ArrayList<>(a));
            a.clear();
            return b;
        };
    }

    @Override
    public Function<List<T>, List<T>> finisher() {
        return batch -> {
            batchProcessor.accept(new ArrayList<>(batch));
            return Collections.emptyList();
        };
    }

    @Override
    public Set<Characteristics> characteristics() {
        return EnumSet.noneOf(Characteristics.class);
    }
}
