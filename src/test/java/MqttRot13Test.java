/*
 * Checks ROT13 end to end against the broker: its retained online status, intents that set a
 * subscription or carry text directly, encryption of texts from a wildcard subscription, recovery
 * after a broker restart, and its last will. The second test shows that an invalid filter rejects
 * the whole intent.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MqttRot13Test extends ProgramTestSupport {
    @Test
    void encryptsSubscribedAndIntentTextsAcrossABrokerRestartAndLeavesItsWill() throws Exception {
        String root = "Tutorial/ROT13/U/bob";
        Program rot13 = start("MqttRot13", "bob");
        rot13.expectLine("ROT13 waits for Intent on " + root + "/I");
        // Subscribing after the program is up still yields online, because that status is
        // retained.
        subscribe(root + "/#");

        MqttMessageSeen online = expectMessage(root + "/S/online");
        assertEquals("true", online.value());
        assertTrue(online.retained());

        publish(root + "/I", "{\"subscribe\":{\"topic\":\"texts/+\"}}");
        assertEquals("texts/+", expectMessage(root + "/S/subscriptions/text").value());
        publish("texts/one", "{\"value\":\"Hello, World!\"}");
        // "texts/one" matches "texts/+", and each letter moves 13 places, so H becomes U and e
        // becomes r.
        assertEquals("Uryyb, Jbeyq!", expectMessage(root + "/E/crypted").value());

        publish(root + "/I", "text:\n  value: abc\n");
        // Text carried in the intent is encrypted directly: a, b, c become n, o, p.
        assertEquals("nop", expectMessage(root + "/E/crypted").value());

        restartBroker();
        subscribe(root + "/#");
        assertEquals("true", expectMessage(root + "/S/online").value());
        publish("texts/two", "{\"value\":\"again\"}");
        // After the restart the wildcard subscription works again: a→n, g→t, i→v, n→a gives
        // "ntnva".
        assertEquals("ntnva", expectMessage(root + "/E/crypted").value());
        publish(root + "/I", "text:\n  value: abc\n");
        assertEquals("nop", expectMessage(root + "/E/crypted").value());

        // Killing the process drops its connection without a disconnect, so the broker publishes
        // its will of "false".
        rot13.process().destroyForcibly().waitFor();
        assertEquals("false", expectMessage(root + "/S/online").value());
    }

    @Test
    void rejectsAnInvalidFilterWithItsTextAndKeepsTheOldSubscription() throws Exception {
        String root = "Tutorial/ROT13/U/eve";
        subscribe(root + "/E/crypted");
        Program rot13 = start("MqttRot13", "eve");
        rot13.expectLine("ROT13 waits for Intent on " + root + "/I");

        publish(root + "/I", "{\"subscribe\":{\"topic\":\"old\"}}");
        rot13.expectLine("ROT13 now listens to old");
        // The intent pairs an invalid filter with a text, to show whether either part is still
        // acted on.
        publish(root + "/I", "{\"subscribe\":{\"topic\":\"a/#/b\"},\"text\":{\"value\":\"skipped\"}}");
        rot13.expectLine("Rejected invalid topic filter: a/#/b");

        publish("old", "{\"value\":\"kept\"}");
        // The first crypted message is "xrcg" from "kept" (k→x, e→r, p→c, t→g). So "skipped" was
        // never encrypted and the subscription to "old" survived.
        assertEquals("xrcg", expectMessage(root + "/E/crypted").value());
    }
}
