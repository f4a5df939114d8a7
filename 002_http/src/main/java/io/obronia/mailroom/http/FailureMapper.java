/*
 * Turns a failed HTTP response into a SendFailedException that carries a FailureKind, the status,
 * the provider id, a checked provider error code and a retry delay. A Builder collects an optional
 * CodeReader, an ordered list of Rules and two override tables, and build copies them into an
 * immutable mapper. For each response, failure parses the JSON body once and extracts the code. It
 * then resolves the kind from the rules, then the status-and-code table, then the status table,
 * then defaultKind. The retry delay comes from Retry-After or, for a rate-limited answer only,
 * from the reset time of an exhausted RateLimit budget.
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
 * Maps non-2xx HTTP answers to the shared {@link SendFailedException} vocabulary: the
 * {@link FailureKind} a caller reacts to, the provider's own error code, and any usable
 * {@code Retry-After} value from the response.
 *
 * <p>A provider adds its own status table with the builder; cases a table cannot express are
 * added with {@link Builder#rule(Rule)}.</p>
 */
public final class FailureMapper {

    /** A provider code is letters, digits, and {@code _ . : -}, at most 100 characters. */
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9_.:-]{1,100}");

    /**
     * The constructor copies these from the builder, so a builder reused after build never changes
     * a mapper already made; codeReader stays null when none was set, and that turns code
     * extraction off.
     */
    private final String providerId;
    private final CodeReader codeReader;
    private final List<Rule> rules;
    private final Map<Integer, FailureKind> byStatus;
    private final Map<String, FailureKind> byStatusAndCode;

    private FailureMapper(Builder builder) {
        this.providerId = builder.providerId;
        this.codeReader = builder.codeReader;
        // List.copyOf and the HashMap copies are snapshots; the rules keep their registration
        // order, and that order decides which rule answers first.
        this.rules = List.copyOf(builder.rules);
        this.byStatus = Collections.unmodifiableMap(new HashMap<>(builder.byStatus));
        this.byStatusAndCode = Collections.unmodifiableMap(new HashMap<>(builder.byStatusAndCode));
    }

    /** A builder for the provider {@code providerId}, which the failure messages name. */
    public static Builder builder(String providerId) {
        return new Builder(providerId);
    }

    /**
     * The kind this mapper gives a status with no more specific entry; the answer for a status
     * that is not an HTTP failure status is {@link FailureKind#UNAVAILABLE}.
     *
     * @param status the HTTP status code
     * @return the default failure kind
     * @throws IllegalArgumentException if the status is not from 100 to 999, or a 2xx status
     */
    public static FailureKind defaultKind(int status) {
        // Out-of-range and 2xx statuses are rejected before the switch, so for example 204 or 1000
        // throw instead of getting a kind.
        checkFailureStatus(status);
        return switch (status) {
            case 429 -> FailureKind.RATE_LIMITED;
            case 401, 403, 407 -> FailureKind.AUTHENTICATION;
            case 400, 413, 422 -> FailureKind.INVALID_MESSAGE;
            case 408, 425 -> FailureKind.UNAVAILABLE;
            // 409 goes with 504 as an unknown outcome, ahead of the 4xx range rule that would
            // otherwise make it REJECTED.
            case 504, 409 -> FailureKind.UNKNOWN_OUTCOME;
            // Statuses that are not listed fall through by range: 302 gives UNAVAILABLE, 404
            // REJECTED, 503 UNAVAILABLE, and anything from 600 to 999 UNKNOWN_OUTCOME.
            default -> status < 400 ? FailureKind.UNAVAILABLE
                    : status < 500 ? FailureKind.REJECTED
                    : status < 600 ? FailureKind.UNAVAILABLE : FailureKind.UNKNOWN_OUTCOME;
        };
    }

    /**
     * The failure this response maps to.
     *
     * @param response a non-2xx response
     * @param clock the clock {@code Retry-After} is read against
     * @return the failure to throw
     * @throws NullPointerException if either argument is {@code null}
     * @throws IllegalArgumentException if the response is successful
     */
    public SendFailedException failure(HttpResponse response, Clock clock) {
        Objects.requireNonNull(response, "response");
        Objects.requireNonNull(clock, "clock");
        int status = response.statusCode();
        if (response.isSuccessful()) {
            throw new IllegalArgumentException("a " + status + " response is not a failure");
        }
        // The body is parsed once, and the same Optional goes to the code reader and to every
        // rule, so neither has to read the response again.
        Optional<JsonValue> body = response.tryJson();
        Optional<String> code = providerCode(body);
        // A status outside 100 to 999 that no rule or table entry catches reaches defaultKind and
        // throws IllegalArgumentException here.
        FailureKind kind = kindOf(response, body, code);
        Optional<Duration> retryAfter = RetryAfter.of(response, clock);
        // The rate-limit budget is only a fallback: an explicit Retry-After always wins, and no
        // kind other than RATE_LIMITED takes a delay from the budget headers.
        if (retryAfter.isEmpty() && kind == FailureKind.RATE_LIMITED) {
            Optional<RateLimit> budget = RateLimit.of(response, clock);
            // A budget that is not yet exhausted leaves retryAfter empty.
            if (budget.isPresent() && budget.get().exhausted()) {
                retryAfter = budget.get().resetIn();
            }
        }

        // The message reads, for example, "acme answered 429 (too_many_requests)", or "acme
        // answered 503" when no valid code was read.
        SendFailedException.Builder failure = SendFailedException.builder(kind,
                        providerId + " answered " + status + (code.isPresent() ? " (" + code.get() + ")" : ""))
                .statusCode(status)
                .providerId(providerId);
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
        // Both tables are counted together; one rule, two status entries and one status-and-code
        // entry give "FailureMapper[acme, 1 rule, 3 overrides]".
        int overrides = byStatus.size() + byStatusAndCode.size();
        return "FailureMapper[" + providerId + ", " + rules.size()
                + (rules.size() == 1 ? " rule, " : " rules, ") + overrides
                + (overrides == 1 ? " override]" : " overrides]");
    }

    private Optional<String> providerCode(Optional<JsonValue> body) {
        // With no reader registered, or no JSON body, there is no code, so the status-and-code
        // table is never consulted.
        if (codeReader == null || body.isEmpty()) {
            return Optional.empty();
        }
        // A reader must return an Optional; if it returns null, that throws NullPointerException
        // instead of being read as no code.
        Optional<String> code = Objects.requireNonNull(codeReader.read(body.get()), "CodeReader returned null");
        // a code the mapper cannot represent is treated as absent: it must not abort handling
        return code.isPresent() && CODE.matcher(code.get()).matches() ? code : Optional.empty();
    }

    /**
     * Rules run in registration order and the first non-empty answer wins, ahead of both tables;
     * for example, a rule can send a 400 that carries a quota code to RATE_LIMITED even when
     * byStatus maps 400 to INVALID_MESSAGE.
     */
    private FailureKind kindOf(HttpResponse response, Optional<JsonValue> body, Optional<String> code) {
        for (Rule rule : rules) {
            Optional<FailureKind> kind = Objects.requireNonNull(rule.kind(response, body, code),
                    "Rule returned null");
            if (kind.isPresent()) {
                return kind.get();
            }
        }
        if (code.isPresent()) {
            // The status-and-code entry narrows the status entry: with 403 mapped to REJECTED and
            // (403, "bad_key") mapped to AUTHENTICATION, a 403 with code bad_key becomes
            // AUTHENTICATION.
            FailureKind exact = byStatusAndCode.get(key(response.statusCode(), code.get()));
            if (exact != null) {
                return exact;
            }
        }
        FailureKind byExactStatus = byStatus.get(response.statusCode());
        return byExactStatus != null ? byExactStatus : defaultKind(response.statusCode());
    }

    /**
     * Codes that match CODE contain no space, so a key such as "400 invalid_to" always splits into
     * one status and one code.
     */
    private static String key(int status, String code) {
        return status + " " + code;
    }

    /**
     * defaultKind and both builder kind methods use this check, so no table entry can be
     * registered for a status that defaultKind would refuse.
     */
    private static void checkFailureStatus(int status) {
        if (status < 100 || status > 999) {
            throw new IllegalArgumentException("status must be from 100 to 999: " + status);
        }
        if (status >= 200 && status < 300) {
            throw new IllegalArgumentException("a " + status + " response is not a failure");
        }
    }

    /** Reads a provider's own error code from a failure body. */
    @FunctionalInterface
    public interface CodeReader {

        /** The code, or empty when the body carries none. */
        Optional<String> read(JsonValue body);
    }

    /** An extra rule a provider registers where its errors don't fit the status tables. */
    @FunctionalInterface
    public interface Rule {

        /** The kind this rule gives, or empty to leave the answer to the later rules. */
        Optional<FailureKind> kind(HttpResponse response, Optional<JsonValue> body, Optional<String> code);
    }

    /** Builds a {@link FailureMapper}. */
    public static final class Builder {

        private final String providerId;
        /**
         * This stays null until providerCode is called, and the mapper keeps that null to mean
         * that no code is read.
         */
        private CodeReader codeReader;
        private final List<Rule> rules = new ArrayList<>();
        private final Map<Integer, FailureKind> byStatus = new HashMap<>();
        private final Map<String, FailureKind> byStatusAndCode = new HashMap<>();

        private Builder(String providerId) {
            Objects.requireNonNull(providerId, "providerId");
            // Blank ids such as "  " are refused, and so are control characters such as a newline
            // anywhere in the id; the id goes verbatim into every failure message.
            if (providerId.trim().isEmpty()) {
                throw new IllegalArgumentException("providerId must not be empty");
            }
            for (int i = 0; i < providerId.length(); i++) {
                if (Character.isISOControl(providerId.charAt(i))) {
                    throw new IllegalArgumentException("providerId must not have control characters");
                }
            }
            this.providerId = providerId;
        }

        /** Sets the reader for the provider's own error code; it can be set once. */
        public Builder providerCode(CodeReader reader) {
            Objects.requireNonNull(reader, "reader");
            // A second call throws instead of quietly replacing the first reader.
            if (codeReader != null) {
                throw new IllegalStateException("the provider code reader is already set");
            }
            this.codeReader = reader;
            return this;
        }

        /** The kind for one exact status; each status can be given a kind once. */
        public Builder kind(int status, FailureKind kind) {
            checkFailureStatus(status);
            Objects.requireNonNull(kind, "kind");
            // A repeated status throws instead of overwriting, so two conflicting entries for one
            // status cannot both be registered unnoticed.
            if (byStatus.containsKey(status)) {
                throw new IllegalArgumentException("status " + status + " already has a kind");
            }
            byStatus.put(status, kind);
            return this;
        }

        /** The kind for one status combined with the provider's own code, which narrows the answer. */
        public Builder kind(int status, String providerCode, FailureKind kind) {
            checkFailureStatus(status);
            Objects.requireNonNull(providerCode, "providerCode");
            Objects.requireNonNull(kind, "kind");
            // This is the same CODE pattern the mapper applies to codes it reads; an entry outside
            // it could never match, because a read code that fails the pattern is discarded.
            if (!CODE.matcher(providerCode).matches()) {
                throw new IllegalArgumentException("a provider code has only letters, digits and _ . : -, up to 100");
            }
            String key = key(status, providerCode);
            if (byStatusAndCode.containsKey(key)) {
                throw new IllegalArgumentException("status " + status + " with " + providerCode + " already has a kind");
            }
            byStatusAndCode.put(key, kind);
            return this;
        }

        /** Adds a rule consulted before the table. */
        public Builder rule(Rule rule) {
            // Rules are appended, so the first one added is asked first.
            rules.add(Objects.requireNonNull(rule, "rule"));
            return this;
        }

        /** The built mapper. */
        public FailureMapper build() {
            // The mapper copies the builder's state, so build can be called again, or the builder
            // changed, without affecting mappers already built.
            return new FailureMapper(this);
        }
    }
}
