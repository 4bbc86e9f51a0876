/*
 * Gives each test class one broker process on a fixed free port, and each test its own program
 * processes and MQTT client. Background readers push program output and received messages into
 * blocking queues. await pulls from a queue until a wanted item appears within ten seconds,
 * dropping the others. Tests start programs, subscribe before they publish and may restart the
 * broker in between; processes and the client are cleaned up after each test.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.paho.mqttv5.client.IMqttMessageListener;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttSubscription;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts a real Mosquitto on a free loopback port for each test class, and runs the programs in
 * their own java processes against it.
 */
abstract class ProgramTestSupport {
    static Process broker;
    static int brokerPort;
    static String brokerUri;

    /**
     * Held per test instance; stopPrograms kills each one.
     */
    final List<Process> processes = new ArrayList<>();
    /**
     * Filled by the subscription listener and consumed in order by expectMessage.
     */
    final BlockingQueue<MqttMessageSeen> messages = new LinkedBlockingQueue<>();
    /**
     * Each call to subscribe replaces it with a fresh connection, and publish needs one to exist.
     */
    MqttClient client;

    record MqttMessageSeen(String topic, String value, boolean retained) {
    }

    record Program(Process process, BlockingQueue<String> lines) {
        /** Waits for a printed line equal to the expected one, skipping others. */
        void expectLine(String expected) throws InterruptedException {
            await(lines, expected::equals, "line '" + expected + "'");
        }
    }

    static <T> T await(BlockingQueue<T> queue, Predicate<T> wanted, String what) throws InterruptedException {
        // One deadline covers the whole wait, not each item, so a stream of unwanted items still
        // fails after ten seconds.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        T item;
        // The remaining time shrinks each round; once it is zero or negative, poll returns null at
        // once if nothing is queued.
        while ((item = queue.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) != null)
            if (wanted.test(item))
                return item;
        // fail throws, so its generic return type only satisfies the compiler.
        return fail("No " + what);
    }

    static BlockingQueue<String> linesOf(Process process) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // A virtual thread drains standard output all the time, so the process never blocks on a
        // full pipe. The reader ends when the stream closes.
        Thread.ofVirtual().start(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .lines().forEach(lines::add));
        return lines;
    }

    @BeforeAll
    static void startBroker() throws Exception {
        // Binding port 0 lets the system pick a free loopback port, which is closed again before
        // mosquitto takes it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            brokerPort = socket.getLocalPort();
        }
        brokerUri = "tcp://127.0.0.1:" + brokerPort;
        runBroker();
    }

    static void runBroker() throws Exception {
        // Error output is merged in so the broker's log lines reach the reader whichever stream
        // they use.
        broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(brokerPort)).redirectErrorStream(true).start();
        // Start-up waits for a log line ending in " running", so no client connects before the
        // broker accepts connections.
        await(linesOf(broker), line -> line.endsWith(" running"), "broker running");
    }

    /** Restarts the broker on its port, which drops every connection with its subscriptions. */
    void restartBroker() throws Exception {
        // The test client is disconnected while the broker is still up; tests must call subscribe
        // again afterwards.
        client.disconnect();
        stopBroker();
        runBroker();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        broker.destroy();
        broker.waitFor();
    }

    @AfterEach
    void stopPrograms() throws Exception {
        // Each process is killed forcibly and awaited, so no program outlives its test or holds a
        // connection into the next one.
        for (Process process : processes)
            process.destroyForcibly().waitFor();
        if (client != null) {
            client.disconnect();
            client.close();
        }
    }

    Program start(String program, String... arguments) throws Exception {
        // Runs the named main class with the same java installation and class path, passing the
        // broker URI as the mqtt.broker system property.
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java",
                "-Dmqtt.broker=" + brokerUri,
                "-cp", System.getProperty("java.class.path"),
                program));
        command.addAll(List.of(arguments));
        // Standard error goes to the test's own output so program failures show there; standard
        // output is read into lines.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        processes.add(process);
        return new Program(process, linesOf(process));
    }

    /** Connects the test's own client, which records the value of each message under the filter. */
    void subscribe(String filter) throws Exception {
        // A random client id keeps a new connection from taking over the session of an earlier
        // one.
        client = new MqttClient(brokerUri, "test-" + UUID.randomUUID(), new MemoryPersistence());
        client.connect();
        IMqttMessageListener listener = (topic, message) -> messages.add(new MqttMessageSeen(
                topic,
                JsonTools.deserializationObjectMapper.readTree(message.getPayload()).path("value").asText(),
                message.isRetained()));
        // QoS 1, so each message matching the filter is delivered at least once.
        client.subscribe(new MqttSubscription[] {new MqttSubscription(filter, 1)}, new IMqttMessageListener[] {listener});
    }

    void publish(String topic, String content) throws Exception {
        // Published with QoS 1 and not retained, so only current subscribers receive it.
        client.publish(topic, content.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** Waits for a message on the topic, skipping those on other topics. */
    MqttMessageSeen expectMessage(String topic) throws InterruptedException {
        return await(messages, seen -> seen.topic().equals(topic), "message on " + topic);
    }
}
