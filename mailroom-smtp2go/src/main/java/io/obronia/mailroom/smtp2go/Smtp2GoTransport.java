/*
 * Sends an Email through SMTP2GO's HTTP API. send repeats the precheck rules, builds the JSON body
 * through Smtp2GoRequest, and posts it with the API key in a header. The answer becomes a
 * SendResult or a SendFailedException. Failure statuses are read by FAILURES, and a rate limit
 * that names no retry time gets a default pause. A successful status is still read for failure
 * counts and an email id. Every SendFailedException leaving send is rebuilt with this transport's
 * name and provider id. The HTTP engine is loaded once per transport, in the constructor, and
 * released by close.
 */
package io.obronia.mailroom.smtp2go;

import io.obronia.mailroom.Email;
import io.obronia.mailroom.FailureKind;
import io.obronia.mailroom.Secret;
import io.obronia.mailroom.SendFailedException;
import io.obronia.mailroom.SendResult;
import io.obronia.mailroom.http.FailureMapper;
import io.obronia.mailroom.http.HttpEngine;
import io.obronia.mailroom.http.HttpEngines;
import io.obronia.mailroom.http.HttpRequest;
import io.obronia.mailroom.http.HttpResponse;
import io.obronia.mailroom.http.JsonValue;
import io.obronia.mailroom.spi.Capability;
import io.obronia.mailroom.spi.MailTransport;
import io.obronia.mailroom.spi.Precheck;
import io.obronia.mailroom.spi.SendContext;
import io.obronia.mailroom.spi.TransportCapabilities;

import java.net.URI;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/** Sends through SMTP2GO's {@code POST v3/email/send} HTTP API. */
public final class Smtp2GoTransport implements MailTransport {

    static final String PROVIDER_ID = "smtp2go";

    /** The error code of a 400 that denies the key access to the endpoint. */
    static final String ENDPOINT_PERMISSION_DENIED = "E_ApiResponseCodes.ENDPOINT_PERMISSION_DENIED";

    /** The error code of a 400 whose error may name the {@code 'api_key'}. */
    static final String API_EXCEPTION = "E_ApiResponseCodes.API_EXCEPTION";

    private static final Duration MIN_TIMEOUT = Duration.ofMillis(1);

    /**
     * Integer.MAX_VALUE milliseconds is about 24.8 days; checkTimeout refuses anything longer.
     */
    private static final Duration MAX_TIMEOUT = Duration.ofMillis(Integer.MAX_VALUE);

    /**
     * maxMessageSize shares Smtp2GoLimits' constant, so the advertised limit and the checked limit
     * stay equal.
     */
    private static final TransportCapabilities CAPABILITIES = TransportCapabilities.builder()
                                                                      .supports(Capability.TEXT,
                                                                              Capability.HTML,
                                                                              Capability.ATTACHMENTS,
                                                                              Capability.INLINE_IMAGES,
                                                                              Capability.CUSTOM_HEADERS,
                                                                              Capability.TAGS,
                                                                              Capability.METADATA,
                                                                              Capability.MESSAGE_ID)
                                                                      .understands(Smtp2GoOptions.class)
                                                                      .maxMessageSize(Smtp2GoLimits.MAX_MESSAGE_SIZE)
                                                                      .build();

    /**
     * Reads SMTP2GO's error code from {@code data.error_code} or {@code error_code},
     * and takes an unknown key and a denied endpoint permission for authentication failures.
     */
    private static final FailureMapper FAILURES = FailureMapper.builder(PROVIDER_ID)
                                                          .providerCode(body -> body
                                                                                        .get("data").get("error_code").asString()
                                                                                        .or(() -> body.get("error_code").asString()))
            // an unknown key: a 400 API_EXCEPTION whose error names the 'api_key'
                                                          .rule(Smtp2GoTransport::unknownKey)
                                                          .kind(400, ENDPOINT_PERMISSION_DENIED, FailureKind.AUTHENTICATION)
                                                          .build();

    private final String name;

    /** The region key or base URI, for {@link #toString}. */
    private final String where;

    /**
     * The full send URI, built once from the base URI.
     */
    private final URI endpoint;

    private final Secret apiKey;

    private final Duration connectTimeout;

    private final Duration readTimeout;

    private final HttpEngine engine;

    /**
     * Uses the base URI's text as the toString label and the default connect timeout; unlike the
     * Builder, this path does not pass the read timeout through checkTimeout.
     */
    Smtp2GoTransport(String name, URI baseUri, Secret apiKey, Duration readTimeout) {
        this(name, baseUri.toString(), baseUri, apiKey, HttpRequest.DEFAULT_CONNECT_TIMEOUT, readTimeout);
    }

    private Smtp2GoTransport(String name,
                             String where,
                             URI baseUri,
                             Secret apiKey,
                             Duration connectTimeout,
                             Duration readTimeout) {
        this.name = name;
        this.where = where;
        String base = baseUri.toString();
        this.endpoint = URI.create(base + (base.endsWith("/") ? "" : "/") + "v3/email/send");
        this.apiKey = apiKey;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        // Each transport owns its own engine, which close releases.
        this.engine = HttpEngines.load();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String providerId() {
        return PROVIDER_ID;
    }

    @Override
    public TransportCapabilities capabilities() {
        return CAPABILITIES;
    }

    @Override
    public Precheck precheck(Email email) {
        // Shares problem with send, so a precheck that passes means send's own check passes too.
        return problem(email).map(Precheck::reject).orElseGet(Precheck::ok);
    }

    @Override
    public SendResult send(Email email, SendContext context) {
        Objects.requireNonNull(email, "email");
        Objects.requireNonNull(context, "context");
        try {
            // the same checks as the precheck, before anything is sent
            Optional<String> problem = problem(email);
            if (problem.isPresent()) {
                // Thrown inside the try, so the catch below adds the transport name and provider
                // id.
                throw SendFailedException.builder(FailureKind.INVALID_MESSAGE, problem.get()).build();
            }
            // request can itself throw an AUTHENTICATION SendFailedException when the key can't be
            // put in the header.
            HttpResponse response = engine.execute(request(email, context));
            if (!response.isSuccessful()) {
                throw failure(response, context);
            }
            // The acceptance time comes from the context's clock, not from the response. emailId
            // can still throw REJECTED or UNKNOWN_OUTCOME.
            return SendResult.builder()
                           .transportName(name)
                           .providerId(PROVIDER_ID)
                           .providerMessageId(emailId(response))
                           .acceptedAt(context.clock().instant())
                           .build();
        } catch (SendFailedException e) {
            // Only SendFailedException is caught; other exceptions pass through unchanged.
            throw e.toBuilder().transportName(name).providerId(PROVIDER_ID).build();
        }
    }

    @Override
    public void close() {
        engine.close();
    }

    @Override
    public String toString() {
        // Shows the region key or base URI, never the API key.
        return "Smtp2GoTransport[" + name + ", " + where + "]";
    }

    /** Why SMTP2GO can't send this email as it is, empty when it can. */
    private static Optional<String> problem(Email email) {
        // Order: from address, at least one To, subject and body, then the numeric limits, so the
        // first failing check gives the message.
        if (email.from().isEmpty()) {
            return Optional.of("the email has no from address");
        }
        if (email.to().isEmpty()) {
            return Optional.of("SMTP2GO needs at least one To recipient");
        }
        // Without a template, the email needs a subject and at least one body. A subject with only
        // HTML passes, but a subject with neither text nor HTML fails.
        if (Smtp2GoRequest.templateId(email).isEmpty()
                    && (email.subject().isEmpty() || (email.text().isEmpty() && email.html().isEmpty()))) {
            // without a template, the email has to bring its own subject and body
            return Optional.of("without an Smtp2GoOptions template, SMTP2GO needs a subject and a text or HTML body");
        }
        return Smtp2GoLimits.problem(email);
    }

    private HttpRequest request(Email email, SendContext context) {
        byte[] body = Smtp2GoRequest.body(email);
        HttpRequest.Builder request = HttpRequest.post(endpoint);
        try {
            // When reveal throws IllegalStateException, the key counts as unavailable and the
            // exception becomes the cause. The IllegalArgumentException branch attaches no cause.
            request.header("X-Smtp2go-Api-Key", apiKey.reveal());
        } catch (IllegalStateException e) {
            throw SendFailedException.builder(FailureKind.AUTHENTICATION, "the API key is not available")
                          .cause(e)
                          .build();
        } catch (IllegalArgumentException e) {
            // the header refuses a key with characters it can't carry
            throw SendFailedException.builder(FailureKind.AUTHENTICATION,
                                  "the API key has a character a header can't carry")
                          .build();
        }
        return request
                       .header("Accept", "application/json")
                       .json(body)
                       .connectTimeout(capped(connectTimeout, context))
                       .readTimeout(capped(readTimeout, context))
                       .build();
    }

    /**
     * Uses the smaller of the timeout and the time left. With a 30 s timeout: 10 s left gives 10
     * s, 40 s left or no deadline gives 30 s, and 0 or negative time left gives 1 ms.
     */
    private static Duration capped(Duration timeout, SendContext context) {
        Optional<Duration> left = context.timeLeft();
        if (left.isEmpty() || left.get().compareTo(timeout) >= 0) {
            return timeout;
        }
        // never below 1 ms, even when no time is left
        return left.get().compareTo(MIN_TIMEOUT) < 0 ? MIN_TIMEOUT : left.get();
    }

    /** Authentication, for a 400 API_EXCEPTION whose error names the {@code 'api_key'}; otherwise nothing. */
    private static Optional<FailureKind> unknownKey(HttpResponse response,
                                                    Optional<JsonValue> body,
                                                    Optional<String> code) {
        // All three must hold: status 400, code API_EXCEPTION, and error text containing
        // 'api_key'. The text is read from data.error, or from error at the top level.
        boolean unknown = response.statusCode() == 400
                                  && code.filter(API_EXCEPTION::equals).isPresent()
                                  && body
                                             .flatMap(json -> json.get("data").get("error").asString()
                                                                      .or(() -> json.get("error").asString()))
                                             .filter(error -> error.contains("'api_key'"))
                                             .isPresent();
        return unknown ? Optional.of(FailureKind.AUTHENTICATION) : Optional.empty();
    }

    private static SendFailedException failure(HttpResponse response, SendContext context) {
        SendFailedException failure = FAILURES.failure(response, context.clock());
        // The one-minute pause applies only when the mapper found no retry time of its own.
        if (failure.kind() == FailureKind.RATE_LIMITED && failure.retryAfter().isEmpty()) {
            return failure.toBuilder().retryAfter(Smtp2GoLimits.RATE_LIMIT_PAUSE).build();
        }
        return failure;
    }

    /**
     * The {@code data.email_id} of a successful answer.
     *
     * An answer that reports failures and no successes is a rejection, and one
     * without an email id leaves the outcome unknown.
     */
    private static String emailId(HttpResponse response) {
        JsonValue data = response.json().get("data");
        // failures are both counted and listed: take the larger
        long failed = Math.max(data.get("failed").asLong().orElse(0L), data.get("failures").size());
        // A partial success, with succeeded above 0, counts as sent. A missing succeeded reads as
        // 0, so any failure then means a rejection.
        if (failed > 0 && data.get("succeeded").asLong().orElse(0L) == 0) {
            throw SendFailedException.builder(FailureKind.REJECTED,
                                  "smtp2go answered " + response.statusCode()
                                          + " but did not send the email ("
                                          + failed + (failed == 1 ? " failure)" : " failures)"))
                          .statusCode(response.statusCode())
                          .build();
        }
        Optional<String> id = data.get("email_id").asString();
        // A blank id is treated like a missing one.
        if (id.isEmpty() || id.get().isBlank()) {
            // accepted but no id to answer by: the send may have happened
            throw SendFailedException.builder(FailureKind.UNKNOWN_OUTCOME,
                                  "smtp2go answered " + response.statusCode() + " without an email_id")
                          .statusCode(response.statusCode())
                          .build();
        }
        return id.get();
    }

    /** A timeout must be from 1 ms to {@link Integer#MAX_VALUE} ms. */
    static Duration checkTimeout(String what, Duration timeout) {
        Objects.requireNonNull(timeout, what);
        // Both bounds are inclusive: 1 ms and Integer.MAX_VALUE ms are accepted.
        if (timeout.compareTo(MIN_TIMEOUT) < 0 || timeout.compareTo(MAX_TIMEOUT) > 0) {
            throw new IllegalArgumentException("the " + what + " must be from 1 ms to " + Integer.MAX_VALUE + " ms");
        }
        return timeout;
    }

    public static final class Builder {

        /** By default {@code smtp2go}. */
        private String name = PROVIDER_ID;

        private Secret apiKey;

        private Smtp2GoRegion region = Smtp2GoRegion.GLOBAL;

        /**
         * Both timeout defaults come from HttpRequest and skip checkTimeout.
         */
        private Duration connectTimeout = HttpRequest.DEFAULT_CONNECT_TIMEOUT;

        private Duration readTimeout = HttpRequest.DEFAULT_READ_TIMEOUT;

        private Builder() {
        }

        public Builder name(String name) {
            Objects.requireNonNull(name, "name");
            // Rejects empty or whitespace-only names after the null check.
            if (name.isBlank()) {
                throw new IllegalArgumentException("the name must not be blank");
            }
            this.name = name;
            return this;
        }

        public Builder apiKey(Secret apiKey) {
            this.apiKey = Objects.requireNonNull(apiKey, "apiKey");
            return this;
        }

        /** The API region to send through, {@link Smtp2GoRegion#GLOBAL} by default. */
        public Builder region(Smtp2GoRegion region) {
            this.region = Objects.requireNonNull(region, "region");
            return this;
        }

        /** How long the connection may take to open. */
        public Builder connectTimeout(Duration timeout) {
            this.connectTimeout = checkTimeout("connect timeout", timeout);
            return this;
        }

        /** How long to wait for the answer once the connection is open. */
        public Builder readTimeout(Duration timeout) {
            this.readTimeout = checkTimeout("read timeout", timeout);
            return this;
        }

        public Smtp2GoTransport build() {
            // The API key is the only setting without a default.
            if (apiKey == null) {
                throw new IllegalStateException("an API key is required: call apiKey(...)");
            }
            // Passes the region key as the label, so toString shows, for example, "eu" rather than
            // the URI.
            return new Smtp2GoTransport(name, region.key(), region.baseUri(), apiKey, connectTimeout, readTimeout);
        }

    }

}
