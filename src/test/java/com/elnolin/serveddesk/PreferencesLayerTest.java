/*
 * Loads queue settings from JSON into the shared PrefixUtils instance and checks how
 * getUnModifyCode turns a code written with the shop's custom prefixes back into the default
 * letters. It does this both by matching the leading letter and by a type index. reloadSetting
 * must run before each round of checks, because the instance keeps the last settings it was given.
 * Turning settingQueuePrefix off and reloading makes codes come back unchanged.
 */
package com.elnolin.serveddesk;

import static org.junit.Assert.assertEquals;

import com.elnolin.serveddesk.model.QueueSettingsVo;
import com.elnolin.serveddesk.utils.PrefixUtils;
import com.ralsalor.mobile.util.JsonMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The prefix rules, as the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesLayerTest {

    @Test
    public void prefixRulesMapCustomPrefixesToTheDefaultOnes() throws Exception {
        // The custom letters S, N, L and X pair in order with the defaults A, B, C and F, as the
        // assertions show: N12 becomes B12 and X3 becomes F3.
        QueueSettingsVo settings = JsonMapper.fromJson("{\"settingQueuePrefix\":true,\"smallPrefix\":\"S\","
                + "\"normalPrefix\":\"N\",\"bigPrefix\":\"L\",\"ultraPrefix\":\"X\",\"c\":true,\"b\":2}", QueueSettingsVo.class);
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

        // The same settings object is changed and reloaded, so only the on/off flag differs from
        // the round above.
        settings.setSettingQueuePrefix(false);
        prefixUtils.reloadSetting(settings);
        assertEquals("N12", prefixUtils.getUnModifyCode("N12"));
        // With custom prefixes off, the code is returned as given even when a type index is
        // passed.
        assertEquals("X", prefixUtils.getUnModifyCode("X", "2"));
    }
}
