/*
 * Stand-in for the cloud's data store behind the app's peers (cloud API, LAN master): shops,
 * members, login QR codes, sessions, queue seats and numbers, served orders, settings and files,
 * kept in memory and seeded from stubs/data/seed.json. Every answer is computed from this state.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the seed JSON tree and changes it in place, alongside in-memory login tickets, sessions
 * and login grants; every public method except lanMode and lanVersionCode is synchronized on the
 * instance, and business errors surface as Failure carrying a code. Login runs in order:
 * issueQrCode, then scan (the ticket goes from ISSUED to SCANNED and gets a session for the
 * member's first shop), then checkLoginStatus, then shopListByQrCode (to USED, granting
 * QR_MILLIS), then loginWithEntityId, which spends that grant for a token. url turns relative file
 * names into baseUrl/files/name, and the voice and call-audio answers build their zips in
 * FileStore when asked.
 */
public class State {
    static final ObjectMapper JSON = new ObjectMapper();
    /** A login QR code, and the login it grants after a scan, stay valid this long. */
    static final long QR_MILLIS = 5 * 60 * 1000L;

    /** A business error, answered with the failure envelope. */
    public static class Failure extends RuntimeException {
        public final String errorCode;

        Failure(String errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }
    }

    private static class Ticket {
        String deviceId;
        long created;
        String state = "ISSUED"; // ISSUED -> SCANNED -> USED
        String memberId;
        String sessionId;
    }

    private final ObjectNode data;
    public final FileStore files;
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, String[]> sessions = new HashMap<>(); // id -> {entityId, memberId}
    private final Map<String, Long> loginGrants = new HashMap<>(); // memberId -> valid until
    private final SecureRandom random = new SecureRandom();
    private String lastCodeId;
    private String lanSessionId;
    private volatile String baseUrl = "http://localhost:18080";

    public State(File seed, File filesDir) throws IOException {
        data = (ObjectNode) JSON.readTree(seed);
        files = new FileStore(filesDir, data.path("images"));
    }

    /** Root of absolute file URLs, set by the cloud server to where it listens. */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    String url(String name) {
        if (name == null || name.isEmpty() || name.contains("://")) {
            return name;
        }
        return baseUrl + "/files/" + name;
    }

    private String newId(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private ObjectNode shop(String entityId) {
        JsonNode shop = data.path("shops").path(entityId == null ? "" : entityId);
        if (!shop.isObject()) {
            throw new Failure("10003", "unknown shop: " + entityId);
        }
        return (ObjectNode) shop;
    }

    private ObjectNode seat(String entityId, String seatTypeCode) {
        for (JsonNode seat : shop(entityId).path("seats")) {
            if (seat.path("seatTypeCode").asText().equals(seatTypeCode)) {
                return (ObjectNode) seat;
            }
        }
        throw new Failure("10003", "unknown seat type " + seatTypeCode + " in " + entityId);
    }

    private static String text(JsonNode node) {
        return node == null || node.isNull() || node.isMissingNode() ? null : node.asText();
    }

    private ObjectNode loginStatus(String entityId, String memberId) {
        ObjectNode status = JSON.createObjectNode();
        status.put("entityId", entityId);
        status.put("memberId", memberId);
        status.put("shopName", entityId == null ? null : text(shop(entityId).path("shopName")));
        return status;
    }

    public synchronized String createSession(String entityId, String memberId) {
        shop(entityId);
        String id = newId("S");
        sessions.put(id, new String[]{entityId, memberId});
        return id;
    }

    /** Calls made after login carry a session of the shop they ask about. */
    public synchronized void requireSession(String sessionId, String entityId) {
        String[] session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null || !session[0].equals(entityId)) {
            throw new Failure("20003", "session expired, please log in again");
        }
    }

    // ---- login (A2-A6) ----

    public synchronized String issueQrCode(String deviceId) {
        Ticket ticket = new Ticket();
        ticket.deviceId = deviceId;
        ticket.created = System.currentTimeMillis();
        lastCodeId = newId("QR");
        tickets.put(lastCodeId, ticket);
        return lastCodeId;
    }

    public synchronized String lastCodeId() {
        return lastCodeId;
    }

    private Ticket ticket(String codeId) {
        Ticket ticket = codeId == null ? null : tickets.get(codeId);
        if (ticket == null || System.currentTimeMillis() - ticket.created > QR_MILLIS) {
            throw new Failure("30001", "QR code unknown or expired");
        }
        return ticket;
    }

    private JsonNode memberShops(String memberId) {
        JsonNode shops = data.path("members").path(memberId == null ? "" : memberId).path("shops");
        if (shops.size() == 0) {
            throw new Failure("1000001", "member " + memberId + " is bound to no shop");
        }
        return shops;
    }

    /** Console "scan": the member scans the QR code; gives the login of the member's first shop. */
    public synchronized ObjectNode scan(String codeId, String memberId) {
        Ticket ticket = ticket(codeId);
        if (!ticket.state.equals("ISSUED")) {
            throw new Failure("30003", "QR code already scanned");
        }
        // A member bound to no shop can scan too: the login then holds no shop and no session.
        JsonNode shops = data.path("members").path(memberId == null ? "" : memberId).path("shops");
        String entityId = shops.size() == 0 ? null : shops.get(0).path("entityId").asText();
        ticket.state = "SCANNED";
        ticket.memberId = memberId;
        ticket.sessionId = entityId == null ? null : createSession(entityId, memberId);
        ObjectNode status = loginStatus(entityId, memberId);
        status.put("sessionId", ticket.sessionId);
        return status;
    }

    public synchronized ObjectNode checkLoginStatus(String codeId) {
        Ticket ticket = ticket(codeId);
        if (ticket.state.equals("ISSUED")) {
            throw new Failure("30002", "QR code not scanned yet");
        }
        if (ticket.state.equals("USED")) {
            throw new Failure("30003", "QR code already used");
        }
        String[] session = ticket.sessionId == null ? new String[]{null, ticket.memberId} : sessions.get(ticket.sessionId);
        ObjectNode status = loginStatus(session[0], session[1]);
        status.put("sessionId", ticket.sessionId);
        return status;
    }

    public synchronized ArrayNode shopListByQrCode(String codeId) {
        Ticket ticket = ticket(codeId);
        if (!ticket.state.equals("SCANNED")) {
            throw new Failure(ticket.state.equals("USED") ? "30003" : "30002",
                    ticket.state.equals("USED") ? "QR code already used" : "QR code not scanned yet");
        }
        ArrayNode list = JSON.createArrayNode();
        for (JsonNode bound : memberShops(ticket.memberId)) {
            String entityId = bound.path("entityId").asText();
            ObjectNode item = loginStatus(entityId, ticket.memberId);
            item.put("roleName", text(bound.path("roleName")));
            item.put("shopPicture", url(text(shop(entityId).path("shopPicture"))));
            list.add(item);
        }
        ticket.state = "USED";
        loginGrants.put(ticket.memberId, System.currentTimeMillis() + QR_MILLIS);
        return list;
    }

    public synchronized ObjectNode loginWithEntityId(String entityId, String memberId) {
        boolean bound = false;
        for (JsonNode shop : memberShops(memberId)) {
            bound |= shop.path("entityId").asText().equals(entityId);
        }
        if (!bound) {
            throw new Failure("1000002", "member " + memberId + " is not in shop " + entityId);
        }
        Long until = loginGrants.get(memberId);
        if (until == null || until < System.currentTimeMillis()) {
            throw new Failure("30004", "no scanned login QR code for member " + memberId);
        }
        loginGrants.remove(memberId);
        ObjectNode status = loginStatus(entityId, memberId);
        status.put("token", createSession(entityId, memberId));
        return status;
    }

    /** LAN login: the session the LAN master handed out gives a new one for the same member. */
    public synchronized String callLogin(String entityId, String sessionId) {
        requireSession(sessionId, entityId);
        return createSession(entityId, sessions.get(sessionId)[1]);
    }

    // ---- LAN master ----

    public synchronized String lanEntityId() {
        return text(data.path("lan").path("entityId"));
    }

    public int lanMode() {
        return data.path("lan").path("mode").asInt();
    }

    public int lanVersionCode() {
        return data.path("lan").path("versionCode").asInt();
    }

    /** Logs the master in to a shop, or out with entityId "". */
    public synchronized void setLanLogin(String entityId, String memberId) {
        ((ObjectNode) data.path("lan")).put("entityId", entityId).put("memberId", memberId);
        lanSessionId = null;
    }

    /** The master's own login (205); empty entityId when the master is logged in to no shop. */
    public synchronized ObjectNode lanLogin() {
        String entityId = lanEntityId();
        if (entityId == null || entityId.isEmpty()) {
            ObjectNode none = JSON.createObjectNode();
            none.put("entityId", "");
            return none;
        }
        String memberId = text(data.path("lan").path("memberId"));
        if (lanSessionId == null) {
            lanSessionId = createSession(entityId, memberId);
        }
        ObjectNode status = loginStatus(entityId, memberId);
        status.put("sessionId", lanSessionId);
        return status;
    }

    // ---- app update (A1) ----

    public synchronized ObjectNode checkAppUpdate(String appCode, String version) {
        JsonNode app = data.path("apps").path(appCode == null ? "" : appCode);
        if (!app.isObject()) {
            throw new Failure("10003", "unknown app: " + appCode);
        }
        int current;
        try {
            current = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            throw new Failure("10003", "bad version: " + version);
        }
        ObjectNode info = JSON.createObjectNode();
        boolean newer = app.path("versionCode").asInt() > current;
        info.put("property", newer ? app.path("property").asInt() : 4);
        info.put("content", newer ? text(app.path("content")) : null);
        info.put("url", newer ? url(text(app.path("apk"))) : null);
        return info;
    }

    /** Back office: publishes a version of the app, offered as property 1 (forced), 2 or 3. */
    public synchronized void releaseApp(String appCode, int versionCode, int property) {
        JsonNode app = data.path("apps").path(appCode == null ? "" : appCode);
        if (!app.isObject()) {
            throw new Failure("10003", "unknown app: " + appCode);
        }
        ((ObjectNode) app).put("versionCode", versionCode);
        ((ObjectNode) app).put("property", property);
    }

    // ---- served screen (A7-A10) ----

    public synchronized ObjectNode servedList(String entityId) {
        JsonNode served = shop(entityId).path("served");
        ObjectNode lists = JSON.createObjectNode();
        lists.set("0", served.path("coming").deepCopy());
        lists.set("1", served.path("served").deepCopy());
        return lists;
    }

    public synchronized ObjectNode waitingQueueByCode(String entityId, String code) {
        ObjectNode vo = JSON.createObjectNode();
        vo.put("lastVer", shop(entityId).path("served").path("lastVer").path(code == null ? "" : code).asInt());
        return vo;
    }

    public synchronized int callingFlag(String entityId) {
        return shop(entityId).path("callingFlag").asInt();
    }

    /** The back office turns the shop's calling function on (1) or off (other values). */
    public synchronized void setCallingFlag(String entityId, int flag) {
        shop(entityId).put("callingFlag", flag);
    }

    public synchronized ObjectNode batchGetConfig(String entityId, String codeList) {
        JsonNode config = shop(entityId).path("config");
        JsonNode codes;
        try {
            codes = JSON.readTree(codeList == null ? "" : codeList);
        } catch (IOException e) {
            throw new Failure("10003", "code_list is not a JSON array");
        }
        if (codes == null || !codes.isArray()) {
            throw new Failure("10003", "code_list is not a JSON array");
        }
        ObjectNode values = JSON.createObjectNode();
        for (JsonNode code : codes) {
            if (config.has(code.asText())) {
                values.put(code.asText(), config.get(code.asText()).asText());
            }
        }
        return values;
    }

    /**
     * Console "serve": the order is ready; it moves (or moves back) to the top of the served list.
     * List entries are "number" or "number,nickname" (ServedNumber's format).
     */
    public synchronized int serve(String entityId, String number) {
        if (number == null || !number.matches("\\d+")) {
            throw new Failure("10003", "an order number is digits only: " + number);
        }
        ObjectNode served = (ObjectNode) shop(entityId).path("served");
        String coming = remove((ArrayNode) served.path("coming"), number);
        String before = remove((ArrayNode) served.path("served"), number);
        ((ArrayNode) served.path("served")).insert(0, coming != null ? coming : before != null ? before : number);
        ObjectNode lastVer = (ObjectNode) served.path("lastVer");
        int ver = lastVer.path(number).asInt() + 1;
        lastVer.put(number, ver);
        return ver;
    }

    /** A new order is being prepared: it joins the coming list ("number" or "number,nickname"). */
    public synchronized void order(String entityId, String entry) {
        ((ArrayNode) shop(entityId).path("served").path("coming")).add(entry);
    }

    /** Removes the entries of that order number; gives the last one removed, or null. */
    private static String remove(ArrayNode list, String number) {
        String removed = null;
        for (Iterator<JsonNode> it = list.iterator(); it.hasNext(); ) {
            String entry = it.next().asText();
            if (entry.split(",", 2)[0].trim().equals(number)) {
                removed = entry;
                it.remove();
            }
        }
        return removed;
    }

    // ---- files and voice (A11, A12, A21, A22) ----

    public synchronized ArrayNode fileResList(String entityId, String type) {
        ArrayNode list = JSON.createArrayNode();
        for (JsonNode file : shop(entityId).path("files").path(type == null ? "" : type)) {
            ObjectNode item = file.deepCopy();
            if (item.has("downloadUrl")) {
                item.put("downloadUrl", url(item.get("downloadUrl").asText()));
            }
            list.add(item);
        }
        return list;
    }

    /** The back office replaces the shop's files of one type (JSON array as in the seed). */
    public synchronized void setFiles(String entityId, String type, String json) {
        try {
            ((ObjectNode) shop(entityId).path("files")).set(type, JSON.readTree(json));
        } catch (IOException e) {
            throw new Failure("10003", "files are not JSON: " + json);
        }
    }

    public synchronized ObjectNode voiceSetting(String entityId, String type, String version) {
        JsonNode voice = shop(entityId).path("voice").path(type == null ? "" : type);
        if (!voice.isObject()) {
            throw new Failure("10003", "unknown voice setting type: " + type);
        }
        String current = voice.path("version").asText();
        String fileUrl = null;
        if (voice.has("fileUrl")) {
            fileUrl = text(voice.get("fileUrl"));
        } else if (type.equals("2") || type.equals("3")) {
            if (current.equals(version)) {
                fileUrl = "FILE_UN_UPDATE";
            } else {
                List<String> entries = new ArrayList<>();
                if (type.equals("3")) {
                    for (int i = 1; i <= 5; i++) {
                        entries.add(i + ".mp3");
                    }
                } else {
                    for (String name : "0 1 2 3 4 5 6 7 8 9 a b c f suffix pre".split(" ")) {
                        entries.add(name + ".mp3");
                    }
                }
                String name = "voice-" + entityId + "-" + type + "-v" + current + ".zip";
                files.zip(name, entries);
                fileUrl = url(name);
            }
        }
        ObjectNode vo = JSON.createObjectNode();
        vo.put("entityId", entityId);
        vo.put("type", Short.parseShort(type));
        vo.put("sex", (short) voice.path("sex").asInt());
        vo.put("num", (short) voice.path("num").asInt());
        vo.put("fileUrl", fileUrl);
        vo.put("version", current);
        return vo;
    }

    public synchronized ArrayNode allCallAudioList(String entityId) {
        shop(entityId);
        ArrayNode list = JSON.createArrayNode();
        for (Map.Entry<String, JsonNode> clip : data.path("audio").properties()) {
            ObjectNode item = list.addObject();
            item.put("code", clip.getKey());
            item.put("lastVer", clip.getValue().asInt());
        }
        return list;
    }

    /** URL of one zip holding the clips of the given comma-joined codes ("" when none). */
    public synchronized String callAudioZip(String entityId, String codeList, String lang) {
        shop(entityId);
        List<String> entries = new ArrayList<>();
        StringBuilder name = new StringBuilder("calls-").append(lang == null ? "zh_CH" : lang);
        for (String code : (codeList == null ? "" : codeList).split(",")) {
            code = code.trim();
            if (code.isEmpty()) {
                continue;
            }
            String key = code.equals("SUFFIX") ? "" : code;
            if (!data.path("audio").has(key)) {
                throw new Failure("10003", "unknown audio code: " + code);
            }
            entries.add((key.isEmpty() ? "suffix" : key) + ".mp3");
            name.append('-').append(key.isEmpty() ? "suffix" : key);
        }
        if (entries.isEmpty()) {
            return "";
        }
        String fileName = name.toString().replaceAll("[^A-Za-z0-9_-]", "_") + ".zip";
        files.zip(fileName, entries);
        return url(fileName);
    }

    // ---- queue screen (A13-A20) ----

    public synchronized ArrayNode seatList(String entityId) {
        ArrayNode list = JSON.createArrayNode();
        for (JsonNode seat : shop(entityId).path("seats")) {
            ObjectNode item = list.addObject();
            int issued = seat.path("issued").asInt();
            item.put("seatTypeCode", text(seat.path("seatTypeCode")));
            item.put("seatTypeName", text(seat.path("seatTypeName")));
            item.put("lastQueueNo", issued == 0 ? null : number(seat, issued));
            item.put("currentQueueNo", text(seat.path("current")));
            item.put("minCustomerNum", seat.path("minCustomerNum").asInt());
            item.put("maxCustomerNum", seat.path("maxCustomerNum").asInt());
            item.put("seatQueueCount", seat.path("waiting").size());
            item.put("sortCode", (short) seat.path("sortCode").asInt());
            item.put("isLimit", (short) seat.path("isLimit").asInt());
        }
        return list;
    }

    private static String number(JsonNode seat, int n) {
        return seat.path("prefix").asText() + String.format("%03d", n);
    }

    /** Console "take": a guest takes the next number of the seat type. */
    public synchronized String take(String entityId, String seatTypeCode) {
        ObjectNode seat = seat(entityId, seatTypeCode);
        int issued = seat.path("issued").asInt() + 1;
        seat.put("issued", issued);
        String number = number(seat, issued);
        ((ArrayNode) seat.path("waiting")).add(number);
        return number;
    }

    /** Console "call": the first waiting number of the seat type becomes the current one. */
    public synchronized String callNext(String entityId, String seatTypeCode) {
        ObjectNode seat = seat(entityId, seatTypeCode);
        ArrayNode waiting = (ArrayNode) seat.path("waiting");
        if (waiting.size() == 0) {
            throw new Failure("10003", "no number waiting for seat type " + seatTypeCode);
        }
        String number = waiting.remove(0).asText();
        seat.put("current", number);
        return number;
    }

    public synchronized JsonNode shopConfValue(String entityId, String field) {
        return shop(entityId).path("shopConf").path(field);
    }

    public synchronized ArrayNode recommendMenus(String entityId) {
        ArrayNode list = JSON.createArrayNode();
        for (JsonNode image : shop(entityId).path("recommendMenus")) {
            list.addObject().put("imagePath", url(image.asText()));
        }
        return list;
    }

    public synchronized String shopQrCode(String entityId) {
        return text(shop(entityId).path("qrContent"));
    }

    public synchronized String shopConf(String entityId) {
        ObjectNode conf = shop(entityId).path("shopConf").deepCopy();
        conf.set("mma", absolutePicUrls(conf.path("mma")));
        return conf.toString();
    }

    private ArrayNode absolutePicUrls(JsonNode list) {
        ArrayNode copy = JSON.createArrayNode();
        for (JsonNode item : list) {
            ObjectNode one = item.deepCopy();
            one.put("picUrl", url(text(item.path("picUrl"))));
            copy.add(one);
        }
        return copy;
    }

    public synchronized String callConf(String entityId) {
        ObjectNode conf = JSON.createObjectNode();
        conf.set("macCaches", shop(entityId).path("callConf").path("macCaches").deepCopy());
        return conf.toString();
    }

    /** Only the device registry (macCaches) of the uploaded conf is kept. */
    public synchronized void updateCallConf(String entityId, String conf) {
        ObjectNode callConf = (ObjectNode) shop(entityId).path("callConf");
        JsonNode uploaded;
        try {
            uploaded = JSON.readTree(conf == null ? "" : conf);
        } catch (IOException e) {
            throw new Failure("10003", "conf is not JSON");
        }
        if (uploaded == null || !uploaded.path("macCaches").isObject()) {
            throw new Failure("10003", "conf has no macCaches");
        }
        callConf.set("macCaches", uploaded.get("macCaches"));
    }

    /** The line status: the app reads its module flag only. */
    public synchronized ObjectNode lineStatus(String entityId) {
        ObjectNode vo = JSON.createObjectNode();
        vo.put("moduleFlag", shop(entityId).path("moduleFlag").asInt());
        return vo;
    }

    public synchronized ObjectNode shopInfo(String entityId) {
        ObjectNode shop = shop(entityId);
        ObjectNode vo = JSON.createObjectNode();
        vo.put("shopName", text(shop.path("shopName")));
        vo.put("address", text(shop.path("address")));
        vo.put("phone", text(shop.path("phone")));
        return vo;
    }

    // ---- console "setting" ----

    /**
     * Applies a setting change of push type 1, 2, 6 or 8 to the shop and gives the push content.
     */
    public synchronized String applySetting(String entityId, int type, String json) {
        ObjectNode conf = (ObjectNode) shop(entityId).path("shopConf");
        JsonNode value;
        try {
            value = JSON.readTree(json);
        } catch (IOException e) {
            throw new Failure("10003", "setting is not JSON: " + json);
        }
        switch (type) {
            case 1:
                if (!value.path("updateType").isInt()) {
                    throw new Failure("10003", "type 1 needs {\"updateType\":N}");
                }
                return value.toString();
            case 2:
                conf.put("c", value.path("openPreAudio").asInt() == 1);
                conf.put("b", value.path("voiceSpeed").asInt());
                return value.toString();
            case 6:
                if (!value.isObject()) {
                    throw new Failure("10003", "type 6 needs {\"intervalTime\":s,\"selectedPositions\":[..]}");
                }
                conf.set("bcs", value);
                return value.toString();
            case 8:
                if (!value.isArray()) {
                    throw new Failure("10003", "type 8 needs [{\"picUrl\":\"..\"}]");
                }
                conf.set("mma", value);
                return absolutePicUrls(value).toString();
            default:
                throw new Failure("10003", "setting type is 1, 2, 6 or 8");
        }
    }
}
