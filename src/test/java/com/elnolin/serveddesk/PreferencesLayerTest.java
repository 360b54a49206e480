package com.elnolin.serveddesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.config.Platform;
import com.elnolin.serveddesk.model.QueueSettingsVo;
import com.elnolin.serveddesk.model.setting.BroadcastPlayRuleVo;
import com.elnolin.serveddesk.model.setting.CallViewTemplateSetting;
import com.elnolin.serveddesk.utils.PrefixUtils;
import com.ralsalor.mobile.util.JsonMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The login/mode state, the stored settings and the prefix rules, as the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesLayerTest {

    @Test
    public void loginAndModeStateAreSharedBetweenShareHelperAndPlatform() {
        ServedApplication app = (ServedApplication) RuntimeEnvironment.getApplication();
        SharedPreferences sp = ShareHelper.getSp(app);
        Platform platform = app.getPlatform();
        assertFalse(ShareHelper.isLogin(sp));
        assertTrue(platform.isSelectView());

        // LauncherActivity's queue tile writes view_type 1, the served tile 2.
        ShareHelper.setIntValue(sp, "view_type", 1);
        assertTrue(platform.isQueue());
        ShareHelper.setIntValue(platform.getSp(), "view_type", 2);
        assertTrue(platform.isServed());
        assertFalse(platform.isSelectView());

        ShareHelper.setLoginStatus(sp, "E1001", "S1", "M01", "莲花面馆");
        assertTrue(ShareHelper.isLogin(platform.getSp()));
        assertEquals("E1001", ShareHelper.getEntityId(sp));
        // The session interceptor reads the member id under "member_id".
        assertEquals("M01", ShareHelper.getStringValue(sp, "member_id"));

        ShareHelper.logout(sp);
        assertFalse(ShareHelper.isLogin(sp));
        assertTrue(ShareHelper.getEntityId(sp) == null || ShareHelper.getEntityId(sp).isEmpty());
        assertNull(ShareHelper.getStringValue(sp, "no_such_key"));
        assertEquals(0, ShareHelper.getIntValue(sp, "call_ip_connect_switch"));
    }

    @Test
    public void callViewTemplateAndBroadcastRuleAreStoredAndReadBack() {
        ServedApplication app = (ServedApplication) RuntimeEnvironment.getApplication();
        // Nothing stored: call voice is on by default, the rule has an empty position list.
        assertEquals(1, AppSetting.CallViewTemplate.getCallViewTemplateSetting(app).getIsPlayCallVoice());
        assertTrue(AppSetting.BroadcastRuleSetting.getBroadcastRuleSetting(app).getSelectedPositions().isEmpty());

        CallViewTemplateSetting template = new CallViewTemplateSetting();
        template.setSystemDirection(1);
        template.setCallLeftViewType(2);
        template.setCallRightViewType(1);
        template.setPlayVideoFullScreen(1);
        template.setIsPlayCallVoice(0);
        AppSetting.CallViewTemplate.add(app, template);
        CallViewTemplateSetting read = AppSetting.CallViewTemplate.getCallViewTemplateSetting(app);
        assertEquals(1, read.getSystemDirection());
        assertEquals(2, read.getCallLeftViewType());
        assertEquals(1, read.getCallRightViewType());
        assertEquals(0, read.getIsPlayCallVoice());

        // Platform takes the stored ints as booleans (1 = on).
        app.getPlatform().setPlayVideoFullScreen(read.getPlayVideoFullScreen());
        app.getPlatform().setIsPlayCallVoice(read.getIsPlayCallVoice());
        assertTrue(app.getPlatform().isPlayVideoFullScreen());
        assertFalse(app.getPlatform().isPlayCallVoice());

        BroadcastPlayRuleVo rule = new BroadcastPlayRuleVo();
        rule.setIntervalTime(30);
        rule.setSelectedPositions(Arrays.asList(0, 2));
        AppSetting.BroadcastRuleSetting.add(app, rule);
        BroadcastPlayRuleVo readRule = AppSetting.BroadcastRuleSetting.getBroadcastRuleSetting(app);
        assertEquals(30, readRule.getIntervalTime());
        assertEquals(Arrays.asList(0, 2), readRule.getSelectedPositions());
    }

    @Test
    public void prefixRulesMapCustomPrefixesToTheDefaultOnes() throws Exception {
        QueueSettingsVo settings = JsonMapper.fromJson("{\"settingQueuePrefix\":true,\"smallPrefix\":\"S\","
                + "\"normalPrefix\":\"N\",\"bigPrefix\":\"L\",\"ultraPrefix\":\"X\",\"c\":true,\"b\":2}", QueueSettingsVo.class);
        assertTrue(settings.isC());
        assertEquals(2, settings.getB());
        PrefixUtils prefixUtils = PrefixUtils.getInstance();
        prefixUtils.reloadSetting(settings);
        assertEquals("B12", prefixUtils.getUnModifyCode("N12"));
        assertEquals("F3", prefixUtils.getUnModifyCode("X3"));
        // Unknown prefix and bare numbers stay as they are.
        assertEquals("Z7", prefixUtils.getUnModifyCode("Z7"));
        assertEquals("15", prefixUtils.getUnModifyCode("15"));
        // By type index: 1-based into A, B, C, F, before the code's digits; out of range gets no prefix.
        assertEquals("B012", prefixUtils.getUnModifyCode("N012", "2"));
        assertEquals("7", prefixUtils.getUnModifyCode("Z7", "5"));

        settings.setSettingQueuePrefix(false);
        prefixUtils.reloadSetting(settings);
        assertEquals("N12", prefixUtils.getUnModifyCode("N12"));
        assertEquals("X", prefixUtils.getUnModifyCode("X", "2"));
    }
}
