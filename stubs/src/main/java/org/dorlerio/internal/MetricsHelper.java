// Stand-in for the outside refactoring engine's MetricsHelper: outcome tags on Micrometer timers.
package org.dorlerio.internal;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.util.function.Consumer;

public final class MetricsHelper {
    private MetricsHelper() {
    }

    public static Timer.Builder successTags(Timer.Builder timer) {
        return timer.tag("outcome", "success").tag("exception", "none");
    }

    public static Timer.Builder errorTags(Timer.Builder timer, Throwable t) {
        return timer.tag("outcome", "error").tag("exception", t.getClass().getSimpleName());
    }

    /** Times the operation under the name, tagged with its outcome; a failure is rethrown. */
    public static void record(String name, Consumer<Timer.Builder> operation) {
        Timer.Builder timer = Timer.builder(name);
        Timer.Sample sample = Timer.start();
        try {
            operation.accept(timer);
            sample.stop(successTags(timer).register(Metrics.globalRegistry));
        } catch (RuntimeException | Error t) {
            sample.stop(errorTags(timer, t).register(Metrics.globalRegistry));
            throw t;
        }
    }
}
