package com.elnolin.serveddesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elnolin.serveddesk.event.LogoutEvent;
import com.elnolin.serveddesk.model.QrCodeResultVo;
import com.elnolin.serveddesk.model.QueueSeat;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.service.QueueService;
import com.elnolin.serveddesk.service.RequestService;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CloudRequestTest {
    @ClassRule
    public static final StandInRule STAND_INS = new StandInRule(false);

    @After
    public void closeChannels() {
        StandInRule.closeAppChannels();
    }

    @Test
    public void requestAndQueueServiceCallsReachTheCloudSigned() throws Exception {
        ServedApplication app = (ServedApplication) RuntimeEnvironment.getApplication();
        final AtomicReference<Object> got = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        RequestService.getQrCode(app, new RequestCallback<QrCodeResultVo>() {
            @Override
            public void onResponse(QrCodeResultVo response) {
                got.set(response);
                done.countDown();
            }

            @Override
            public void onFailure(String errorMsg) {
                got.set(errorMsg);
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue("got " + got.get(), got.get() instanceof QrCodeResultVo);
        assertEquals(STAND_INS.standIns.state.lastCodeId(), ((QrCodeResultVo) got.get()).getCodeId());

        ShareHelper.setLoginStatus(ShareHelper.getSp(app), "E1001",
                STAND_INS.standIns.state.createSession("E1001", "M01"), "M01", "莲花面馆");
        final AtomicReference<Object> seats = new AtomicReference<>();
        final CountDownLatch done2 = new CountDownLatch(1);
        QueueService.querySeatTypeList(app, new RequestCallback<List<QueueSeat>>() {
            @Override
            public void onResponse(List<QueueSeat> response) {
                seats.set(response);
                done2.countDown();
            }

            @Override
            public void onFailure(String errorMsg) {
                seats.set(errorMsg);
                done2.countDown();
            }
        });
        assertTrue(done2.await(20, TimeUnit.SECONDS));
        assertTrue("got " + seats.get(), seats.get() instanceof List);
        assertEquals(4, ((List<?>) seats.get()).size());
        assertNotNull(((List<QueueSeat>) seats.get()).get(0).getSeatTypeName());
    }

    @Test
    public void anUnknownSessionFailsTheCallAndLogsOut() throws Exception {
        ServedApplication app = (ServedApplication) RuntimeEnvironment.getApplication();
        ShareHelper.setLoginStatus(ShareHelper.getSp(app), "E1001", "S-expired", "M01", "莲花面馆");
        final EventRecorder events = new EventRecorder();
        final AtomicReference<Object> got = new AtomicReference<>();
        QueueService.querySeatTypeList(app, new RequestCallback<List<QueueSeat>>() {
            @Override
            public void onResponse(List<QueueSeat> response) {
                got.set(response);
            }

            @Override
            public void onFailure(String errorMsg) {
                got.set("failed: " + errorMsg);
            }
        });
        try {
            StandInRule.await("LogoutEvent", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !events.of(LogoutEvent.class).isEmpty();
                }
            }, 20);
        } finally {
            events.stop();
        }
        assertEquals("failed: session expired, please log in again", got.get());
    }
}
