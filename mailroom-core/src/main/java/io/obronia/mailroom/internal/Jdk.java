/*
 * Looks up two JDK methods by reflection once, when the class loads, and exposes them through
 * wrappers that fall back to null or false when the running JDK lacks them or the call fails.
 * DefaultMailroom uses the executor factory to decide between virtual threads and its own platform
 * pool.
 */
package io.obronia.mailroom.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reflective access to JDK features that may be missing on the running JDK, so that no
 * signature that exists on only some JDK versions is called directly.
 */
public final class Jdk {

    /**
     * Resolved once during class initialisation; null when absent, which newVirtualThreadExecutor
     * checks before every use.
     */
    private static final Method NEW_VIRTUAL_THREAD_EXECUTOR =
            find(Executors.class, "newVirtualThreadPerTaskExecutor");

    private static final Method IS_VIRTUAL = find(Thread.class, "isVirtual");

    private Jdk() {
    }

    /**
     * Creates a virtual-thread-per-task executor when the running JDK has one.
     *
     * @return the executor, or {@code null} when the running JDK has none or it cannot be
     *     created, so the caller must assemble its own pool instead.
     */
    public static ExecutorService newVirtualThreadExecutor() {
        if (NEW_VIRTUAL_THREAD_EXECUTOR == null) {
            return null;
        }
        try {
            // The target is a static, no-argument method, so the receiver is null and no arguments
            // are passed.
            return (ExecutorService) NEW_VIRTUAL_THREAD_EXECUTOR.invoke(null);
        } catch (final IllegalAccessException | InvocationTargetException | RuntimeException e) {
            // The caller treats null as "assemble a platform pool".
            return null;
        }
    }

    /**
     * @param thread the thread to inspect.
     * @return {@code true} when the thread is a virtual thread; {@code false} when the running
     *     JDK has no virtual threads.
     */
    public static boolean isVirtual(final Thread thread) {
        if (IS_VIRTUAL == null) {
            return false;
        }
        try {
            // Boolean.TRUE.equals maps a null or non-Boolean result to false instead of throwing
            // on unboxing.
            return Boolean.TRUE.equals(IS_VIRTUAL.invoke(thread));
        } catch (final IllegalAccessException | InvocationTargetException | RuntimeException e) {
            return false;
        }
    }

    private static Method find(final Class<?> owner, final String name) {
        try {
            // getMethod finds only public methods with no parameters, which matches both lookups
            // above.
            return owner.getMethod(name);
        } catch (final NoSuchMethodException e) {
            // The feature does not exist on this JDK; that is expected, not an error.
            return null;
        } catch (final SecurityException e) {
            return null;
        }
    }
}
