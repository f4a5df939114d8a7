/*
 * Picks the HttpEngine to use by enumerating ServiceLoader registrations: none yields a new
 * HttpClientEngine, exactly one is returned, and two or more, or a broken registration, fail with
 * MailroomException. On every failure path, closeAll closes the engines already created before the
 * exception is thrown, so only a returned engine stays open. urlConnection skips the lookup
 * entirely.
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
 * Finds the one {@link HttpEngine} the class path provides, by registered service.
 *
 * <p>The service name is {@code io.obronia.mailroom.http.HttpEngine}; an engine module
 * registers its engine in {@code META-INF/services}.</p>
 */
public final class HttpEngines {

    /**
     * There are only static methods, so no instances are made.
     */
    private HttpEngines() {
    }

    /**
     * The engine found through the current thread's context class loader, or through this
     * class's loader when the thread has none.
     *
     * @throws MailroomException when more than one engine is registered or when one cannot be
     *     loaded
     */
    public static HttpEngine load() {
        // The context loader comes first; when it is null, this class's own loader is used
        // instead.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return load(loader != null ? loader : HttpEngines.class.getClassLoader());
    }

    /**
     * The engine {@code loader} resolves.
     *
     * <p>With no engine registered the self-contained default over {@code java.net.http} is
     * returned. Two engines are a configuration error, not a priority rule.</p>
     *
     * @param loader the class loader the engines are found through
     * @return the one engine; never {@code null}
     * @throws MailroomException when more than one engine is registered or when one cannot be
     *     loaded
     */
    public static HttpEngine load(ClassLoader loader) {
        Objects.requireNonNull(loader, "loader");
        List<HttpEngine> found = new ArrayList<>();
        // The iterator creates each provider as it advances, so every element in found is a live
        // engine by the time an error or a second engine turns up.
        Iterator<HttpEngine> iterator = ServiceLoader.load(HttpEngine.class, loader).iterator();
        try {
            while (iterator.hasNext()) {
                found.add(iterator.next());
            }
        } catch (ServiceConfigurationError e) {
            // a lazy ServiceLoader throws here; the engines built before the failure are built
            // engines and must not be left holding connection pools no one can reach
            closeAll(found);
            throw new MailroomException("A mailroom HttpEngine could not be loaded: " + e.getMessage(), e);
        }
        if (found.isEmpty()) {
            // Each call with no registration returns a fresh default engine, not shared with other
            // callers.
            return new HttpClientEngine();
        }
        if (found.size() > 1) {
            StringBuilder names = new StringBuilder();
            for (HttpEngine engine : found) {
                // Each engine is listed as name and class, such as "httpclient
                // (io.obronia.mailroom.http.HttpClientEngine)", separated by commas.
                names.append(names.length() == 0 ? "" : ", ")
                        .append(engine.name()).append(" (")
                        .append(engine.getClass().getName()).append(')');
            }
            // the engines already built are released before rejecting them
            closeAll(found);
            throw new MailroomException("more than one HttpEngine is registered: " + names
                    + "; keep one engine module on the class path");
        }
        // With exactly one engine, that engine passes to the caller, who is then responsible for
        // closing it.
        return found.get(0);
    }

    // a failing close must not stop the release of the rest, nor mask the rejection itself
    private static void closeAll(List<HttpEngine> engines) {
        for (HttpEngine engine : engines) {
            try {
                // Each engine is closed in its own try, so one that throws does not leave the
                // later ones open.
                engine.close();
            } catch (RuntimeException ignored) {
                // releasing is best effort here
            }
        }
    }

    /** A new engine over {@code java.net.HttpURLConnection}, chosen by name instead of by service. */
    public static HttpEngine urlConnection() {
        // Each call returns a new instance, whatever services are registered.
        return new UrlConnectionEngine();
    }
}
