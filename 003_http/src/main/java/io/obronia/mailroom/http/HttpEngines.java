/*
 * Selects the one HttpEngine offered through ServiceLoader, falling back to a new
 * UrlConnectionEngine when none is registered. load() only chooses a class loader and delegates to
 * load(ClassLoader). That method instantiates every provider eagerly so it can count them. On a
 * loading error, or when more than one engine appears, it closes whatever was already instantiated
 * before throwing. The caller owns the returned engine and is responsible for closing it.
 */
package io.obronia.mailroom.http;

import io.obronia.mailroom.MailroomException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Discovers an {@link HttpEngine} through {@link ServiceLoader}.
 *
 * <p>With nothing registered, the built-in {@link #urlConnection()} engine is
 * used. With more than one engine registered, or one that cannot be loaded,
 * discovery fails with a {@link MailroomException} and every engine already
 * loaded is closed.
 *
 * <p>An implementation is registered with
 * {@code META-INF/services/io.obronia.mailroom.http.HttpEngine}.
 * {@link #load(ClassLoader)} takes an explicit loader, for hosts with their
 * own class loaders.
 *
 * <h2>Thread safety</h2>
 * <p>Stateless and thread-safe.
 */
public final class HttpEngines {

    private HttpEngines() {
    }

    /**
     * Discovers an engine with the thread's context class loader, falling back
     * to this class's loader when there is none, and defaulting to
     * {@link #urlConnection()} when nothing is registered.
     *
     * @return the engine, never {@code null}
     * @throws MailroomException if several engines are registered, or one
     *     cannot be loaded
     */
    public static HttpEngine load() {
        // Some threads have no context loader; the loader of this class is used then, so discovery
        // still runs.
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return load(context != null ? context : HttpEngines.class.getClassLoader());
    }

    /**
     * Discovers an engine with the supplied loader, defaulting to
     * {@link #urlConnection()} when nothing is registered.
     *
     * @param loader the class loader to search, never {@code null}
     * @return the engine, never {@code null}
     * @throws MailroomException if several engines are registered, or one
     *     cannot be loaded
     */
    public static HttpEngine load(ClassLoader loader) {
        Objects.requireNonNull(loader, "loader");
        List<HttpEngine> found = new ArrayList<HttpEngine>();
        // The iterator instantiates providers lazily, so configuration and instantiation errors
        // surface from hasNext or next, inside the try below.
        Iterator<HttpEngine> it = ServiceLoader.load(HttpEngine.class, loader).iterator();
        try {
            while (it.hasNext()) {
                found.add(it.next());
            }
        } catch (ServiceConfigurationError e) {
            // Engines created before the failing one are closed first, so none is left open when
            // the exception propagates.
            closeAll(found);
            throw new MailroomException("A mailroom HttpEngine could not be loaded: "
                + e.getMessage(), e);
        }
        if (found.isEmpty()) {
            // Nothing was instantiated, so there is nothing to close.
            return urlConnection();
        }
        if (found.size() > 1) {
            // Example: two engines named a and b give "a (x.A), b (y.B)". The class name is
            // included so the duplicate module can be found.
            StringBuilder names = new StringBuilder();
            for (HttpEngine engine : found) {
                names.append(names.length() == 0 ? "" : ", ")
                    .append(engine.name())
                    .append(" (").append(engine.getClass().getName()).append(')');
            }
            // Names are gathered before closing, then every found engine is closed, since none of
            // them is returned.
            closeAll(found);
            throw new MailroomException("more than one HttpEngine is registered: "
                + names + "; keep one engine module on the class path");
        }
        return found.get(0);
    }

    /**
     * The built-in engine, used when nothing is registered.
     *
     * @return a new {@link UrlConnectionEngine}
     */
    public static HttpEngine urlConnection() {
        return new UrlConnectionEngine();
    }

    private static void closeAll(List<HttpEngine> engines) {
        for (HttpEngine engine : engines) {
            try {
                // A failing close is swallowed, so the remaining engines are still closed and the
                // discovery error is the one thrown.
                engine.close();
            } catch (RuntimeException ignored) {
                // best effort
            }
        }
    }
}
