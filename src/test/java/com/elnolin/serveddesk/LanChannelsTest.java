/*
 * Checks the app's TCP link to the LAN master under Robolectric. After a queue login the app reads
 * the saved master IP on start, connects, and exchanges queries and messages, which an
 * EventRecorder sees as EventBus events. The one test also shows that calls pushed from the cloud
 * are ignored while the master is connected, that the link outlasts the idle timeout, and that the
 * app reconnects after the master restarts. After each test, closeChannels waits until the master
 * has no clients so the next test starts against a free master.
 */
package com.elnolin.serveddesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnolin.missile.MissileConsoles;
import com.elnolin.serveddesk.event.NotifyBroadcastEvent;
import com.elnolin.serveddesk.event.NotifyLoginStatusEvent;
import com.elnolin.serveddesk.event.NotifyQueueCodeEvent;
import com.elnolin.serveddesk.event.ReceivedQueueSeatListEvent;
import com.elnolin.serveddesk.event.TcpConnectedEvent;
import com.elnolin.serveddesk.event.TcpDisConnectedEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.Callable;

import stubs.LanMaster;

/** The LAN master channel: the TCP socket monitor. */
@RunWith(RobolectricTestRunner.class)
public class LanChannelsTest {
    @ClassRule
    public static final StandInRule STAND_INS = new StandInRule(false);

    private EventRecorder events;

    @After
    public void closeChannels() throws Exception {
        if (events != null) {
            events.stop();
        }
        StandInRule.closeAppChannels();
        StandInRule.await("the master to lose the app", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !STAND_INS.standIns.lan.hasClients();
            }
        }, 10);
    }

    @Test
    public void socketMonitorTalksToTheSavedMasterAndReconnects() throws Exception {
        final ServedApplication app = STAND_INS.loginAsQueue();
        // Saved before the restart so that onCreate finds the master at the loopback address.
        ShareHelper.setStringValue(ShareHelper.getSp(app), "socket_server_ip", "127.0.0.1");
        events = new EventRecorder();
        // The next start reads the saved IP and connects; the master answers the mode query with
        // 201 and 206.
        app.disconnectSocket();
        app.stopUdpServer();
        app.onCreate();
        awaitCount(TcpConnectedEvent.class, 1);
        STAND_INS.awaitMastersVersion(app);

        LanMaster lan = STAND_INS.standIns.lan;
        app.getSocketMonitor().getLoginStatus();
        app.getSocketMonitor().getQueueSeatList();
        // The master sends a 202 for shop E1002, then the console broadcasts code 2 and calls a
        // number for E1001; only the E1001 broadcast may come through, and the call returns the
        // number the app must show.
        lan.send(202, "E1002", Collections.singletonMap("broadcastCode", "1"));
        STAND_INS.standIns.console.broadcast("E1001", "2");
        String number = STAND_INS.standIns.console.call("E1001", "1");
        awaitCount(NotifyQueueCodeEvent.class, 1);
        // The master answers the two queries on its own thread; they may come after the call.
        awaitCount(NotifyLoginStatusEvent.class, 1);
        awaitCount(ReceivedQueueSeatListEvent.class, 1);
        assertEquals("E1001", events.of(NotifyLoginStatusEvent.class).get(0).getEntityId());
        assertEquals(4, events.of(ReceivedQueueSeatListEvent.class).get(0).getQueueSeatList().size());
        // Another shop's message is dropped.
        assertEquals(1, events.of(NotifyBroadcastEvent.class).size());
        assertEquals("2", events.of(NotifyBroadcastEvent.class).get(0).getBroadcastCode());
        assertEquals(number, events.of(NotifyQueueCodeEvent.class).get(0).getQueueCode());

        // While the master is connected, calls pushed from the cloud are left to it.
        app.registMes();
        // A cloud call with the new code A999 arrives through Missile; the NotifyQueueCodeEvent
        // count staying at one shows it was not dispatched.
        MissileConsoles.instance().deliver(new JSONObject().put("type", -1).put("uuid", "lan-1")
                .put("code", "A999").put("seatTypeCode", "1").toString());
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.of(NotifyQueueCodeEvent.class).size());

        // The master's heartbeat keeps the link past the socket's 32 s idle timeout (checked
        // every 6.4 s).
        for (int i = 0; i < 40 && events.of(TcpDisConnectedEvent.class).isEmpty(); i++) {
            Thread.sleep(1000);
        }
        assertEquals(0, events.of(TcpDisConnectedEvent.class).size());
        assertTrue(app.isSocketConnect());

        lan.stop();
        awaitCount(TcpDisConnectedEvent.class, 1);
        // Restarting on the same ports lets the app's reconnect reach the master, and a second
        // TcpConnectedEvent proves it did.
        lan.start(17001, 17003, 17002);
        awaitCount(TcpConnectedEvent.class, 2);
        assertTrue(app.isSocketConnect());
    }

    /**
     * Waits for at least count events of the type, not exactly count, since later events may still
     * arrive; the description names the wait in await's message.
     */
    private void awaitCount(final Class<?> type, final int count) throws Exception {
        StandInRule.await(count + " " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.of(type).size() >= count;
            }
        }, 15);
    }

}
