/*
 * Runs a ConsoleOut unit that waits for intents naming a topic filter, then prints the value field
 * of every message that arrives on that filter. All arrivals go through one callback, which routes
 * them by topic: the intent topic changes the dynamic subscription, and anything matching the
 * current filter is printed. main fills the client and topic fields, and the callback reads them
 * on the client's threads. A retained online flag is set true on connect and on reconnect, and set
 * false through the last will.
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

final class MqttConsoleOut {
    record ConsoleOutMessage(String value) {
    }

    record ConsoleOutSubscription(String topic) {
    }

    record ConsoleOutIntent(ConsoleOutSubscription subscribe) {
    }

    MqttAsyncClient client;
    String intentTopic;
    String subscriptionStatusTopic;
    /**
     * Filter currently followed. It stays null until the first valid intent, and only one such
     * filter is held at a time.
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
        // Retained, so "offline" stays visible until the next start or reconnect publishes true on
        // the same topic.
        options.setWill(lastWillTopic, will);

        return options;
    }

    void handleIntent(MqttMessage message) throws Exception {
        // Unknown keys are ignored, so an intent that also carries other fields still parses here;
        // a payload without subscribe is dropped below.
        ConsoleOutIntent intent = JsonTools.deserializationObjectMapper.readValue(message.getPayload(), ConsoleOutIntent.class);

        if (intent.subscribe() == null)
            return;

        String requestedTopic = intent.subscribe().topic();

        // Checked before anything changes, so a rejected request leaves the previous subscription
        // in place.
        if (!MqttTools.isValidFilter(requestedTopic)) {
            IO.println("Rejected invalid topic filter: " + requestedTopic);
            return;
        }

        // The old filter is dropped first so only the new one delivers text; asking for the same
        // filter again unsubscribes it and then subscribes it again.
        if (dynamicTextTopic != null)
            client.unsubscribe(dynamicTextTopic).waitForCompletion();

        dynamicTextTopic = requestedTopic;
        client.subscribe(dynamicTextTopic, 1).waitForCompletion();

        String status = JsonTools.serializationObjectMapper.writeValueAsString(new ConsoleOutMessage(dynamicTextTopic));
        // Retained, so a client that subscribes to the status topic later still learns the current
        // filter.
        publish(client, subscriptionStatusTopic, status, 1, true);
        IO.println("ConsoleOut now listens to " + dynamicTextTopic);
    }

    void handlePublication(String topic, MqttMessage message) throws Exception {
        // The intent topic is tested first, so an intent is never printed, even when the dynamic
        // filter also matches it.
        if (topic.equals(intentTopic)) {
            handleIntent(message);
        } else if (dynamicTextTopic != null && MqttTools.isTopicMatchingFilter(topic, dynamicTextTopic)) {
            ConsoleOutMessage text = JsonTools.deserializationObjectMapper.readValue(message.getPayload(), ConsoleOutMessage.class);
            IO.println(text.value());
        }
    }

    void main(String[] arguments) throws Exception {
        String unit = arguments.length == 0 ? "alice" : arguments[0];
        String broker = System.getProperty("mqtt.broker", "tcp://localhost:1883");
        String root = "Tutorial/ConsoleOut/U/" + unit;

        intentTopic = root + "/I";
        subscriptionStatusTopic = root + "/S/subscriptions/text";
        String onlineTopic = root + "/S/online";

        client = new MqttAsyncClient(broker, "console-out-" + unit + "-" + UUID.randomUUID(), new MemoryPersistence());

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

        // The will is registered with the connect, and then the intent subscription and the online
        // flag follow. The retained true replaces a false left by an earlier will.
        client.connect(connectionOptions(onlineTopic)).waitForCompletion();
        client.subscribe(intentTopic, 1).waitForCompletion();
        publish(client, onlineTopic, "{\"value\":true}", 1, true);

        IO.println("ConsoleOut waits for Intent on " + intentTopic);
        // Blocks the main thread forever, so the process stays alive while the client's threads
        // deliver messages.
        Thread.currentThread().join();
    }
}
