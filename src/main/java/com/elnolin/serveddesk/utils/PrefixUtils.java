package com.elnolin.serveddesk.utils;

import com.elnolin.serveddesk.model.QueueSettingsVo;

import java.util.Arrays;
import java.util.List;

public class PrefixUtils {
    /**
     * 根据号码类型序号拼接默认前缀
     * 未开启前缀设置时返回当前Code
     * @param code
     * @param number
     * @return
     */
    public  String getUnModifyCode(String code, String number){
        if (!mLocalSetting.isSettingQueuePrefix()) {
            return code;
        }
        String res = "";
        // number is a 1-based type index into defaultPrefix, put before the digits of code. For
        // example, "N001" of type "2" gives "B001". Numbers outside 1..4 get no prefix.
        int index= Integer.valueOf(number)-1;
        if(index>=0&&index<defaultPrefix.size()){
            res= defaultPrefix.get(index);
        }
        return res+code.replaceAll("\\D", "");
    }
    /**
     * 获取未经过修改的号码
     * 如果该号码没有经过修改，那么返回当前Code
     * 如果经过修改，那么返回默认前缀匹配的上的号码
     * @param currentCode
     * @return
     */
    public  String getUnModifyCode(String currentCode){
        if (!mLocalSetting.isSettingQueuePrefix()) {
            return currentCode;
        }
        // Strips every digit, so "N12" gives the prefix "N".
        String prefix = currentCode.replaceAll("\\d+", "");//获取前缀
        if(EmptyUtils.isEmpty(prefix)){//前缀已经为空,返回原值
            return currentCode;
        }
        // customPrefix and defaultPrefix share positions (small, normal, big, ultra). A custom
        // prefix therefore maps to A, B, C or F. With a normal prefix of "N", "N12" becomes "B12".
        int defaultPreIndex = customPrefix.indexOf(prefix);//获取配置前缀匹配到的index
        if (defaultPreIndex >= 0 && defaultPreIndex<defaultPrefix.size()) {
            return currentCode.replace(prefix,defaultPrefix.get(defaultPreIndex));
        }
        return currentCode;
    }
    private PrefixUtils() {
    }
    private static final PrefixUtils OUR_INSTANCE = new PrefixUtils();

    public static PrefixUtils getInstance() {
        return OUR_INSTANCE;
    }
    private QueueSettingsVo mLocalSetting;
    private List<String> defaultPrefix=Arrays.asList("A", "B", "C","F");
    private List<String> customPrefix=null;
    /**
     * Must run before either getUnModifyCode, because until then mLocalSetting and customPrefix
     * are null. The four getters are listed in defaultPrefix order.
     */
    public void reloadSetting(QueueSettingsVo setting)
    {
        mLocalSetting=setting;
        customPrefix=Arrays.asList(mLocalSetting.getSmallPrefix(),mLocalSetting.getNormalPrefix(),mLocalSetting.getBigPrefix()
        ,mLocalSetting.getUltraPrefix());

    }



}
