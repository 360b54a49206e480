/*
 * Stand-in for the LAN "master" queue server the app connects to (SocketConnectionMonitor /
 * SocketClientHandler, UdpSender / UdpServer): TCP lines ending in "\r\n" with the "_queue_heart"
 * heartbeat and JSON messages {"type":201..206,"entityId":..,"data":"<JSON text>"}, and the UDP
 * "get_server_ip" discovery answered with "server_ip#<ip>#<tcp port>#<entityId>". Listens and
 * answers on 127.0.0.1 only; shares logins and queues with the cloud stand-in through State.
 */
package stubs;

import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LanMaster {
    /** Lines are kept ASCII: non-ASCII text goes out as \\uXXXX escapes. */
    private static final ObjectMapper ASCII = JsonMapper.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();
    private static final long HEARTBEAT_SECONDS = 10;

    private final State state;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private DatagramSocket udp;
    private ScheduledExecutorService heartbeat;
    private int replyPort;

    public LanMaster(State state) {
        this.state = state;
    }

    /**
     * TCP on 127.0.0.1:tcpPort; UDP discovery on the loopback broadcast address 127.255.255.255:udpPort
     * (what the app's broadcast reaches when its Wi-Fi reports 127.0.0.1/8), answered to 127.0.0.1:udpReplyPort.
     */
    public void start(int tcpPort, int udpPort, int udpReplyPort) throws IOException {
        replyPort = udpReplyPort;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket(tcpPort, 10, loopback);
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.255.255.255"), udpPort));
        heartbeat = Executors.newSingleThreadScheduledExecutor();
        heartbeat.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                for (Client client : clients) {
                    client.line("_queue_heart");
                }
            }
        }, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
        thread("lan-accept", new Runnable() {
            @Override
            public void run() {
                accept();
            }
        });
        thread("lan-udp", new Runnable() {
            @Override
            public void run() {
                discovery();
            }
        });
    }

    public int tcpPort() {
        return server.getLocalPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public boolean hasClients() {
        return !clients.isEmpty();
    }

    /** Sends one message to every connected client. */
    public void send(int type, String entityId, Object data) {
        String line = messageLine(type, entityId, data);
        for (Client client : clients) {
            client.line(line);
        }
    }

    /** {"type":..,"entityId":..,"data":"<data as JSON text>"} */
    static String messageLine(int type, String entityId, Object data) {
        ObjectNode message = ASCII.createObjectNode();
        message.put("type", type);
        message.put("entityId", entityId);
        try {
            message.put("data", ASCII.writeValueAsString(data));
            return ASCII.writeValueAsString(message);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        if (server == null) {
            return;
        }
        heartbeat.shutdownNow();
        close(server);
        udp.close();
        for (Client client : clients) {
            close(client.socket);
        }
        clients.clear();
        server = null;
    }

    private static void thread(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private void accept() {
        ServerSocket listening = server;
        while (!listening.isClosed()) {
            try {
                final Client client = new Client(listening.accept());
                clients.add(client);
                System.out.println("lan: client connected from " + client.socket.getRemoteSocketAddress());
                thread("lan-client", new Runnable() {
                    @Override
                    public void run() {
                        client.read();
                    }
                });
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    private void discovery() {
        DatagramSocket socket = udp;
        byte[] buffer = new byte[100];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).trim();
                String entityId = state.lanEntityId();
                if (text.equals("get_server_ip") && entityId != null && !entityId.isEmpty()) {
                    byte[] reply = ("server_ip#127.0.0.1#" + tcpPort() + "#" + entityId).getBytes(StandardCharsets.US_ASCII);
                    // Sent from 127.0.0.1: a socket bound to the broadcast address cannot send.
                    try (DatagramSocket out = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
                        out.send(new DatagramPacket(reply, reply.length, InetAddress.getByName("127.0.0.1"), replyPort));
                    }
                    System.out.println("lan: answered get_server_ip to 127.0.0.1:" + replyPort);
                }
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    private class Client {
        final Socket socket;
        private final OutputStream out;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        /** Writes one line; consecutive lines go a few ms apart so the client reads them one by one. */
        synchronized void line(String text) {
            try {
                out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(20);
            } catch (IOException e) {
                close(socket);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        void read() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    answer(line.trim());
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                clients.remove(this);
                close(socket);
                System.out.println("lan: client disconnected");
            }
        }

        private void answer(String command) {
            String entityId = state.lanEntityId();
            if (command.equals("_queue_get_mode")) {
                message(201, entityId, "mode", state.lanMode());
                message(206, entityId, "versionCode", state.lanVersionCode());
            } else if (command.equals("_get_login_status")) {
                single(205, entityId, state.lanLogin());
            } else if (command.equals("_queue_get_queueseat_list")) {
                single(204, entityId, entityId == null || entityId.isEmpty()
                        ? ASCII.createArrayNode() : state.seatList(entityId));
            } else if (!command.isEmpty()) {
                System.out.println("lan: unknown command " + command);
            }
        }

        private void message(int type, String entityId, String field, int value) {
            ObjectNode data = ASCII.createObjectNode();
            data.put(field, value);
            single(type, entityId, data);
        }

        /** One message to this client only. */
        private void single(int type, String entityId, Object data) {
            line(messageLine(type, entityId, data));
        }
    }
}
