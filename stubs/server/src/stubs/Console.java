/*
 * Stand-in for the merchant's side of the app's peers (merchant phone, cashier, back office): the
 * operations that change the stand-ins' state and reach the app, as Java methods for tests and as
 * console lines for StandIns. Calls and broadcasts go over the LAN master when a LAN client is
 * connected for that shop, else as QueuePushMessageVo JSON over MQTT.
 */
package stubs;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.eclipse.paho.client.mqttv3.MqttException;

public class Console {
    public static final String HELP = "scan <codeId|-> <memberId> | take <entity> <seatTypeCode> | call <entity> <seatTypeCode>"
            + " | broadcast <entity> <1..5|pre1|pre2> | serve <entity> <number> | setting <entity> <1|2|6|8> <json>"
            + " | publish <topic> <text> | release <appCode> <versionCode> <1|2|3> | quit";

    private final State state;
    private final LanMaster lan;
    private final Mqtt mqtt;
    private int pushCount;

    public Console(State state, LanMaster lan, Mqtt mqtt) {
        this.state = state;
        this.lan = lan;
        this.mqtt = mqtt;
    }

    /** Runs one console line and gives the text to show; errors come back as "error: ...". */
    public String exec(String line) {
        String[] w = line.trim().split("\\s+", 4);
        try {
            switch (w[0]) {
                case "scan":
                    return scan(w[1].equals("-") ? state.lastCodeId() : w[1], w[2]);
                case "take":
                    return "took " + take(w[1], w[2]);
                case "call":
                    return "called " + call(w[1], w[2]);
                case "broadcast":
                    return broadcast(w[1], w[2]);
                case "serve":
                    return serve(w[1], w[2]);
                case "setting":
                    return setting(w[1], Integer.parseInt(w[2]), w[3]);
                case "release":
                    state.releaseApp(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                    return "released " + w[1] + " version " + w[2];
                case "publish":
                    String[] topicText = line.trim().split("\\s+", 3);
                    return publish(topicText[1], topicText[2]);
                default:
                    return HELP;
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            return "error: " + HELP;
        } catch (State.Failure e) {
            return "error: " + e.getMessage();
        }
    }

    /**
     * The member scans the login QR code: the app's next check_login_status succeeds, and screens
     * not logged in get the login (LoginStatusVo JSON) on the MQTT topic they listen to.
     */
    public String scan(String codeId, String memberId) {
        ObjectNode login = state.scan(codeId, memberId);
        return "scanned " + codeId + " by " + memberId + ", " + push(Mqtt.SERVED_TOPICS, login.toString());
    }

    /** A guest takes a number; gives the number. */
    public String take(String entityId, String seatTypeCode) {
        return state.take(entityId, seatTypeCode);
    }

    /** Calls the next waiting number of the seat type; gives the number. */
    public String call(String entityId, String seatTypeCode) {
        String number = state.callNext(entityId, seatTypeCode);
        if (onLan(entityId)) {
            ObjectNode code = State.JSON.createObjectNode();
            code.put("queueCode", number);
            code.put("seatTypeCode", seatTypeCode);
            code.put("voiceSpeed", state.shopConfValue(entityId, "b").asInt());
            code.put("openPreAudio", state.shopConfValue(entityId, "c").asBoolean() ? 1 : 0);
            lan.send(203, entityId, code);
            System.out.println("console: " + number + " sent over LAN (203)");
        } else {
            ObjectNode push = pushMessage(-1);
            push.put("code", number);
            push.put("seatTypeCode", seatTypeCode);
            System.out.println("console: " + number + " " + push(Mqtt.QUEUE_TOPICS, push.toString()));
        }
        return number;
    }

    /** Plays broadcast clip 1..5 (or the bundled pre1 / pre2) on the queue screens. */
    public String broadcast(String entityId, String code) {
        if (!code.matches("[1-5]|pre[12]")) {
            throw new State.Failure("10003", "broadcast code is 1..5, pre1 or pre2");
        }
        if (onLan(entityId)) {
            ObjectNode vo = State.JSON.createObjectNode();
            vo.put("broadcastCode", code);
            lan.send(202, entityId, vo);
            return "broadcast " + code + " sent over LAN (202)";
        }
        ObjectNode push = pushMessage(-1);
        push.put("broadcastCode", code);
        return "broadcast " + code + " " + push(Mqtt.QUEUE_TOPICS, push.toString());
    }

    /** The order is ready: it moves to the served list and served screens are told to refresh. */
    public String serve(String entityId, String number) {
        int lastVer = state.serve(entityId, number);
        ObjectNode notice = State.JSON.createObjectNode();
        notice.put("entityId", entityId);
        notice.put("number", number);
        notice.put("lastVer", lastVer);
        return "served " + number + " (lastVer " + lastVer + "), " + push(Mqtt.SERVED_TOPICS, notice.toString());
    }

    /** Changes a setting of push type 1, 2, 6 or 8 and pushes it to the queue screens. */
    public String setting(String entityId, int type, String json) {
        ObjectNode push = pushMessage(type);
        push.put("content", state.applySetting(entityId, type, json));
        return "setting " + type + " " + push(Mqtt.QUEUE_TOPICS, push.toString());
    }

    /** Publishes any text on any topic. */
    public String publish(String topic, String text) {
        return push(new String[]{topic}, text);
    }

    private boolean onLan(String entityId) {
        return lan != null && lan.hasClients() && entityId.equals(state.lanEntityId());
    }

    private synchronized ObjectNode pushMessage(int type) {
        ObjectNode push = State.JSON.createObjectNode();
        push.put("type", type);
        push.put("uuid", "stub-" + System.currentTimeMillis() + "-" + (++pushCount));
        return push;
    }

    private String push(String[] topics, String text) {
        try {
            mqtt.publish(topics, text);
            return "published on MQTT " + String.join(",", topics) + ": " + text;
        } catch (MqttException e) {
            return "MQTT not delivered (" + e.getMessage() + "): " + text;
        }
    }
}
