/*
 * Reads console lines and publishes each one as a JSON object with a single value field on the
 * unit's text event topic, which ROT13 can be pointed at. Each publish blocks until it completes,
 * so lines go out one at a time in input order.
 */
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.paho.mqttv5.client.IMqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttMessage;

final class MqttConsoleIn {
    record ConsoleInMessage(String value) {
    }

    void publish(IMqttAsyncClient client, String topic, String content, int qos, boolean retained) throws Exception {
        MqttMessage message = new MqttMessage(content.getBytes(StandardCharsets.UTF_8));
        message.setQos(qos);
        message.setRetained(retained);
        client.publish(topic, message).waitForCompletion();
    }

    void main(String[] arguments) throws Exception {
        String unit = arguments.length == 0 ? "alice" : arguments[0];
        String broker = System.getProperty("mqtt.broker", "tcp://localhost:1883");
        String topic = "Tutorial/ConsoleIn/U/" + unit + "/E/text";

        MqttAsyncClient client = new MqttAsyncClient(
                broker,
                "console-in-" + unit + "-" + UUID.randomUUID(),
                new MemoryPersistence()
        );

        client.connect().waitForCompletion();

        try {
            String text;

            // Publish each console line until end of input
            while ((text = IO.readln()) != null) {
                // A line such as Hello becomes an indented object whose value is Hello. Messages
                // are not retained, so a subscriber that connects later sees only newer lines.
                String json = JsonTools.serializationObjectMapper.writeValueAsString(new ConsoleInMessage(text));
                publish(client, topic, json, 1, false);
            }
        } finally {
            // Runs on end of input and also when reading or publishing throws, so the connection
            // is closed in both cases.
            client.disconnect().waitForCompletion();
            client.close();
        }
    }
}
