/*
 * Runs a ROT13 unit that follows one topic filter chosen by intents. It encrypts the value of each
 * matching message with ROT13 and publishes the result as JSON on its crypted event topic. An
 * intent can also carry text directly, which is encrypted the same way. One callback routes all
 * arrivals by topic, using the client and topic fields that main fills before connecting. Like
 * ConsoleOut, it keeps a retained online flag and restores its subscriptions after an automatic
 * reconnect.
 */
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.paho.mqttv5.client.IMqttAsyncClient;
import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;

final class MqttRot13 {
    record Rot13Message(String value) {
    }

    record Rot13Subscription(String topic) {
    }

    /**
     * Either part may be absent; when one intent holds both a subscribe and a text, they are
     * handled in that order.
     */
    record Rot13Intent(Rot13Subscription subscribe, Rot13Message text) {
    }

    MqttAsyncClient client;
    String intentTopic;
    String eventTopic;
    String subscriptionStatusTopic;
    /**
     * Null until the first valid subscribe intent; at most one dynamic filter is held.
     */
    String dynamicTextTopic;

    void publish(IMqttAsyncClient client, String topic, String content, int qos, boolean retained) throws Exception {
        MqttMessage message = new MqttMessage(content.getBytes(StandardCharsets.UTF_8));
        message.setQos(qos);
        message.setRetained(retained);
        client.publish(topic, message).waitForCompletion();
    }

    MqttConnectionOptions connectionOptions(String lastWillTopic) {
        MqttConnectionOptions options = new MqttConnectionOptions();
        options.setAutomaticReconnect(true);

        // Retained last will marks this unit offline when the connection drops
        MqttMessage will = new MqttMessage(
                "{\"value\":false}".getBytes(StandardCharsets.UTF_8),
                1,
                true,
                new MqttProperties()
        );
        // Retained, so "offline" stays until the next start or reconnect publishes true on the same
        // topic.
        options.setWill(lastWillTopic, will);

        return options;
    }

    /**
     * Rotates ASCII letters by 13 within their case and keeps every other character as it is. For
     * example, n gives 'a' + (13 + 13) % 26 = a, and a gives n, so applying it twice returns the
     * input.
     */
    String rot13(String text) {
        StringBuilder result = new StringBuilder();

        for (char character : text.toCharArray()) {
            if (character >= 'a' && character <= 'z')
                character = (char) ('a' + ((character - 'a' + 13) % 26));
            else if (character >= 'A' && character <= 'Z')
                character = (char) ('A' + ((character - 'A' + 13) % 26));

            result.append(character);
        }

        return result.toString();
    }

    void cryptAndPublish(String text) throws Exception {
        // The encrypted text is wrapped in a single value field and sent at QoS 1 without retain,
        // so only current subscribers of the event topic receive it.
        String json = JsonTools.serializationObjectMapper.writeValueAsString(new Rot13Message(rot13(text)));
        publish(client, eventTopic, json, 1, false);
    }

    void handleIntent(MqttMessage message) throws Exception {
        // Unknown keys are ignored, so an intent with only subscribe or only text parses and
        // leaves the other record null.
        Rot13Intent intent = JsonTools.deserializationObjectMapper.readValue(message.getPayload(), Rot13Intent.class);

        if (intent.subscribe() != null) {
            String requestedTopic = intent.subscribe().topic();

            // An invalid filter returns before the text part, so text in the same intent is not
            // encrypted, and the old subscription stays.
            if (!MqttTools.isValidFilter(requestedTopic)) {
                IO.println("Rejected invalid topic filter: " + requestedTopic);
                return;
            }

            // Dropping the old filter first keeps just one text source active.
            if (dynamicTextTopic != null)
                client.unsubscribe(dynamicTextTopic).waitForCompletion();

            dynamicTextTopic = requestedTopic;
            client.subscribe(dynamicTextTopic, 1).waitForCompletion();

            String status = JsonTools.serializationObjectMapper.writeValueAsString(new Rot13Message(dynamicTextTopic));
            // Retained, so the current filter stays readable on the status topic for later
            // subscribers.
            publish(client, subscriptionStatusTopic, status, 1, true);
            IO.println("ROT13 now listens to " + dynamicTextTopic);
        }

        if (intent.text() != null)
            cryptAndPublish(intent.text().value());
    }

    void handlePublication(String topic, MqttMessage message) throws Exception {
        // Intents are routed first. Other topics are encrypted only if they match the current
        // filter; for example, Tutorial/ConsoleIn/U/alice/E/text matches the filter sent by
        // MqttConfigure.
        if (topic.equals(intentTopic)) {
            handleIntent(message);
        } else if (dynamicTextTopic != null && MqttTools.isTopicMatchingFilter(topic, dynamicTextTopic)) {
            Rot13Message input = JsonTools.deserializationObjectMapper.readValue(message.getPayload(), Rot13Message.class);
            cryptAndPublish(input.value());
        }
    }

    void main(String[] arguments) throws Exception {
        String unit = arguments.length == 0 ? "alice" : arguments[0];
        String broker = System.getProperty("mqtt.broker", "tcp://localhost:1883");
        String root = "Tutorial/ROT13/U/" + unit;

        intentTopic = root + "/I";
        eventTopic = root + "/E/crypted";
        subscriptionStatusTopic = root + "/S/subscriptions/text";
        String onlineTopic = root + "/S/online";

        client = new MqttAsyncClient(broker, "rot13-" + unit + "-" + UUID.randomUUID(), new MemoryPersistence());

        // Set before connect so that no arrival or connect completion is missed.
        client.setCallback(new MqttCallback() {
            @Override
            public void disconnected(MqttDisconnectResponse response) {
            }

            @Override
            public void mqttErrorOccurred(MqttException exception) {
                exception.printStackTrace();
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                handlePublication(topic, message);
            }

            @Override
            public void deliveryComplete(IMqttToken token) {
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // An automatic reconnect starts a clean session, so the subscriptions and the
                // online status lost with the old one are restored.
                if (!reconnect)
                    return;

                try {
                    client.subscribe(intentTopic, 1).waitForCompletion();
                    if (dynamicTextTopic != null)
                        client.subscribe(dynamicTextTopic, 1).waitForCompletion();
                    publish(client, onlineTopic, "{\"value\":true}", 1, true);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void authPacketArrived(int reasonCode, MqttProperties properties) {
            }
        });

        // Connects with the will, subscribes to intents, then publishes a retained true that
        // replaces any false left by an earlier will.
        client.connect(connectionOptions(onlineTopic)).waitForCompletion();
        client.subscribe(intentTopic, 1).waitForCompletion();
        publish(client, onlineTopic, "{\"value\":true}", 1, true);

        IO.println("ROT13 waits for Intent on " + intentTopic);
        // Keeps the process alive; all further work happens on the client's callback threads.
        Thread.currentThread().join();
    }
}
