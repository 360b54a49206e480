/*
 * One barrage entry. The JSON supplies the picture URL, dish name, orderer nickname, two integer
 * levels and a weight. The decoded picture and a background resource are attached on the device
 * before display.
 */
package com.elnolin.serveddesk.model;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 弹幕 (barrage) item pushed for a dish just ordered. bitmap and bgColorRes are filled on the
 * device and are not part of the JSON.
 */
public class InstanceDanMuVo extends BaseModel {
    private String pic;
    private String itemName;
    private String nickName;
    /**
     * Levels missing from the JSON read as 0.
     */
    private int recommendLevel;
    private int acridLevel;
    private float itemWeight;
    private transient Bitmap bitmap;
    /**
     * Stays 0 until a background is assigned; 0 is never a valid Android resource id.
     */
    private transient int bgColorRes;

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getRecommendLevel() {
        return recommendLevel;
    }

    public void setRecommendLevel(int recommendLevel) {
        this.recommendLevel = recommendLevel;
    }

    public int getAcridLevel() {
        return acridLevel;
    }

    public void setAcridLevel(int acridLevel) {
        this.acridLevel = acridLevel;
    }

    public float getItemWeight() {
        return itemWeight;
    }

    public void setItemWeight(float itemWeight) {
        this.itemWeight = itemWeight;
    }

    @JsonIgnore
    public Bitmap getBitmap() {
        return bitmap;
    }

    @JsonIgnore
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @JsonIgnore
    public int getBgColorRes() {
        return bgColorRes;
    }

    @JsonIgnore
    public void setBgColorRes(int bgColorRes) {
        this.bgColorRes = bgColorRes;
    }
}
