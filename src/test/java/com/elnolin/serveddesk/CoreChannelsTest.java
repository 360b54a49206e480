/*
 * Checks under Robolectric that the application starts as the manifest's application, and that
 * queue pushes from three channels reach processQueueMessage and turn into EventBus events and
 * stored settings. Each push test logs in through the STAND_INS class rule and creates an
 * EventRecorder to capture posted events. It then drives one channel: MissileConsoles.deliver
 * after registMes, an XG push broadcast, or an MQTT message picked up by MqttReceiveService.
 * Main-looper work is flushed with ShadowLooper before asserting. closeChannels then unregisters
 * the recorder, destroys any live service and closes the app channels so the next test finds none
 * of them open.
 */
package com.elnolin.serveddesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.elnolin.missile.MissileConsoles;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.event.BroadcastPlayRuleChangeEvent;
import com.elnolin.serveddesk.event.MemberMarketingEvent;
import com.elnolin.serveddesk.event.NotifyBroadcastEvent;
import com.elnolin.serveddesk.event.NotifyQueueCodeEvent;
import com.elnolin.serveddesk.event.SettingUpdateEvent;
import com.elnolin.serveddesk.model.QueuePushMessageVo;
import com.elnolin.serveddesk.service.message.MqttReceiveService;
import com.ralsalor.mobile.util.JsonMapper;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import stubs.Mqtt;

/** App start and the three push channels into processQueueMessage. */
@RunWith(RobolectricTestRunner.class)
public class CoreChannelsTest {
    @ClassRule
    public static final StandInRule STAND_INS = new StandInRule(true);

    /**
     * Stays null in applicationStartsFromTheManifest, which is why closeChannels checks it before
     * stopping.
     */
    private EventRecorder events;
    private ServiceController<MqttReceiveService> mqttService;

    /**
     * Runs after every test; the null checks cover tests that never set a recorder or service, and
     * the MQTT test nulls mqttService after destroying it itself so it is not destroyed twice.
     */
    @After
    public void closeChannels() {
        if (events != null) {
            events.stop();
        }
        if (mqttService != null) {
            mqttService.destroy();
        }
        StandInRule.closeAppChannels();
    }

    @Test
    public void applicationStartsFromTheManifest() {
        // RuntimeEnvironment returns the application Robolectric built from the manifest, so it
        // must be the very object the app keeps as its singleton.
        ServedApplication app = (ServedApplication) RuntimeEnvironment.getApplication();
        assertSame(app, ServedApplication.getInstance());
        assertEquals("1.0.0", app.getVersionName());
        assertTrue(app.isIPSwitchOpen());
        assertEquals("zh_CH", app.getLangStr());

        // The next start on a device with an ANDROID_ID stores it as the device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Rerunning onCreate repeats start-up now that ANDROID_ID is set, and the stored device id
        // is read back from the app's shared preferences.
        app.onCreate();
        assertEquals("a1b2c3d4e5f60718", ShareHelper.getDeviceId(ShareHelper.getSp(app)));
    }

    @Test
    public void missileAndXgPushesReachTheQueueDispatcher() throws Exception {
        ServedApplication app = STAND_INS.loginAsQueue();
        SharedPreferences sp = ShareHelper.getSp(app);
        events = new EventRecorder();
        app.registMes();
        // Four pushes in order: a setting update (type 1, updateType 5), a voice setting (type 2),
        // a picture list for member marketing (type 8), and a repeat of uuid m-1 with updateType
        // 0; deliver returning true only means the push was taken, while the single
        // SettingUpdateEvent with updateType 5 below shows the repeated uuid is dropped.
        assertTrue(MissileConsoles.instance().deliver(push(1, "m-1", "{\"updateType\":5}")));
        assertTrue(MissileConsoles.instance().deliver(push(2, "m-2", "{\"openPreAudio\":1,\"voiceSpeed\":1}")));
        assertTrue(MissileConsoles.instance().deliver(push(8, "m-3", "[{\"picUrl\":\"http://localhost:18080/files/market1.png\"}]")));
        assertTrue(MissileConsoles.instance().deliver(push(1, "m-1", "{\"updateType\":0}")));
        // Dispatch is posted to the main looper, so nothing is posted or stored until the looper
        // is idled here.
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.of(SettingUpdateEvent.class).size());
        assertEquals(5, events.of(SettingUpdateEvent.class).get(0).getUpdateType());
        // openPreAudio 1 from the type-2 push is saved under this key and also seen through the
        // platform's isPlayPreAudio.
        assertEquals(1, ShareHelper.getIntValue(sp, "E1001_call_voice_open_voice_pre"));
        assertTrue(app.getPlatform().isPlayPreAudio());
        assertEquals(Collections.singletonList("http://localhost:18080/files/market1.png"),
                events.of(MemberMarketingEvent.class).get(0).getValue());
        assertEquals(Collections.singletonList("http://localhost:18080/files/market1.png"), AppSetting.MemberMarketing.getPicUrl(app));

        // Same dispatcher through the XG receiver: a type-6 push carries the broadcast play rule
        // inside content, while the type -1 message keeps broadcastCode at the top level and posts
        // a NotifyBroadcastEvent.
        app.sendBroadcast(xgPush(push(6, "x-1", "{\"intervalTime\":30,\"selectedPositions\":[1]}")));
        app.sendBroadcast(xgPush(new JSONObject().put("type", -1).put("uuid", "x-2").put("broadcastCode", "3").toString()));
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.of(BroadcastPlayRuleChangeEvent.class).size());
        assertEquals(30, AppSetting.BroadcastRuleSetting.getBroadcastRuleSetting(app).getIntervalTime());
        assertEquals("3", events.of(NotifyBroadcastEvent.class).get(0).getBroadcastCode());

        // A voice setting leaves the play rule as it is; a setting change that fails to parse posts nothing.
        assertTrue(MissileConsoles.instance().deliver(push(2, "m-4", "{\"openPreAudio\":0,\"voiceSpeed\":1}")));
        // Called directly rather than delivered because the content "{bad" is not valid JSON; the
        // SettingUpdateEvent count staying at one shows the failed parse posts nothing.
        app.processQueueMessage(JsonMapper.fromJson(push(1, "m-5", "{bad"), QueuePushMessageVo.class));
        ShadowLooper.idleMainLooper();
        assertEquals(30, AppSetting.BroadcastRuleSetting.getBroadcastRuleSetting(app).getIntervalTime());
        assertEquals(1, events.of(SettingUpdateEvent.class).size());
    }

    @Test
    public void mqttPushReachesTheQueueDispatcher() throws Exception {
        STAND_INS.loginAsQueue();
        // create() alone starts the service's connection work; keeping the controller in the field
        // lets closeChannels destroy it if an assertion fails first.
        mqttService = Robolectric.buildService(MqttReceiveService.class).create();
        events = new EventRecorder();
        // The service connects on its 10 s reconnect loop; a push published before it has
        // subscribed is lost, so the same push (one uuid) goes out until it has arrived.
        final String call = new JSONObject().put("type", -1).put("uuid", "q-1").put("code", "A003")
                .put("seatTypeCode", "1").toString();
        // Each poll publishes only while no NotifyQueueCodeEvent has arrived and then waits 500 ms
        // before checking again, so the push is repeated until one gets through within await's
        // limit of 30.
        StandInRule.await("the MQTT call", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (events.of(NotifyQueueCodeEvent.class).isEmpty()) {
                    STAND_INS.standIns.mqtt.publish(Mqtt.QUEUE_TOPICS, call);
                    Thread.sleep(500);
                }
                return !events.of(NotifyQueueCodeEvent.class).isEmpty();
            }
        }, 30);
        assertEquals("A003", events.of(NotifyQueueCodeEvent.class).get(0).getQueueCode());
        assertEquals("1", events.of(NotifyQueueCodeEvent.class).get(0).getSeatTypeCode());

        // Destroyed, the service leaves none of its threads: reconnect loop, connection thread, client.
        mqttService.destroy();
        mqttService = null;
        // A thread still counts as the service's if its name contains "@@@" or starts with
        // DEBUG_TAG, or if its stack holds a frame from one of MqttReceiveService's nested classes
        // (the class name followed by "$"); the check passes only when no such thread remains.
        StandInRule.await("the service's threads to end", () -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().contains("@@@") || thread.getName().startsWith(MqttReceiveService.DEBUG_TAG)
                        || Arrays.toString(thread.getStackTrace()).contains(MqttReceiveService.class.getName() + "$")) {
                    return false;
                }
            }
            return true;
        }, 15);
    }

    /**
     * Builds the JSON that both the Missile and XG channels carry: type picks the handler, uuid
     * tells repeats apart, and content holds that type's own JSON as a string.
     */
    private static String push(int type, String uuid, String content) throws Exception {
        return new JSONObject().put("type", type).put("uuid", uuid).put("content", content).toString();
    }

    /**
     * Addresses the broadcast to this app's package so only its receivers get it, with the push
     * JSON in the custom-content extra that the XG receiver reads.
     */
    private static Intent xgPush(String customContent) {
        return new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, customContent);
    }
}
