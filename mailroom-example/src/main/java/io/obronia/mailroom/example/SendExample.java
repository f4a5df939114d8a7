/*
 * The library's one short example: reads a properties file, lets Mailroom.fromProperties find the
 * transports through discovery, sends one email and prints the SendResult.
 */
package io.obronia.mailroom.example;

import io.obronia.mailroom.Email;
import io.obronia.mailroom.Mailroom;
import io.obronia.mailroom.MailroomException;
import io.obronia.mailroom.SendResult;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Sends one email: {@code SendExample [properties [to [subject [text]]]]}, with the properties
 * file {@code mailroom-example/mailroom.properties} by default.
 */
public final class SendExample {

    private SendExample() {
    }

    public static void main(String[] args) {
        String file = args.length > 0 ? args[0] : "mailroom-example/mailroom.properties";
        String to = args.length > 1 ? args[1] : "ada@example.com";
        String subject = args.length > 2 ? args[2] : "Hello from mailroom";
        String text = args.length > 3 ? args[3] : "This email was sent by the mailroom example.";
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(file), StandardCharsets.UTF_8)) {
            properties.load(in);
        } catch (IOException e) {
            System.err.println("Cannot read " + file + ": " + e);
            System.exit(1);
        }
        Map<String, String> map = new HashMap<>();
        properties.stringPropertyNames().forEach(name -> map.put(name, properties.getProperty(name)));
        try (Mailroom mailroom = Mailroom.fromProperties(map)) {
            SendResult result = mailroom.send(Email.builder().to(to).subject(subject).text(text).build());
            System.out.println(result);
        } catch (MailroomException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
