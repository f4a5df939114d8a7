/*
 * Turns a flat string map into a Mailroom and validates everything before building. Top-level keys
 * are checked against a fixed set, the registry builds the transports, and each known setting is
 * parsed and applied to a MailroomBuilder. Every problem goes into one list. Only when that list
 * is empty are the transports and the listener added and build called; otherwise the transports
 * already created are closed and all the problems are thrown together.
 */
package io.obronia.mailroom.internal;

import io.obronia.mailroom.InvalidConfigException;
import io.obronia.mailroom.InvalidEmailException;
import io.obronia.mailroom.Mailroom;
import io.obronia.mailroom.MailroomBuilder;
import io.obronia.mailroom.MailroomListener;
import io.obronia.mailroom.TransportRegistry;
import io.obronia.mailroom.spi.MailTransport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Builds a {@link Mailroom} from a property map.
 *
 * <h2>Keys</h2>
 *
 * <ul>
 *   <li>{@code transports.<name>.*}, handed to the {@link TransportRegistry}.
 *   <li>{@code default-from}, the fallback sender for messages without one.
 *   <li>{@code failover-on-unknown-outcome}, whether an Unknown send outcome fails over ({@code true} or
 *       {@code false}).
 *   <li>{@code retry-backoff}, {@code max-inline-wait}, {@code routing.default}, routing knobs
 *       (the comma-separated default transport sequence).
 * </ul>
 *
 * <p>Any other key outside {@code transports.*} is reported as a problem.
 */
public final class MailroomProperties {

  private MailroomProperties() {}

  private static final String DEFAULT_FROM = "default-from";
  private static final String ROUTING_DEFAULT = "routing.default";
  private static final String FAILOVER = "failover-on-unknown-outcome";
  private static final String RETRY_BACKOFF = "retry-backoff";
  private static final String MAX_INLINE_WAIT = "max-inline-wait";

  /**
   * KNOWN holds the exact top-level names. KNOWN_LIST is separate display text, and it also
   * mentions the transports prefix, which is matched by startsWith rather than by this set.
   */
  private static final Set<String> KNOWN =
      new HashSet<>(
          Arrays.asList(DEFAULT_FROM, ROUTING_DEFAULT, FAILOVER, RETRY_BACKOFF, MAX_INLINE_WAIT));

  private static final String KNOWN_LIST =
      "default-from, failover-on-unknown-outcome, max-inline-wait, retry-backoff, "
          + "routing.default, transports.<name>.*";

  /**
   * Builds the {@link Mailroom} described by {@code properties} against the given provider {@code registry}.
   * Keys outside {@code transports.*} are matched against a fixed vocabulary; unknown keys are problems.
   * Transport validation is delegated to the registry but its problems
   * are collected together with the top-level ones, so a misconfiguration reports every problem at once
   * ({@link InvalidConfigException}); transports already built when a problem is found are closed.
   *
   * @throws InvalidConfigException when any problem is found (each as an actionable line naming the key)
   */
  public static Mailroom create(
      Map<String, String> properties, TransportRegistry registry, MailroomListener listener) {
    Objects.requireNonNull(properties, "properties");
    Objects.requireNonNull(registry, "registry");
    List<String> problems = new ArrayList<>();
    // A key outside transports.* that is not in the fixed vocabulary is treated as a typo.
    for (String key : properties.keySet()) {
      // The prefix test admits every transports.* key whatever follows it, leaving those keys to
      // the registry. For example, "retry-backof" becomes a problem, while "transports.x.foo"
      // passes this check.
      if (!Objects.requireNonNull(key, "property name").startsWith("transports.") && !KNOWN.contains(key)) {
        problems.add("mailroom: unknown key '" + key + "' (known keys: " + KNOWN_LIST + ")");
      }
    }
    Map<String, MailTransport> transports = Collections.emptyMap();
    boolean transportProblems = false;
    try {
      // If createAll throws, transports stays the empty map, so the close loop further down has
      // nothing to release.
      transports = registry.createAll(properties);
    } catch (InvalidConfigException e) {
      problems.addAll(e.problems());
      transportProblems = true;
    }
    // The "no transports" line is added only when the registry succeeded, so it is never reported
    // alongside the registry's own problems.
    if (transports.isEmpty() && !transportProblems) {
      problems.add("mailroom: no transports configured (set transports.<name>.type)");
    }

    MailroomBuilder builder = Mailroom.builder();
    // value treats blank text as absent, so "default-from" set to spaces is ignored rather than
    // reported.
    String from = value(properties, DEFAULT_FROM);
    if (from != null) {
      try {
        builder.defaultFrom(from);
      } catch (InvalidEmailException e) {
        // The exception's text is dropped; the line names only the key.
        problems.add("mailroom: 'default-from' is not a valid address");
      }
    }
    String route = value(properties, ROUTING_DEFAULT);
    if (route != null) {
      List<String> names = new ArrayList<>();
      // Example: "ses, , smtp" gives ["ses", "smtp"], because blank pieces are skipped; a lone ","
      // leaves the list empty, which is reported below.
      for (String name : route.split(",")) {
        String trimmed = name.trim();
        if (!trimmed.isEmpty()) {
          names.add(trimmed);
          // Names are not checked when the registry failed: transports is then empty, and every
          // name would be reported as unknown.
          if (!transportProblems && !transports.containsKey(trimmed)) {
            problems.add(
                "mailroom: 'routing.default' names unknown transport '"
                    + trimmed
                    + "' (configured: "
                    + transports.keySet()
                    + ')');
          }
        }
      }
      if (names.isEmpty()) {
        problems.add("mailroom: 'routing.default' must list at least one transport");
      } else {
        builder.defaultRoute(names.toArray(new String[0]));
      }
    }
    String failover = value(properties, FAILOVER);
    if (failover != null) {
      // Boolean.parseBoolean maps any text other than "true" to false, so this explicit check
      // turns "yes" into a problem instead of a silent false.
      if (!"true".equalsIgnoreCase(failover) && !"false".equalsIgnoreCase(failover)) {
        problems.add("mailroom: 'failover-on-unknown-outcome' must be true or false");
      } else {
        // Settings are applied even when problems already exist; in that case the builder is
        // discarded when the exception is thrown.
        builder.failoverOnUnknownOutcome(Boolean.parseBoolean(failover));
      }
    }
    // duration records its own problem and returns null, so each duration key is reported on its
    // own.
    Duration backoff = duration(properties, RETRY_BACKOFF, problems);
    if (backoff != null) {
      builder.retryBackoff(backoff);
    }
    Duration inlineWait = duration(properties, MAX_INLINE_WAIT, problems);
    if (inlineWait != null) {
      builder.maxInlineWait(inlineWait);
    }

    if (!problems.isEmpty()) {
      // The transports are closed before throwing, because the caller never receives them.
      for (MailTransport t : transports.values()) {
        t.close();
      }
      throw new InvalidConfigException(problems);
    }
    // Transports and the listener reach the builder only after every check has passed.
    for (MailTransport t : transports.values()) {
      builder.transport(t);
    }
    if (listener != null) {
      builder.listener(listener);
    }
    return builder.build();
  }

  private static String value(Map<String, String> properties, String key) {
    String value = properties.get(key);
    // Null and whitespace-only values both count as absent, and any other value comes back
    // trimmed.
    if (value == null || value.trim().isEmpty()) {
      return null;
    }
    return value.trim();
  }

  private static Duration duration(Map<String, String> properties, String key, List<String> problems) {
    String text = value(properties, key);
    if (text == null) {
      return null;
    }
    // A null from Durations.parse is treated as unparseable text.
    Duration d = Durations.parse(text);
    if (d == null) {
      problems.add(
          "mailroom: '" + key + "' must be a duration such as 250ms, 30s, 5m, 1h or PT30S");
    }
    return d;
  }
}
