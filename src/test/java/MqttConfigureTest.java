/*
 * Runs ROT13 and ConsoleOut, lets MqttConfigure wire ConsoleIn's text events to ROT13 and ROT13's
 * crypted events to ConsoleOut, then checks that a typed line reaches ConsoleOut encrypted.
 */
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MqttConfigureTest extends ProgramTestSupport {
    @Test
    void wiresConsoleInThroughRot13ToConsoleOut() throws Exception {
        Program rot13 = start("MqttRot13", "r");
        Program consoleOut = start("MqttConsoleOut", "o");
        // Waiting for these lines first means both programs already listen for intents when
        // MqttConfigure sends its own.
        rot13.expectLine("ROT13 waits for Intent on Tutorial/ROT13/U/r/I");
        consoleOut.expectLine("ConsoleOut waits for Intent on Tutorial/ConsoleOut/U/o/I");

        start("MqttConfigure", "i", "r", "o").expectLine("Wired: ConsoleIn -> ROT13 -> ConsoleOut");
        rot13.expectLine("ROT13 now listens to Tutorial/ConsoleIn/U/i/E/text");
        consoleOut.expectLine("ConsoleOut now listens to Tutorial/ROT13/U/r/E/crypted");

        Program consoleIn = start("MqttConsoleIn", "i");
        consoleIn.process().getOutputStream().write("Hello, World!\n".getBytes(StandardCharsets.UTF_8));
        // Closing standard input gives ConsoleIn end of input after its single line.
        consoleIn.process().getOutputStream().close();
        consoleOut.expectLine("Uryyb, Jbeyq!");
    }
}
