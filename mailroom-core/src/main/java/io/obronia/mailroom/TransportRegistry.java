/*
 * Holds an immutable, id-sorted map from provider id to TransportProvider and turns configuration
 * into MailTransport instances. Both factories, discover through ServiceLoader and of with
 * explicit providers, lead into build. build checks every provider's id and required core version
 * against CoreVersion.current(), collects all problems and only then fails, with a single
 * MailroomException. Once built, create looks up a provider by type and has it create one
 * transport. createAll splits flat transports.<name>.<key> properties into blocks per name,
 * creates each block through create, reports every problem together and closes whatever it created
 * if anything failed.
 */
package io.obronia.mailroom;

import io.obronia.mailroom.internal.CoreVersion;
import io.obronia.mailroom.spi.MailTransport;
import io.obronia.mailroom.spi.TransportConfig;
import io.obronia.mailroom.spi.TransportProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The selection of available transports.
 *
 * <p>
 * A registry is discovered through the ServiceLoader or composed explicitly from {@code TransportProvider} instances.
 * Two providers with the same id are rejected.
 *
 * <p>
 * Each provider declares via {@code requiresCore()} which mailroom-core version it needs at least; a provider
 * whose requirement is not met fails the registry at construction.
 */
public final class TransportRegistry {

    /**
     * createAll compares keys with this prefix using startsWith, so the match is case-sensitive
     * and keys that lack it are skipped silently.
     */
    private static final String PREFIX = "transports.";

    /**
     * Applied with matches(), so the whole name must fit: "smtp_1" and "a-b" pass, while "mail
     * out" or "mail@x" are reported as problems.
     */
    private static final Pattern TRANSPORT_NAME = Pattern.compile("[A-Za-z0-9_-]+");

    /**
     * Sorted by id through the TreeMap built in build and wrapped as unmodifiable, so it never
     * changes after construction.
     */
    private final Map<String, TransportProvider> providers;

    private TransportRegistry(Map<String, TransportProvider> providers) {
        this.providers = providers;
    }

    /**
     * Builds the registry from the providers found by the ServiceLoader, using the thread context ClassLoader or,
     * if there is none, the ClassLoader of this class.
     *
     * @throws MailroomException if a provider cannot be loaded, has no id, shares its id with another or needs a
     *                           newer core.
     */
    public static TransportRegistry discover() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return discover(loader != null ? loader : TransportRegistry.class.getClassLoader());
    }

    /**
     * As {@link #discover()}, but with the given ClassLoader.
     *
     * @throws MailroomException if a provider cannot be loaded, has no id, shares its id with another or needs a
     *                           newer core.
     */
    public static TransportRegistry discover(ClassLoader loader) {
        Objects.requireNonNull(loader, "loader");
        List<TransportProvider> found = new ArrayList<>();
        // ServiceLoader creates providers lazily in hasNext and next, so load failures appear
        // inside this loop; one failure aborts discovery and the providers found so far are
        // discarded.
        Iterator<TransportProvider> it = ServiceLoader.load(TransportProvider.class, loader).iterator();
        try {
            while (it.hasNext()) {
                found.add(it.next());
            }
        } catch (ServiceConfigurationError e) {
            // The ServiceConfigurationError is kept as the cause of the MailroomException.
            throw new MailroomException("A mailroom TransportProvider could not be loaded: " + e.getMessage(), e);
        }
        return build(found);
    }

    /**
     * Builds the registry from explicitly given providers.
     *
     * @throws MailroomException if a provider has no id, shares its id with another or needs a newer core.
     */
    public static TransportRegistry of(TransportProvider... providers) {
        Objects.requireNonNull(providers, "providers");
        // Arrays.asList keeps the caller's order; a null element is only caught in build, by
        // requireNonNull, so it surfaces as NullPointerException rather than MailroomException.
        return build(Arrays.asList(providers));
    }

    /**
     * The ids of all known providers, alphabetically sorted.
     */
    public Set<String> providerIds() {
        return Collections.unmodifiableSet(providers.keySet());
    }

    /**
     * The provider with the given id.
     */
    public Optional<TransportProvider> provider(String id) {
        return Optional.ofNullable(providers.get(Objects.requireNonNull(id, "id")));
    }

    /**
     * Creates a transport with the provider of the given type.
     *
     * @param name       The transport name.
     * @param type       The provider id.
     * @param properties The provider-specific configuration settings.
     * @throws InvalidConfigException for an unknown type and for defective configuration.
     */
    public MailTransport create(String name, String type, Map<String, String> properties) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(properties, "properties");
        // The lookup uses the exact type string, so it is case-sensitive; an unknown type gets an
        // error that lists the known ids.
        TransportProvider provider = providers.get(type);
        if (provider == null) {
            throw new InvalidConfigException(unknownType(name, type));
        }
        TransportConfig config = TransportConfig.of(name, properties, provider.configKeys());
        // Any InvalidConfigException from making the config or from provider.create propagates
        // unchanged, and createAll relies on that exception type to gather problems.
        return provider.create(name, config);
    }

    /**
     * Creates all transports declared by keys of the form {@code transports.<name>.<key>}; the key {@code type}
     * selects the provider, keys without the prefix are ignored. If any problem is found, the transports created
     * so far are closed.
     *
     * @throws InvalidConfigException with all problems found in the transport declarations.
     */
    public Map<String, MailTransport> createAll(Map<String, String> properties) {
        Objects.requireNonNull(properties, "properties");
        List<String> problems = new ArrayList<>();
        // The TreeMap orders blocks by transport name, so transports are created and problems
        // reported in alphabetical name order, whatever the order of the input map.
        Map<String, Map<String, String>> blocks = new TreeMap<>();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String key = Objects.requireNonNull(entry.getKey(), "property name");
            if (!key.startsWith(PREFIX)) {
                continue;
            }
            String rest = key.substring(PREFIX.length());
            // Splits at the first dot after the prefix. "transports.smtp.host" gives rest
            // "smtp.host", dot 4, name "smtp" and key "host", while "transports.a.b.c" gives name
            // "a" and key "b.c". "transports.smtp" (no dot), "transports..host" (dot 0) and
            // "transports.smtp." (dot at the end) are all reported as malformed.
            int dot = rest.indexOf('.');
            if (dot <= 0 || dot == rest.length() - 1) {
                problems.add("'" + key + "' is not of the form " + PREFIX + "<name>.<key>");
                continue;
            }
            String name = rest.substring(0, dot);
            if (!TRANSPORT_NAME.matcher(name).matches()) {
                problems.add("the transport name '" + name + "' must be letters, digits, '_' or '-'");
                continue;
            }
            Map<String, String> block = blocks.get(name);
            if (block == null) {
                // A LinkedHashMap keeps the keys of one transport in the order the input map
                // iterated them.
                block = new LinkedHashMap<>();
                blocks.put(name, block);
            }
            block.put(rest.substring(dot + 1), entry.getValue());
        }
        Map<String, MailTransport> created = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> block : blocks.entrySet()) {
            String name = block.getKey();
            Map<String, String> settings = block.getValue();
            // remove takes type out of the settings, so the configuration given to the provider
            // never contains a type key.
            String type = settings.remove("type");
            // A blank type such as " " counts as missing; otherwise the type is trimmed before
            // lookup, so " smtp " selects the provider "smtp".
            if (type == null || type.trim().isEmpty()) {
                problems.add("transport '" + name + "' has no type (set " + PREFIX + name + ".type)");
                continue;
            }
            try {
                created.put(name, create(name, type.trim(), settings));
            } catch (InvalidConfigException e) {
                problems.addAll(e.problems());
            } catch (RuntimeException e) {
                // Any other failure ends creation at once; what was created so far is closed first.
                for (MailTransport transport : created.values()) {
                    transport.close();
                }
                throw e;
            }
        }
        // Any problem, including a malformed key found before creation began, means no transport
        // is returned: every transport already created is closed before the combined exception is
        // thrown.
        if (!problems.isEmpty()) {
            for (MailTransport transport : created.values()) {
                transport.close();
            }
            throw new InvalidConfigException(problems);
        }
        // created is a LinkedHashMap filled in the TreeMap's name order, so the returned map also
        // iterates alphabetically by name.
        return Collections.unmodifiableMap(created);
    }

    /**
     * {@code TransportRegistry[id, id]}, alphabetically sorted.
     */
    @Override
    public String toString() {
        return "TransportRegistry" + providers.keySet();
    }

    /**
     * The message for a provider that requires a newer core than the running one.
     */
    static String incompatible(String title, String version, String id, String className, String required,
        String core) {
        // Uses the package's implementation title, with the version appended when present; without
        // a title, the provider is named by id and class. For example, title "X" with no version,
        // required "1.3" and core "1.2" gives "X needs mailroom-core ≥ 1.3, found 1.2".
        String who = title != null ? title + (version != null ? " " + version : "")
            : "the provider '" + id + "' (" + className + ")";
        return who + " needs mailroom-core ≥ " + required + ", found " + core;
    }

    /**
     * The message for an unknown type, listing the available provider ids.
     */
    private String unknownType(String name, String type) {
        // For example, name "out" with type "smtpx" and providers a and b gives "transport 'out':
        // no provider for type 'smtpx' (found: a, b)".
        return "transport '" + name + "': no provider for type '" + type + "' (found: "
            + (providers.isEmpty() ? "none" : join(providers.keySet(), ", ")) + ")";
    }

    private static TransportRegistry build(List<TransportProvider> found) {
        // Read once so that every provider is checked against the same core version and every
        // message quotes that version.
        String core = CoreVersion.current();
        List<String> problems = new ArrayList<>();
        Map<String, TransportProvider> byId = new TreeMap<>();
        for (TransportProvider provider : found) {
            // A null provider throws at once, and any problems collected up to that point are not
            // reported.
            Objects.requireNonNull(provider, "provider");
            String className = provider.getClass().getName();
            String id = provider.id();
            // A missing or blank id ends the checks for this provider, and it is not registered.
            if (id == null || id.trim().isEmpty()) {
                problems.add("the provider " + className + " has no id");
                continue;
            }
            String required = provider.requiresCore();
            try {
                // An IllegalArgumentException thrown by CoreVersion.satisfies is reported as a
                // requiresCore() value that cannot be read as a version.
                if (!CoreVersion.satisfies(required, core)) {
                    // getPackage can return null, in which case title and version are passed as
                    // null and the message names the provider by id and class.
                    Package pkg = provider.getClass().getPackage();
                    problems.add(incompatible(pkg == null ? null : pkg.getImplementationTitle(),
                        pkg == null ? null : pkg.getImplementationVersion(), id, className, required, core));
                }
            } catch (IllegalArgumentException e) {
                problems.add("the provider '" + id + "' (" + className + ") declares requiresCore() '"
                    + required + "', which is not a version such as 1.2");
            }
            // The provider is registered even when its version check failed, so a later provider
            // with the same id is still reported as a duplicate, with the earlier class named
            // first.
            TransportProvider earlier = byId.put(id, provider);
            if (earlier != null) {
                problems.add(
                    "two providers have the id '" + id + "': " + earlier.getClass().getName() + " and " + className);
            }
        }
        if (!problems.isEmpty()) {
            // All problems are joined with "; " into one MailroomException, so a set with several
            // bad providers reports all of them at once.
            throw new MailroomException(join(problems, "; "));
        }
        return new TransportRegistry(Collections.unmodifiableMap(byId));
    }

    private static String join(Iterable<String> parts, String separator) {
        StringBuilder s = new StringBuilder();
        for (String part : parts) {
            // The separator is added only once the builder already holds text, so it appears
            // between parts and never at the start; an empty list of parts gives "".
            s.append(s.length() == 0 ? "" : separator).append(part);
        }
        return s.toString();
    }
}
