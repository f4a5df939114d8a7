/*
 * Runs the SMTP2GO transport against one stub HTTP server shared by all tests, including the
 * nested ones. Every send needs a stub response queued first; accept() queues a success, and
 * answer() wraps any other response as a failure case. The stub is reset before each test and
 * closed after all of them. The direct tests check the request's path, API-key header and template
 * fields, and the parsing of provider properties. The nested classes hand the transport to the
 * TCK's failure, mapping, precheck and redaction contracts, each with its own cases or a way to
 * read the request back as an Email.
 */
package io.obronia.mailroom.smtp2go;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronia.mailroom.Address;
import io.obronia.mailroom.Attachment;
import io.obronia.mailroom.Email;
import io.obronia.mailroom.FailureKind;
import io.obronia.mailroom.InvalidConfigException;
import io.obronia.mailroom.Mailroom;
import io.obronia.mailroom.Secret;
import io.obronia.mailroom.SendResult;
import io.obronia.mailroom.http.JsonValue;
import io.obronia.mailroom.spi.MailTransport;
import io.obronia.mailroom.spi.SendContext;
import io.obronia.mailroom.tck.FailureCase;
import io.obronia.mailroom.tck.FailureContract;
import io.obronia.mailroom.tck.HttpFailureCases;
import io.obronia.mailroom.tck.MappingContract;
import io.obronia.mailroom.tck.PrecheckContract;
import io.obronia.mailroom.tck.RecordedRequest;
import io.obronia.mailroom.tck.RedactionContract;
import io.obronia.mailroom.tck.StubHttpServer;
import io.obronia.mailroom.tck.StubResponse;
import io.obronia.mailroom.tck.TckEmails;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** The SMTP2GO transport pointed at the TCK's stub server, through the four TCK contracts. */
class Smtp2GoTransportTest {

    static final StubHttpServer SERVER = StubHttpServer.start();

    /**
     * A short read timeout keeps the timeout case fast. That case stalls for three times this,
     * 1500 ms, so the transport gives up first.
     */
    private static final Duration READ_TIMEOUT = Duration.ofMillis(500);

    /**
     * A success body with one sent message. Its email_id becomes the provider message id checked
     * below.
     */
    private static final String ACCEPTED =
            "{\"request_id\":\"r-1\",\"data\":{\"succeeded\":1,\"failed\":0,\"failures\":[],\"email_id\":\"1rAbC-xyz\"}}";

    @AfterAll
    static void stop() {
        SERVER.close();
    }

    @BeforeEach
    void reset() {
        SERVER.reset();
    }

    static Smtp2GoTransport transport(Secret apiKey) {
        // Points the transport at the stub's base URI instead of a regional endpoint, with the
        // given key and the short read timeout.
        return new Smtp2GoTransport("smtp2go-test", SERVER.baseUri(), apiKey, READ_TIMEOUT);
    }

    static void accept() {
        // Queues the success reply for the next request. A send with nothing queued has no success
        // to receive.
        SERVER.enqueue(StubResponse.status(200).json(ACCEPTED));
    }

    static FailureCase answer(String name, StubResponse response, FailureKind kind) {
        // The setup step queues the given response, so the failure case expects that kind once the
        // send gets it.
        return FailureCase.of(name, () -> SERVER.enqueue(response), kind);
    }

    @Test
    void postsTheEmailAndTemplatesAsJson() {
        try (Smtp2GoTransport transport = transport(Secret.of("api-k1"))) {
            accept();
            SendResult result = transport.send(TckEmails.minimal(), SendContext.builder().build());
            assertEquals("1rAbC-xyz", result.providerMessageId().orElseThrow());
            RecordedRequest request = SERVER.lastRequest();
            assertEquals("POST", request.method());
            assertEquals("/v3/email/send", request.path());
            // The key travels in the x-smtp2go-api-key header, read here in lowercase.
            assertEquals("api-k1", request.header("x-smtp2go-api-key").orElseThrow());
            assertEquals("application/json; charset=utf-8", request.header("Content-Type").orElseThrow());

            accept();
            Email templated = Email.builder().from("desk@example.com").to("ada@example.com")
                    .with(Smtp2GoOptions.builder().templateId("welcome-1").templateData("name", "Ada")
                            .templateData("items", List.of(1, 2)).build())
                    .build();
            // A templated email with no subject or body still passes precheck, since the template
            // supplies the content.
            assertTrue(transport.precheck(templated).passed());
            transport.send(templated, SendContext.builder().build());
            JsonValue json = JsonValue.parse(SERVER.lastRequest().body());
            assertEquals("welcome-1", json.get("template_id").asString().orElseThrow());
            // Template data keeps insertion order, and the list is written as a JSON array.
            assertEquals("{\"name\":\"Ada\",\"items\":[1,2]}", json.get("template_data").toJson());
            assertTrue(json.get("subject").isMissing());
        }
        // Template data without a template id is refused at build time.
        assertThrows(IllegalStateException.class, () -> Smtp2GoOptions.builder().templateData("a", 1).build());
        // A plain Object has no JSON form, so templateData refuses it.
        assertThrows(IllegalArgumentException.class,
                () -> Smtp2GoOptions.builder().templateId("t").templateData("when", new Object()).build());
    }

    @Test
    void providerConfigFromProperties() {
        // The three value problems are reported together. The api-key is present, so it raises
        // none.
        InvalidConfigException e = assertThrows(InvalidConfigException.class, () -> Mailroom.fromProperties(Map.of(
                "transports.api.type", "smtp2go",
                "transports.api.api-key", "k",
                "transports.api.region", "mars",
                "transports.api.connect-timeout", "0ms",
                "transports.api.read-timeout", "soon")));
        assertEquals(List.of(
                "transport 'api': 'region' must be global, us, eu or au",
                "transport 'api': 'connect-timeout' must be from 1ms to 2147483647ms",
                "transport 'api': 'read-timeout' must be a duration such as 250ms, 30s, 5m, 1h or PT30S"), e.problems());

        // An uppercase region such as EU is accepted.
        Mailroom mailroom = Mailroom.fromProperties(Map.of(
                "transports.api.type", "smtp2go", "transports.api.api-key", "k", "transports.api.region", "EU"));
        // toString names the configured transports and marks the instance once it has been closed.
        assertEquals("Mailroom[api]", mailroom.toString());
        mailroom.close();
        assertEquals("Mailroom[api] (closed)", mailroom.toString());
    }

    @Nested
    class Failures extends FailureContract {
        @Override
        protected MailTransport newTransport() {
            return transport(Secret.of("k"));
        }

        @Override
        protected List<FailureCase> failureCases() {
            // Copied into an ArrayList so the provider-specific cases can be appended to the
            // standard HTTP ones.
            List<FailureCase> cases = new ArrayList<>(HttpFailureCases.standard(SERVER));
            cases.add(HttpFailureCases.readTimeout(SERVER, READ_TIMEOUT.multipliedBy(3)));
            // SMTP2GO reports an invalid key as a 400 with an API_EXCEPTION code, and that maps to
            // AUTHENTICATION rather than to an invalid message.
            cases.add(answer("unknown api_key", StubResponse.status(400).json("{\"data\":{\"error_code\":"
                    + "\"E_ApiResponseCodes.API_EXCEPTION\",\"error\":\"Invalid 'api_key' given\"}}"),
                    FailureKind.AUTHENTICATION).status(400));
            cases.add(answer("endpoint not allowed", StubResponse.status(400).json("{\"data\":{\"error_code\":"
                    + "\"E_ApiResponseCodes.ENDPOINT_PERMISSION_DENIED\"}}"), FailureKind.AUTHENTICATION));
            // With no Retry-After header on a 429, the expected retry delay is one minute.
            cases.add(answer("429 without Retry-After", StubResponse.status(429).json("{}"),
                    FailureKind.RATE_LIMITED).retryAfter(Duration.ofMinutes(1)));
            // An HTTP 200 whose data says succeeded 0 and failed 1 is still a rejection; the
            // status alone is not success.
            cases.add(answer("200 that sent nothing", StubResponse.status(200).json(
                    "{\"data\":{\"succeeded\":0,\"failed\":1,\"failures\":[\"x\"]}}"), FailureKind.REJECTED));
            // A 200 that counts a success but gives no email_id leaves the send unconfirmed, so
            // the outcome is unknown.
            cases.add(answer("200 without an email_id", StubResponse.status(200).json("{\"data\":{\"succeeded\":1}}"),
                    FailureKind.UNKNOWN_OUTCOME));
            return cases;
        }
    }

    @Nested
    class Mapping extends MappingContract {
        @Override
        protected MailTransport newTransport() {
            return transport(Secret.of("k"));
        }

        @Override
        protected void acceptNextSend() {
            accept();
        }

        /** The SMTP2GO request read back into an Email. */
        @Override
        protected Email lastSent() {
            // The request is read back field by field into an Email, so the contract can compare
            // it with the one it sent.
            JsonValue json = JsonValue.parse(SERVER.lastRequest().body());
            Email.Builder email = Email.builder().from(json.get("sender").asString().orElseThrow());
            json.get("to").elements().forEach(to -> email.to(to.asString().orElseThrow()));
            json.get("cc").elements().forEach(cc -> email.cc(cc.asString().orElseThrow()));
            json.get("bcc").elements().forEach(bcc -> email.bcc(bcc.asString().orElseThrow()));
            json.get("subject").asString().ifPresent(email::subject);
            json.get("text_body").asString().ifPresent(email::text);
            json.get("html_body").asString().ifPresent(email::html);
            for (JsonValue header : json.get("custom_headers").elements()) {
                String name = header.get("header").asString().orElseThrow();
                String value = header.get("value").asString().orElseThrow();
                switch (name) {
                    // Reply-To and X-Mailroom-Tags were sent as values joined by ", ", so
                    // splitting on ", " restores the list.
                    case "Reply-To" -> email.replyTo(value.split(", "));
                    case "X-Mailroom-Tags" -> email.tag(value.split(", "));
                    // Metadata values are read with asString, so only string metadata reads back
                    // here.
                    case "X-Mailroom-Metadata" -> JsonValue.parse(value).fields()
                            .forEach((key, v) -> email.metadata(key, v.asString().orElseThrow()));
                    default -> email.header(name, value);
                }
            }
            for (JsonValue part : json.get("attachments").elements()) {
                // fileblob holds the bytes as Base64, decoded in blob(). Attachments and inlines
                // come from separate arrays, which keeps their disposition apart.
                email.attach(Attachment.of(part.get("filename").asString().orElseThrow(),
                        part.get("mimetype").asString().orElseThrow(), blob(part)));
            }
            for (JsonValue part : json.get("inlines").elements()) {
                email.attach(Attachment.inline(part.get("filename").asString().orElseThrow(),
                        part.get("mimetype").asString().orElseThrow(), blob(part)));
            }
            return email.build();
        }

        private byte[] blob(JsonValue part) {
            return Base64.getDecoder().decode(part.get("fileblob").asString().orElseThrow());
        }
    }

    @Nested
    class Prechecks extends PrecheckContract {
        @Override
        protected MailTransport newTransport() {
            return transport(Secret.of("k"));
        }

        @Override
        protected Map<String, Email> rejectedEmails() {
            Map<String, Email> rejected = new LinkedHashMap<>();
            // Each entry pairs a label with an email that precheck must refuse.
            rejected.put("no from", Email.builder().to("ada@example.com").subject("s").text("t").build());
            rejected.put("no To", Email.builder().from("desk@example.com").cc("ada@example.com").subject("s").text("t")
                    .build());
            List<Address> many = new ArrayList<>();
            // user0 to user100 makes 101 To addresses.
            for (int i = 0; i < 101; i++) {
                many.add(Address.of("user" + i + "@example.com"));
            }
            rejected.put("101 To", Email.builder().from("desk@example.com").to(many).subject("s").text("t").build());
            // The header line is "X-Mailroom-Metadata: " (21 characters) plus {"note":"…"} (991
            // with the 980 n's), which comes to 1012, over 998.
            rejected.put("metadata line over 998", Email.builder().from("desk@example.com").to("ada@example.com")
                    .subject("s").text("t").metadata("note", "n".repeat(980)).build());
            return rejected;
        }
    }

    @Nested
    class Redaction extends RedactionContract {
        @Override
        protected MailTransport newTransport(Secret secret) {
            // The transport is built with whatever secret the contract supplies, instead of the
            // fixed "k".
            return transport(secret);
        }

        @Override
        protected void acceptNextSend() {
            accept();
        }

        @Override
        protected List<FailureCase> failureCases() {
            // Only the standard HTTP failures, with no provider cases added.
            return HttpFailureCases.standard(SERVER);
        }
    }
}
