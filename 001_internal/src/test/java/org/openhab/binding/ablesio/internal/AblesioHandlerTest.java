/*
 * Runs the account and meter handlers end to end: each test starts an AblesioCloud on a free local
 * port, points the API's address at it through a system property, and loads the factory and things
 * into a Host that prints status, state and property lines to output. awaitLine polls that output
 * until an expected line appears. The tests cover account login, meter lookup by id or number,
 * forecast and tank values, the rules for submitting readings, and how access and network failures
 * reach the meter and the account.
 */
package org.openhab.binding.ablesio.internal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.AblesioCloud;
import standin.Host;

class AblesioHandlerTest {

    private static final String FACTORY = "component " + AblesioHandlerFactory.class.getName();
    /**
     * An interval of 60 seconds outlasts every awaitLine wait of about 5 seconds, so within a test
     * only the first, immediate refresh of the account runs.
     */
    private static final String ACCOUNT = "thing ablesio:account:a apiKey=key refreshInterval=60";

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private AblesioCloud cloud;
    private Host host;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the server pick a free port, read back through getPort; "key" matches
        // ACCOUNT's apiKey.
        cloud = new AblesioCloud(0, "key", 0.5, List.of("m1,Z-1,strom,kWh", "m2,T-2,heizoel,l,3000"));
        // Requests meant for the API host go to the local port instead; stop clears the property
        // again.
        System.setProperty("standin.redirect", "https://api.ablesio.de=http://127.0.0.1:" + cloud.getPort());
        host = new Host(new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        host.close();
        cloud.stop();
        System.clearProperty("standin.redirect");
    }

    private void awaitLine(String line) throws InterruptedException {
        // Up to 100 polls of 50 ms each, about 5 seconds, before the assertion decides.
        for (int i = 0; i < 100 && !output.toString(StandardCharsets.UTF_8).contains(line); i++) {
            Thread.sleep(50);
        }
        // Matches a substring, so an expected line may be a prefix of the printed one; on failure
        // the whole output is shown.
        assertTrue(output.toString(StandardCharsets.UTF_8).contains(line), () -> "no «" + line + "» in\n" + output);
    }

    @Test
    void account() throws Exception {
        // The second account's key is not "key", so the server answers 401, which isAccessProblem
        // maps to CONFIGURATION_ERROR.
        host.load(FACTORY, ACCOUNT, "thing ablesio:account:wrong apiKey=nope");
        awaitLine("status ablesio:account:a ONLINE");
        awaitLine("status ablesio:account:wrong OFFLINE CONFIGURATION_ERROR Zugang abgelehnt (HTTP 401)");
    }

    @Test
    void meterRefresh() throws Exception {
        // Three meters: one by id, one by number, and one by a number the server does not know.
        host.load(FACTORY, ACCOUNT, "thing ablesio:meter:a:byid bridge=ablesio:account:a meterId=m1",
                "thing ablesio:meter:a:bynumber bridge=ablesio:account:a meterNumber=T-2",
                "thing ablesio:meter:a:none bridge=ablesio:account:a meterNumber=X-9");
        awaitLine("state ablesio:meter:a:byid:value 4650.0");
        awaitLine("state ablesio:meter:a:byid:due ON");
        awaitLine("property ablesio:meter:a:byid meterType=strom");
        // Found by number, the meter records the id it resolved to as a property.
        awaitLine("property ablesio:meter:a:bynumber meterId=m2");
        // The unknown number takes only that meter offline, with a configuration error.
        awaitLine("status ablesio:meter:a:none OFFLINE CONFIGURATION_ERROR Zähler mit der Zählernummer X-9 gibt es in ablesio nicht.");
    }

    @Test
    void forecastAndTank() throws Exception {
        host.load(FACTORY, ACCOUNT, "thing ablesio:meter:a:oil bridge=ablesio:account:a meterId=m2");
        awaitLine("state ablesio:meter:a:oil:annualEstimate 1825.0");
        awaitLine("state ablesio:meter:a:oil:forecastCost12Months 912.5");
        awaitLine("state ablesio:meter:a:oil:tankLevel 700.0");
        awaitLine("state ablesio:meter:a:oil:tankPercent 23.3 %");
        awaitLine("state ablesio:meter:a:oil:reorder ON");
    }

    @Test
    void submitReadingAndItsRules() throws Exception {
        host.load(FACTORY, ACCOUNT, "thing ablesio:meter:a:power bridge=ablesio:account:a meterId=m1");
        awaitLine("status ablesio:meter:a:power ONLINE");
        // A value above the meter's current reading is accepted and then shown on the value
        // channel.
        host.run("ablesio:meter:a:power:submitReading 5000.5");
        awaitLine("lastSubmitStatus ok: 5000.5 übermittelt");
        awaitLine("state ablesio:meter:a:power:value 5000.5");
        // The same value again is skipped without sending.
        host.run("ablesio:meter:a:power:submitReading 5000.5");
        awaitLine("lastSubmitStatus übersprungen: unverändert");
        // A lower value is rejected, naming the last accepted value.
        host.run("ablesio:meter:a:power:submitReading 4000");
        awaitLine("lastSubmitStatus Fehler: kleiner als der letzte Stand (5000.5)");
        // Text that does not parse as a number is rejected as well.
        host.run("ablesio:meter:a:power:submitReading viel");
        awaitLine("lastSubmitStatus Fehler: „viel\" ist keine Zahl");
    }

    @Test
    void accessProblemOfAMeterTakesTheAccountOffline() throws Exception {
        host.load(FACTORY, ACCOUNT, "thing ablesio:meter:a:power bridge=ablesio:account:a meterId=m1");
        // the meter's refresh through the account is done: no request is under way
        awaitLine("state ablesio:meter:a:power:forecastCost12Months");
        // the service is gone: the meter can't reach it (and the client's kept connection is dropped)
        int port = cloud.getPort();
        // With no server, call fails with status 0, which explain reports as "ablesio nicht
        // erreichbar".
        cloud.stop();
        host.run("ablesio:meter:a:power:value REFRESH");
        awaitLine("status ablesio:meter:a:power OFFLINE COMMUNICATION_ERROR ablesio nicht erreichbar");
        // the service is back and now refuses the key
        cloud = new AblesioCloud(port, "other", 0.5, List.of("m1,Z-1,strom,kWh"));
        host.run("ablesio:meter:a:power:value REFRESH");
        // The meter keeps COMMUNICATION_ERROR for the 401 while the account turns to
        // CONFIGURATION_ERROR, the meter having passed the problem on.
        awaitLine("status ablesio:meter:a:power OFFLINE COMMUNICATION_ERROR Zugang abgelehnt (HTTP 401)");
        awaitLine("status ablesio:account:a OFFLINE CONFIGURATION_ERROR Zugang abgelehnt (HTTP 401)");
    }
}
