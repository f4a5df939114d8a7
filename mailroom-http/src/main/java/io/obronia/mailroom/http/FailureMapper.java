/*
 * Turns a non-2xx HttpResponse into a ready-to-throw SendFailedException for one provider. A
 * Builder collects an optional CodeReader, ordered Rule objects and two override maps, and build()
 * copies them into unmodifiable collections so the mapper no longer changes. failure() parses the
 * body once with tryJson and reads and filters the provider code. It then picks the kind through
 * kindOf in a fixed order: rules, status-and-code overrides, status-only overrides, then
 * defaultKind. Last it derives the advisory delay, preferring Retry-After and falling back to an
 * exhausted quota's reset only for RATE_LIMITED.
 */
package io.obronia.mailroom.http;

import io.obronia.mailroom.FailureKind;
import io.obronia.mailroom.SendFailedException;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Translates a failed HTTP response into a {@link SendFailedException}.
 *
 * <h2>What it decides</h2>
 * <ul>
 *   <li>the {@link FailureKind}: registered rules first, then overrides by
 *       status and provider code, then by status, then the default mapping;</li>
 *   <li>the provider's own error code (e.g. {@code invalid_grant},
 *       {@code InvalidMessageId}) when a {@link CodeReader} is registered;</li>
 *   <li>the advisory delay from {@code Retry-After} via {@link RetryAfter} and,
 *       only for {@link FailureKind#RATE_LIMITED} without one, from an
 *       exhausted quota via {@link RateLimit}.</li>
 * </ul>
 *
 * <h2>The default mapping</h2>
 * <table>
 *   <tr><th>Status</th><th>{@link FailureKind}</th></tr>
 *   <tr><td>429</td><td>RATE_LIMITED</td></tr>
 *   <tr><td>401 403 407</td><td>AUTHENTICATION</td></tr>
 *   <tr><td>400 413 422</td><td>INVALID_MESSAGE</td></tr>
 *   <tr><td>408 425</td><td>UNAVAILABLE</td></tr>
 *   <tr><td>409 504</td><td>UNKNOWN_OUTCOME</td></tr>
 *   <tr><td>below 400</td><td>UNAVAILABLE</td></tr>
 *   <tr><td>other 4xx</td><td>REJECTED</td></tr>
 *   <tr><td>other 5xx</td><td>UNAVAILABLE</td></tr>
 *   <tr><td>600 and above</td><td>UNKNOWN_OUTCOME</td></tr>
 * </table>
 *
 * <h2>Thread safety</h2>
 * <p>A built mapper is immutable.
 */
public final class FailureMapper {

    /**
     * The shape a provider code must have, both when read from a body and when registered as an
     * override. It allows no space, so the key built by key() splits unambiguously: status 429
     * with code slow_down becomes "429 slow_down", and no code can imitate another status.
     */
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9_.:-]{1,100}");

    /**
     * Embedded in every failure message and set as the exception's provider id; the Builder has
     * already refused a blank id or one with control characters.
     */
    private final String providerId;
    /**
     * Null when no reader was registered; providerCode() then always yields empty.
     */
    private final CodeReader codeReader;
    private final List<Rule> rules;
    private final Map<Integer, FailureKind> byStatus;
    private final Map<String, FailureKind> byStatusAndCode;

    /**
     * Every collection is copied, so later registrations on the same Builder, which stays usable
     * after build(), never reach this mapper.
     */
    private FailureMapper(Builder builder) {
        providerId = builder.providerId;
        codeReader = builder.codeReader;
        rules = Collections.unmodifiableList(new ArrayList<Rule>(builder.rules));
        byStatus = Collections.unmodifiableMap(new HashMap<Integer, FailureKind>(builder.byStatus));
        byStatusAndCode =
            Collections.unmodifiableMap(new HashMap<String, FailureKind>(builder.byStatusAndCode));
    }

    /**
     * Starts a mapper for one provider. The id becomes part of every failure's
     * message and its {@link SendFailedException#providerId()}.
     */
    public static Builder builder(String providerId) {
        return new Builder(providerId);
    }

    /**
     * The default mapping for a status code. Does not consult
     * {@code Retry-After} or any quota.
     *
     * @throws IllegalArgumentException if {@code status} is not from 100 to 999,
     *     or is a 2xx
     */
    public static FailureKind defaultKind(int status) {
        // Refuses values outside 100..999 and all 2xx before the switch, so every case below sees
        // a failure status.
        checkFailureStatus(status);
        switch (status) {
            case 429:
                return FailureKind.RATE_LIMITED;
            case 401:
            case 403:
            case 407:
                return FailureKind.AUTHENTICATION;
            case 400:
            case 413:
            case 422:
                return FailureKind.INVALID_MESSAGE;
            case 408:
            case 425:
                return FailureKind.UNAVAILABLE;
            case 504:
            case 409:
                return FailureKind.UNKNOWN_OUTCOME;
            // Example: 418 matches no case, is not below 400 but is below 500, so it is REJECTED.
            // 503 gives UNAVAILABLE, 600 gives UNKNOWN_OUTCOME, and any 1xx or 3xx is caught by
            // the first test.
            default:
                if (status < 400) {
                    return FailureKind.UNAVAILABLE;
                }
                if (status < 500) {
                    return FailureKind.REJECTED;
                }
                // other 5xx are unavailable; 600 and above have an unknown outcome
                return (status < 600) ? FailureKind.UNAVAILABLE : FailureKind.UNKNOWN_OUTCOME;
        }
    }

    /**
     * Builds the exception for a failed response, ready to be thrown.
     *
     * @param response a non-success response
     * @param clock used to anchor {@code Retry-After} and quota reset values
     * @return a {@link SendFailedException} carrying the status, provider
     *     code, and an advisory delay when known
     * @throws IllegalArgumentException if {@code response} is a success
     */
    public SendFailedException failure(HttpResponse response, Clock clock) {
        Objects.requireNonNull(response, "response");
        Objects.requireNonNull(clock, "clock");
        int status = response.statusCode();
        // Only 2xx counts as success here; 1xx and 3xx go on to be mapped like failures, to
        // UNAVAILABLE unless a rule or override says otherwise.
        if (response.isSuccessful()) {
            throw new IllegalArgumentException("a " + status + " response is not a failure");
        }

        // The body is parsed once, and the same Optional is shared by the code reader and every
        // rule. An empty or non-JSON body gives empty rather than an exception.
        Optional<JsonValue> parsedBody = response.tryJson();
        Optional<String> code = providerCode(parsedBody);
        // Rules and overrides see the filtered code, so a code the reader returned that fails CODE
        // reaches kindOf as empty.
        FailureKind kind = kindOf(response, parsedBody, code);

        // Retry-After wins whenever it is present. The quota is consulted only when it is absent
        // and the kind is RATE_LIMITED, so a 503 with an exhausted quota but no Retry-After
        // carries no delay.
        Optional<Duration> retryAfter = RetryAfter.of(response, clock);
        if (!retryAfter.isPresent() && kind == FailureKind.RATE_LIMITED) {
            Optional<RateLimit> quota = RateLimit.of(response, clock);
            // A quota that is not exhausted adds no delay, and resetIn may itself be empty, which
            // leaves retryAfter empty.
            if (quota.isPresent() && quota.get().exhausted()) {
                retryAfter = quota.get().resetIn();
            }
        }

        // Message example: provider id mailer with a 400 and code invalid_grant gives "mailer
        // answered 400 (invalid_grant)". Without a code the message ends at the status.
        SendFailedException.Builder failure = SendFailedException.builder(kind,
                providerId + " answered " + status
                    + (code.isPresent() ? " (" + code.get() + ")" : ""))
            .statusCode(status)
            .providerId(providerId);
        // The optional parts are set only when present, so the exception's provider code and delay
        // stay unset rather than empty.
        if (code.isPresent()) {
            failure.providerCode(code.get());
        }
        if (retryAfter.isPresent()) {
            failure.retryAfter(retryAfter.get());
        }
        return failure.build();
    }

    @Override
    public String toString() {
        // Counts both override maps together. For example, 2 rules, 1 status override and no code
        // overrides print "FailureMapper[id, 2 rules, 1 override]".
        int overrides = byStatus.size() + byStatusAndCode.size();
        return "FailureMapper[" + providerId + ", " + rules.size()
            + (rules.size() == 1 ? " rule, " : " rules, ") + overrides
            + (overrides == 1 ? " override]" : " overrides]");
    }

    private Optional<String> providerCode(Optional<JsonValue> body) {
        // With no reader or no parsed body there is no code, and the reader is never called.
        if (codeReader == null || !body.isPresent()) {
            return Optional.empty();
        }
        // A reader that returns null instead of empty fails fast with NullPointerException here
        // instead of deeper in the mapping.
        Optional<String> code = Objects.requireNonNull(
            codeReader.read(body.get()), "CodeReader returned null");
        // Codes outside the CODE pattern are dropped, so reader output never
        // reaches the exception message unchecked.
        return (code.isPresent() && CODE.matcher(code.get()).matches())
            ? code : Optional.empty();
    }

    private FailureKind kindOf(HttpResponse response, Optional<JsonValue> body,
                               Optional<String> code) {
        // The first rule returning a non-empty result decides, and the later rules, the overrides
        // and the default table are skipped. A rule returning null throws NullPointerException.
        for (Rule rule : rules) {
            Optional<FailureKind> decided = Objects.requireNonNull(
                rule.kind(response, body, code), "Rule returned null");
            if (decided.isPresent()) {
                return decided.get();
            }
        }
        // The status-and-code override needs both parts to match. An override for 400 with
        // invalid_grant does not apply to a 401 carrying the same code, which falls through to the
        // status-only lookup.
        if (code.isPresent()) {
            FailureKind byCode = byStatusAndCode.get(key(response.statusCode(), code.get()));
            if (byCode != null) {
                return byCode;
            }
        }
        FailureKind byStatusOnly = byStatus.get(response.statusCode());
        // defaultKind re-checks the status, but a response from HttpResponse.of is always within
        // 100..999 and failure() has already refused 2xx, so that check does not throw on this
        // path.
        return byStatusOnly != null ? byStatusOnly : defaultKind(response.statusCode());
    }

    private static String key(int status, String code) {
        return status + " " + code;
    }

    /**
     * Shared by defaultKind and both kind() overrides. An override can therefore be registered for
     * 1xx and 3xx, which failure() also maps, but never for 2xx.
     */
    private static void checkFailureStatus(int status) {
        if (status < 100 || status > 999) {
            throw new IllegalArgumentException("status must be from 100 to 999: " + status);
        }
        if (status >= 200 && status < 300) {
            throw new IllegalArgumentException("a " + status + " response is not a failure");
        }
    }

    /** A mapper under construction; not thread-safe. */
    public static final class Builder {

        private final String providerId;
        private CodeReader codeReader;
        private final List<Rule> rules = new ArrayList<Rule>();
        private final Map<Integer, FailureKind> byStatus = new HashMap<Integer, FailureKind>();
        private final Map<String, FailureKind> byStatusAndCode
            = new HashMap<String, FailureKind>();

        /**
         * The id is checked up front because it goes into every exception message. Null, blank and
         * control characters such as a line break are refused.
         */
        private Builder(String providerId) {
            Objects.requireNonNull(providerId, "providerId");
            if (providerId.trim().isEmpty()) {
                throw new IllegalArgumentException("providerId must not be empty");
            }
            for (int i = 0; i < providerId.length(); i++) {
                if (Character.isISOControl(providerId.charAt(i))) {
                    throw new IllegalArgumentException(
                        "providerId must not have control characters");
                }
            }
            this.providerId = providerId;
        }

        /**
         * Extracts the provider's own error code from the failure body, so
         * messages name the cause ({@code invalid_grant},
         * {@code InvalidMessageId}).
         *
         * @param reader extracts a code, or empty
         * @return this builder
         * @throws IllegalStateException if a reader is already set
         */
        public Builder providerCode(CodeReader reader) {
            Objects.requireNonNull(reader, "reader");
            // A second reader is refused rather than replacing the first, so only one source of
            // codes is ever active.
            if (codeReader != null) {
                throw new IllegalStateException("the provider code reader is already set");
            }
            codeReader = reader;
            return this;
        }

        /**
         * Pins the outcome for every failure of a status code. Consulted after
         * the rules and the status-and-code overrides, before the built-in table.
         *
         * @param status the failure status, from 100 to 999
         * @param kind the kind to use
         * @return this builder
         * @throws IllegalArgumentException if the status is not a failure, or
         *     already has an override
         */
        public Builder kind(int status, FailureKind kind) {
            checkFailureStatus(status);
            Objects.requireNonNull(kind, "kind");
            // Duplicates throw rather than overwrite, so the order of registration never silently
            // decides a mapping.
            if (byStatus.containsKey(status)) {
                throw new IllegalArgumentException("status " + status
                    + " already has a kind");
            }
            byStatus.put(status, kind);
            return this;
        }

        /**
         * Pins the outcome for one provider code with a status. Codes are
         * matched case-sensitively.
         *
         * @param status the failure status this code came with
         * @param providerCode a provider code
         * @param kind the kind to use
         * @return this builder
         * @throws IllegalArgumentException if the status is not a failure, the
         *     code is malformed, or the pair already has an override
         */
        public Builder kind(int status, String providerCode, FailureKind kind) {
            checkFailureStatus(status);
            Objects.requireNonNull(providerCode, "providerCode");
            Objects.requireNonNull(kind, "kind");
            // This is the same pattern providerCode() applies to codes read from bodies; a code
            // failing it here could never be matched anyway.
            if (!CODE.matcher(providerCode).matches()) {
                throw new IllegalArgumentException(
                    "a provider code has only letters, digits and _ . : -, up to 100");
            }
            // The key is the same string kindOf builds at lookup time, so matching is exact and
            // case-sensitive.
            String key = key(status, providerCode);
            if (byStatusAndCode.containsKey(key)) {
                throw new IllegalArgumentException("status " + status + " with "
                    + providerCode + " already has a kind");
            }
            byStatusAndCode.put(key, kind);
            return this;
        }

        /**
         * Appends a rule consulted, in the order added, before the overrides
         * and the built-in table.
         *
         * @param rule a provider-specific classifier
         * @return this builder
         */
        public Builder rule(Rule rule) {
            // Null is refused at registration, so kindOf never meets a null rule.
            rules.add(Objects.requireNonNull(rule, "rule"));
            return this;
        }

        /**
         * Builds an immutable mapper.
         *
         * @return a mapper
         */
        public FailureMapper build() {
            // The builder keeps its state. Calling build() again, or after more registrations,
            // gives an independent mapper.
            return new FailureMapper(this);
        }
    }

    /**
     * Extracts a provider's own error code from a failure body.
     *
     * @see Builder#providerCode(CodeReader)
     */
    public interface CodeReader {

        /**
         * Reads the code, if the body has one.
         *
         * @param body the already-parsed failure body
         * @return a code, or empty; never {@code null}
         */
        Optional<String> read(JsonValue body);
    }

    /**
     * A provider-specific classifier consulted before the built-in table and
     * the overrides.
     *
     * @see Builder#rule(Rule)
     */
    public interface Rule {

        /**
         * Decides the kind, if this rule has an opinion.
         *
         * @param response the failed response
         * @param body the already-parsed body, for convenience
         * @param providerCode the extracted code, if any
         * @return the kind, or empty to defer to the next rule
         */
        Optional<FailureKind> kind(HttpResponse response, Optional<JsonValue> body,
                                   Optional<String> providerCode);
    }
}
