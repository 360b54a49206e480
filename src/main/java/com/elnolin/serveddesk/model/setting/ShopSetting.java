/*
 * Holds a shop's QR code, name, banner text, address and phone as strings through getter/setter
 * pairs; nothing is checked or defaulted, so any field left unset reads back as null.
 */
package com.elnolin.serveddesk.model.setting;

import com.elnolin.serveddesk.model.BaseModel;

public class ShopSetting extends BaseModel {
    private String shopQrCode;
    private String address;
    private String phone;
    private String shopName;
    private String bannerText;

    public String getShopQrCode() {
        return shopQrCode;
    }

    public void setShopQrCode(String shopQrCode) {
        this.shopQrCode = shopQrCode;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getBannerText() {
        return bannerText;
    }

    public void setBannerText(String bannerText) {
        this.bannerText = bannerText;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
