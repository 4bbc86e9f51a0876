/*
 * Drives ConsoleOut with intents in both YAML and JSON form. It checks that ConsoleOut prints
 * texts from its subscription, reports the subscribed filter as status and ignores an invalid
 * filter. It also checks that ConsoleOut keeps working after the broker restarts.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MqttConsoleOutTest extends ProgramTestSupport {
    static final String INTENT = "Tutorial/ConsoleOut/U/carol/I";

    @Test
    void printsTextsOfItsSubscriptionAcrossABrokerRestartAndRejectsAnInvalidFilter() throws Exception {
        subscribe("Tutorial/ConsoleOut/U/carol/S/subscriptions/text");
        Program consoleOut = start("MqttConsoleOut", "carol");
        consoleOut.expectLine("ConsoleOut waits for Intent on " + INTENT);

        publish(INTENT, "subscribe:\n  topic: old\n");
        consoleOut.expectLine("ConsoleOut now listens to old");
        assertEquals("old", expectMessage("Tutorial/ConsoleOut/U/carol/S/subscriptions/text").value());
        publish("old", "{\"value\":\"first\"}");
        consoleOut.expectLine("first");

        // "a+" puts a wildcard inside a level, so it is rejected, and the next publish on "old"
        // shows that the earlier subscription still holds.
        publish(INTENT, "{\"subscribe\":{\"topic\":\"a+\"}}");
        consoleOut.expectLine("Rejected invalid topic filter: a+");
        publish("old", "{\"value\":\"second\"}");
        consoleOut.expectLine("second");

        // The restart drops the test client too, so it subscribes again. "true" on online and the
        // printed "third" show that the program reconnected and subscribed to "old" again.
        restartBroker();
        subscribe("Tutorial/ConsoleOut/U/carol/S/online");
        assertEquals("true", expectMessage("Tutorial/ConsoleOut/U/carol/S/online").value());
        publish("old", "{\"value\":\"third\"}");
        consoleOut.expectLine("third");
        // A new intent being obeyed shows that the intent topic was subscribed again as well.
        publish(INTENT, "{\"subscribe\":{\"topic\":\"new\"}}");
        consoleOut.expectLine("ConsoleOut now listens to new");
    }
}
