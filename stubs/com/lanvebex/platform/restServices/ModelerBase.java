/* Stand-in for the PLM platform (see README): not the real product. */
package com.lanvebex.platform.restServices;

import jakarta.ws.rs.core.Application;

import java.util.Set;

/** A REST application that publishes the service classes its subclass names. */
public abstract class ModelerBase extends Application {
    public abstract Class<?>[] getServices();

    @Override
    public Set<Class<?>> getClasses() {
        return Set.of(getServices());
    }
}
