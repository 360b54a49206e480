package com.elnolin.serveddesk.model;

/**
 * 门店信息 (shop name, address and phone from get_shop_info).
 */
public class ShopInfoVo extends BaseModel {
    private String shopName;
    private String address;
    private String phone;

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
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
