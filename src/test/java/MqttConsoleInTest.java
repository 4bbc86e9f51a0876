/*
 * Feeds two lines to ConsoleIn's standard input and checks that each is published as the value of
 * its text event, and that end of input makes it exit with status 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MqttConsoleInTest extends ProgramTestSupport {
    @Test
    void publishesEachLineUntilEndOfInput() throws Exception {
        String topic = "Tutorial/ConsoleIn/U/dave/E/text";
        // Subscribing before the program starts keeps the first line from being published unseen.
        subscribe(topic);
        Program consoleIn = start("MqttConsoleIn", "dave");

        consoleIn.process().getOutputStream().write("first line\nsecond\n".getBytes(StandardCharsets.UTF_8));
        // Closing standard input is the end of input that lets the program finish.
        consoleIn.process().getOutputStream().close();

        assertEquals("first line", expectMessage(topic).value());
        assertEquals("second", expectMessage(topic).value());
        assertTrue(consoleIn.process().waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, consoleIn.process().exitValue());
    }
}
