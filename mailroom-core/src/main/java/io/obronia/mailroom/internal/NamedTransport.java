/*
 * Decorates a transport so that it always reports its configured name: name() returns that name,
 * and send rewrites the transport name on both the SendResult and any SendFailedException. Every
 * other call is forwarded unchanged to the delegate.
 */
package io.obronia.mailroom.internal;

import io.obronia.mailroom.Email;
import io.obronia.mailroom.SendFailedException;
import io.obronia.mailroom.SendResult;
import io.obronia.mailroom.spi.MailTransport;
import io.obronia.mailroom.spi.Precheck;
import io.obronia.mailroom.spi.SendContext;
import io.obronia.mailroom.spi.TransportCapabilities;

/**
 * Gives a transport its configured name: results and send failures from the delegate are attributed to that
 * name, while everything else is passed through to the delegate.
 */
public final class NamedTransport implements MailTransport {

  private final String name;
  private final MailTransport delegate;

  public NamedTransport(String name, MailTransport delegate) {
    this.name = name;
    this.delegate = delegate;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String providerId() {
    return delegate.providerId();
  }

  @Override
  public TransportCapabilities capabilities() {
    return delegate.capabilities();
  }

  @Override
  public Precheck precheck(Email email) {
    return delegate.precheck(email);
  }

  @Override
  public SendResult send(Email email, SendContext context) {
    // Re-attribute both the result and any failure to the configured name, whatever name the delegate used.
    try {
      // Example: if the delegate reports "smtp" but the transport is configured as "billing", the
      // result says "billing". Runtime exceptions other than SendFailedException pass through
      // untouched.
      return delegate.send(email, context).toBuilder().transportName(name).build();
    } catch (SendFailedException e) {
      // A rebuilt exception is thrown in place of the delegate's original one.
      throw e.toBuilder().transportName(name).build();
    }
  }

  @Override
  public void close() {
    delegate.close();
  }

  @Override
  public String toString() {
    return name + " (" + delegate + ')';
  }
}
