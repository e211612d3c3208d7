/*
 * Fixes OptionalLoader to a HostRoster result and a MachinesPresentation output. It supplies ready
 * to map a loaded roster and failure to map an exception, and passes the executors, active check,
 * token and publisher through unchanged.
 */
package net.dorranex.android.ui;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.dorranex.android.core.HostRoster;

/** Loads the host roster and publishes it as a Machines presentation. */
public final class MachinesLoader extends OptionalLoader<HostRoster, MachinesPresentation> {
    public MachinesLoader(
            Executor workers,
            Executor callbacks,
            BooleanSupplier active,
            IntSupplier token,
            Consumer<MachinesPresentation> publisher) {
        super(workers, callbacks, active, token,
                MachinesPresentation::ready, MachinesPresentation::failure, publisher);
    }
}
