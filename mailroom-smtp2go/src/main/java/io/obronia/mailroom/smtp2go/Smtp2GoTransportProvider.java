/*
 * Registers the smtp2go transport type, publishes its four config keys and builds a transport from
 * one named config. create gathers every region and timeout problem into one list and throws a
 * single InvalidConfigException, so all bad settings are reported together rather than just the
 * first. Timeouts pass through the transport's own range check before reaching the builder.
 */
package io.obronia.mailroom.smtp2go;

import io.obronia.mailroom.InvalidConfigException;
import io.obronia.mailroom.Secret;
import io.obronia.mailroom.spi.ConfigKey;
import io.obronia.mailroom.spi.MailTransport;
import io.obronia.mailroom.spi.TransportConfig;
import io.obronia.mailroom.spi.TransportProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/// Spi provider registering the {@code smtp2go} transport type.
public final class Smtp2GoTransportProvider implements TransportProvider {

  static final ConfigKey API_KEY =
      ConfigKey.of("api-key").required().secret().description("SMTP2GO API key with /email/send enabled");
  static final ConfigKey REGION =
      ConfigKey.of("region").withDefault("global").description("API region: global, us, eu or au");
  static final ConfigKey CONNECT_TIMEOUT =
      ConfigKey.of("connect-timeout").withDefault("10s").description("How long to wait for the connection");
  static final ConfigKey READ_TIMEOUT =
      ConfigKey.of("read-timeout").withDefault("30s").description("How long to wait for SMTP2GO's answer");

  /**
   * Insertion order is kept by the LinkedHashSet, and the unmodifiable view stops callers from
   * changing this shared set.
   */
  private static final Set<ConfigKey> KEYS =
      Collections.unmodifiableSequencedSet(new LinkedHashSet<>(List.of(API_KEY, REGION, CONNECT_TIMEOUT, READ_TIMEOUT)));

  /// {@inheritDoc} The id {@code smtp2go}.
  @Override
  public String id() {
    return "smtp2go";
  }

  /// {@inheritDoc} The keys {@code api-key} (required, secret), {@code region},
  /// {@code connect-timeout} and {@code read-timeout}.
  @Override
  public Set<ConfigKey> configKeys() {
    return KEYS;
  }

  /// {@inheritDoc}
  @Override
  public MailTransport create(String name, TransportConfig config) {
    List<String> problems = new ArrayList<>();
    var builder = Smtp2GoTransport.builder().name(name).apiKey(config.secret(API_KEY.name()).orElseThrow());
    try {
      // Any IllegalArgumentException from parsing becomes a fixed message listing the accepted
      // regions.
      builder.region(Smtp2GoRegion.of(config.require(REGION.name())));
    } catch (IllegalArgumentException e) {
      problems.add("transport '" + name + "': 'region' must be global, us, eu or au");
    }
    // Timeouts are validated here so a bad value is collected as an InvalidConfigException problem.
    try {
      builder.connectTimeout(timeout(config, CONNECT_TIMEOUT));
    } catch (InvalidConfigException e) {
      problems.addAll(e.problems());
    }
    try {
      builder.readTimeout(timeout(config, READ_TIMEOUT));
    } catch (InvalidConfigException e) {
      problems.addAll(e.problems());
    }
    // For example, a bad region plus a bad read-timeout yields one exception carrying two
    // problems; build is only reached when the list is empty.
    if (!problems.isEmpty()) {
      throw new InvalidConfigException(problems);
    }
    return builder.build();
  }

  private static Duration timeout(TransportConfig config, ConfigKey key) {
    Duration timeout = config.duration(key.name()).orElseThrow();
    try {
      // checkTimeout's rejection is reworded into a config problem naming the transport and key,
      // so create can merge it with the others.
      Smtp2GoTransport.checkTimeout(key.name(), timeout);
    } catch (IllegalArgumentException e) {
      throw new InvalidConfigException(
          "transport '" + config.name() + "': '" + key.name() + "' must be from 1ms to 2147483647ms");
    }
    return timeout;
  }
}
