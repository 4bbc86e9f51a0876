/*
 * Connects once to the broker and publishes two intents that chain the units: ROT13 is told to
 * follow ConsoleIn's text events, and ConsoleOut to follow ROT13's crypted events. Each intent is
 * a small YAML document, which the YAML reading mapper in JsonTools parses on the receiving side.
 * The intents go out at QoS 1 without retain, so only units already connected and subscribed to
 * their intent topic receive them.
 */
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.paho.mqttv5.client.IMqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttMessage;

final class MqttConfigure {
    void publish(IMqttAsyncClient client, String topic, String content, int qos, boolean retained) throws Exception {
        MqttMessage message = new MqttMessage(content.getBytes(StandardCharsets.UTF_8));
        message.setQos(qos);
        message.setRetained(retained);
        client.publish(topic, message).waitForCompletion();
    }

    void main(String[] arguments) throws Exception {
        // Up to three unit names in the order ConsoleIn, ROT13, ConsoleOut; each one that is
        // missing defaults to alice.
        String consoleInUnit = arguments.length > 0 ? arguments[0] : "alice";
        String rot13Unit = arguments.length > 1 ? arguments[1] : "alice";
        String consoleOutUnit = arguments.length > 2 ? arguments[2] : "alice";
        String broker = System.getProperty("mqtt.broker", "tcp://localhost:1883");

        // A random UUID in the client id keeps repeated runs from sharing an id, which would make
        // the broker drop the other client.
        MqttAsyncClient client = new MqttAsyncClient(
                broker,
                "configure-" + UUID.randomUUID(),
                new MemoryPersistence()
        );

        client.connect().waitForCompletion();

        String rot13Intent = """
                subscribe:
                  topic: Tutorial/ConsoleIn/U/%s/E/text
                """.formatted(consoleInUnit);

        String consoleOutIntent = """
                subscribe:
                  topic: Tutorial/ROT13/U/%s/E/crypted
                """.formatted(rot13Unit);

        publish(client, "Tutorial/ROT13/U/" + rot13Unit + "/I", rot13Intent, 1, false);
        publish(client, "Tutorial/ConsoleOut/U/" + consoleOutUnit + "/I", consoleOutIntent, 1, false);

        client.disconnect().waitForCompletion();
        client.close();

        IO.println("Wired: ConsoleIn -> ROT13 -> ConsoleOut");
    }
}
