/*
 * Runs a call on a worker executor and hands its outcome to a consumer on the UI executor. Both
 * success and failure are mapped to the same type T before delivery. A caller bumps its generation
 * counter, then passes that value to load(). Delivery happens only while the owner is alive and no
 * newer generation has started.
 */
package net.dorranex.android.ui;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;

public class OptionalLoader<R, T> {
    private final Executor worker; private final Executor ui;
    private final BooleanSupplier alive;
    private final IntSupplier generation;
    private final Function<R, T> ready;
    private final Function<Exception, T> failure;
    private final Consumer<T> publish;

    public OptionalLoader(Executor worker, Executor ui, BooleanSupplier alive,
            IntSupplier generation, Function<R, T> ready,
            Function<Exception, T> failure, Consumer<T> publish) {
        this.worker = worker; this.ui = ui; this.alive = alive; this.generation = generation;
        this.ready = ready; this.failure = failure; this.publish = publish;
    }

    public void load(int requested, Callable<R> action) {
        worker.execute(() -> {
            T result;
            // An exception thrown by ready itself is also routed to failure.
            try { result = ready.apply(action.call()); } catch (Exception error) { result = failure.apply(error); }
            T settled = result;
            // Results from a stale generation or after teardown are dropped.
            ui.execute(() -> { if (alive.getAsBoolean() && generation.getAsInt() == requested) publish.accept(settled); });
        });
    }
}
