/*
 * A Jackson module whose one addition is registering a LenientProblemHandler on each mapper it is
 * set up on.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.module.SimpleModule;

final class ModerneSerializationModule extends SimpleModule {
    private ModerneSerializationModule() {
    }

    @Override
    public final void setupModule(Module.SetupContext context) {
        // Runs SimpleModule's own setup before adding the handler.
        super.setupModule(context);
        context.addDeserializationProblemHandler(new LenientProblemHandler(this));
    }

    /**
     * The marker is ignored.
     */
    ModerneSerializationModule(byte marker) {
        this();
    }
}
