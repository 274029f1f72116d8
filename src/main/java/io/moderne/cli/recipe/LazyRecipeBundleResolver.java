/*
 * Wraps an ecosystem resolver so that the factories in this package can hand one out without
 * starting its backing RPC until it is first needed.
 */
package io.moderne.cli.recipe;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.marketplace.RecipeBundle;
import org.dorlerio.marketplace.RecipeBundleReader;
import org.dorlerio.marketplace.RecipeBundleResolver;

/**
 * Defers creation of the delegate resolver until {@link #resolve} is first called.
 */
@RequiredArgsConstructor
public class LazyRecipeBundleResolver<R extends RecipeBundleResolver> implements RecipeBundleResolver {
    @Getter
    private final String ecosystem;
    private final Supplier<R> factory;
    /**
     * Stays null until the first resolve; after that, every call reuses the same delegate.
     */
    @Nullable
    private R delegate;

    @Override
    public RecipeBundleReader resolve(RecipeBundle bundle) {
        if (delegate == null) {
            //noinspection unchecked
            delegate = (R) factory.get();
        }
        return delegate.resolve(bundle);
    }

    @Override
    public void close() throws Exception {
        // If resolve was never called, close does nothing and the factory is never invoked.
        if (delegate != null) {
            delegate.close();
        }
    }
}
