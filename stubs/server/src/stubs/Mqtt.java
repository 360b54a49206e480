/*
 * Stand-in for the cloud side of the app's MQTT push channel (Aliyun MQ in MqttConstants): a Paho
 * client that publishes the console's messages to the local broker started by stubs/mosquitto.sh
 * (127.0.0.1:1883), on the topics the app subscribes to (debug and release names both).
 */
package stubs;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

/**
 * Publishes UTF-8 text at QoS 1, not retained, connecting lazily: a publish with no connected
 * client opens a fresh clean-session client under a unique id, and close drops it so the next
 * publish reconnects.
 */
public class Mqtt {
    /** Topic of logged-in queue screens (MqttConstants.TOPIC_RECEIVE_QUEUE_DEBUG / _QUEUE). */
    public static final String[] QUEUE_TOPICS = {"ralsalor_daily_mts_queue", "ralsalor_mts_queue"};
    /** Topic of served screens and of screens not logged in (TOPIC_RECEIVE_DEBUG / TOPIC_RECEIVE). */
    public static final String[] SERVED_TOPICS = {"ralsalor_daily_mts_tk", "ralsalor_mts_tk"};

    private final String broker;
    private MqttClient client;

    /** broker e.g. "tcp://127.0.0.1:1883". */
    public Mqtt(String broker) {
        this.broker = broker;
    }

    public synchronized void publish(String topic, String text) throws MqttException {
        if (client == null || !client.isConnected()) {
            close();
            client = new MqttClient(broker, "stubs-console-" + System.nanoTime(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setConnectionTimeout(3);
            options.setCleanSession(true);
            client.connect(options);
        }
        client.publish(topic, text.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    public void publish(String[] topics, String text) throws MqttException {
        for (String topic : topics) {
            publish(topic, text);
        }
    }

    public synchronized void close() {
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                client.disconnect();
            }
            client.close();
        } catch (MqttException e) {
            // closing anyway
        }
        client = null;
    }
}
