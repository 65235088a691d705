/*
 * Checks the account handler end to end: each test starts a local GeminiApi server that accepts
 * only the key good-key, sets standin.redirect to pair the service's URL with that server's port,
 * and loads things into a Host whose printed lines go to a buffer. The tests then poll that buffer
 * for the status or state line they expect. They cover a successful account check, three kinds of
 * account error, recovery once the server is back, and a prompt whose answer echoes the sampling
 * settings.
 */
package org.openhab.binding.gemini.internal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.GeminiApi;
import standin.Host;

class GeminiHandlerTest {

    /**
     * The Host load syntax takes a line of the form "component <class name>" to register the
     * handler factory.
     */
    private static final String FACTORY = "component " + GeminiHandlerFactory.class.getName();

    /**
     * Host writes here from its own threads through an autoflushing PrintStream, while the test
     * thread reads it in awaitLine.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private GeminiApi api;
    private Host host;

    @BeforeEach
    void start() throws Exception {
        // The port given here is 0; getPort returns the port actually in use, which both the
        // redirect and unreachableService rely on.
        api = new GeminiApi(0, "good-key");
        // Set before any thing is loaded, because the account check runs as soon as a thing is.
        System.setProperty("standin.redirect",
                "https://generativelanguage.googleapis.com=http://127.0.0.1:" + api.getPort());
        host = new Host(new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        host.close();
        api.stop();
        // Cleared so the property does not carry over into other tests in the same JVM.
        System.clearProperty("standin.redirect");
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s in all), then asserts once more so a timeout
     * fails with the whole output in the message.
     */
    private void awaitLine(String line) throws InterruptedException {
        for (int i = 0; i < 100 && !output.toString(StandardCharsets.UTF_8).contains(line); i++) {
            Thread.sleep(50);
        }
        assertTrue(output.toString(StandardCharsets.UTF_8).contains(line), () -> "no «" + line + "» in\n" + output);
    }

    @Test
    void accountCheck() throws Exception {
        host.load(FACTORY, "thing gemini:account:a apiKey=good-key");
        awaitLine("status gemini:account:a ONLINE");
    }

    @Test
    void accountErrors() throws Exception {
        // Three accounts with different ids are loaded at once, so each status line can be told
        // apart by its thing id.
        host.load(FACTORY, "thing gemini:account:key apiKey=bad-key", "thing gemini:account:model apiKey=good-key model=none",
                "thing gemini:account:blank apiKey=");
        awaitLine("status gemini:account:key OFFLINE COMMUNICATION_ERROR The service answered 400");
        awaitLine("status gemini:account:model OFFLINE CONFIGURATION_ERROR The model none is not available.");
        awaitLine("status gemini:account:blank OFFLINE CONFIGURATION_ERROR The API key is not set.");
    }

    @Test
    void unreachableService() throws Exception {
        // The port is saved before the stop so a new server can be started on it; the redirect
        // still names that port.
        int port = api.getPort();
        api.stop();
        host.load(FACTORY, "thing gemini:account:a apiKey=good-key");
        awaitLine("status gemini:account:a OFFLINE COMMUNICATION_ERROR The service can't be reached");
        // the service is back: the next prompt's answer brings the account back online
        api = new GeminiApi(port, "good-key");
        // The prompt is sent while the account is offline, and the test expects its answer and the
        // ONLINE status that follows.
        host.run("gemini:account:a:prompt Hello");
        awaitLine("state gemini:account:a:response You said \"Hello\"");
        awaitLine("status gemini:account:a ONLINE");
    }

    @Test
    void prompt() throws Exception {
        // The sampling settings come from the thing's configuration, and the expected answer
        // echoes each of them back, which shows that all three reached the request.
        host.load(FACTORY, "thing gemini:account:a apiKey=good-key temperature=0.5 topP=0.8 maxOutputTokens=100");
        awaitLine("status gemini:account:a ONLINE");
        host.run("gemini:account:a:prompt Hello");
        awaitLine("state gemini:account:a:response You said \"Hello\" (temperature 0.5, topP 0.8, maxOutputTokens 100)");
    }
}
