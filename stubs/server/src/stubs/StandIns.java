/*
 * Starts all stand-ins of the app's peers on this machine (cloud API + files, LAN master TCP/UDP,
 * MQTT publisher for the broker of stubs/mosquitto.sh) over one State seeded from
 * stubs/data/seed.json, and runs the console on stdin. Run from the project directory:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StandIns
 * Ports: -Dstubs.cloudPort=18080 -Dstubs.imagePort=80 -Dstubs.tcpPort=17001 -Dstubs.udpPort=17003
 * -Dstubs.udpReplyPort=17002
 * -Dstubs.mqtt=tcp://127.0.0.1:1883.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Builds one State and hands it to the cloud server, the LAN master and the console, so every
 * console command changes what both servers answer. main starts the servers on ports read from
 * system properties, stops everything on shutdown or on "quit", and prints the result of each
 * non-blank console line.
 */
public class StandIns {
    public final State state;
    public final CloudServer cloud;
    public final LanMaster lan;
    public final Mqtt mqtt;
    public final Console console;

    /** seed e.g. stubs/data/seed.json, files e.g. stubs/files, broker e.g. tcp://127.0.0.1:1883. */
    public StandIns(File seed, File files, String broker) throws IOException {
        state = new State(seed, files);
        cloud = new CloudServer(state);
        lan = new LanMaster(state);
        mqtt = new Mqtt(broker);
        console = new Console(state, lan, mqtt);
    }

    public void start(int cloudPort, int imagePort, int tcpPort, int udpPort, int udpReplyPort)
            throws IOException {
        cloud.start(cloudPort, imagePort);
        lan.start(tcpPort, udpPort, udpReplyPort);
    }

    public void stop() {
        cloud.stop();
        lan.stop();
        mqtt.close();
    }

    public static void main(String[] args) throws IOException {
        final StandIns standIns = new StandIns(new File("stubs/data/seed.json"), new File("stubs/files"),
                System.getProperty("stubs.mqtt", "tcp://127.0.0.1:1883"));
        standIns.start(Integer.getInteger("stubs.cloudPort", 18080), Integer.getInteger("stubs.imagePort", 80),
                Integer.getInteger("stubs.tcpPort", 17001),
                Integer.getInteger("stubs.udpPort", 17003), Integer.getInteger("stubs.udpReplyPort", 17002));
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                standIns.stop();
            }
        });
        System.out.println("cloud API and files: " + standIns.cloud.baseUrl()
                + " (127.0.0.1), images.example on 127.0.0.1:" + Integer.getInteger("stubs.imagePort", 80));
        System.out.println("LAN master: tcp 127.0.0.1:" + standIns.lan.tcpPort() + ", udp 127.255.255.255:"
                + standIns.lan.udpPort() + " answering to 127.0.0.1:" + Integer.getInteger("stubs.udpReplyPort", 17002));
        System.out.println("MQTT publisher: " + System.getProperty("stubs.mqtt", "tcp://127.0.0.1:1883")
                + " (broker: stubs/mosquitto.sh start)");
        System.out.println("console: " + Console.HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) {
                standIns.stop();
                return;
            }
            if (!line.trim().isEmpty()) {
                System.out.println(standIns.console.exec(line));
            }
        }
        // stdin closed (started in the background): keep serving until the process is stopped
    }
}
