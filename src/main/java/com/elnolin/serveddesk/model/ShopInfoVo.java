package com.elnolin.serveddesk.model;

import com.elnolin.serveddesk.model.setting.ShopSetting;

/**
 * 门店信息 (shop name, address and phone from get_shop_info): the fields of ShopSetting.
 */
public class ShopInfoVo extends ShopSetting {
}
