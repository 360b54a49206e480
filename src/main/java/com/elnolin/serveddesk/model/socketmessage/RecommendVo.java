/*
 * Container type only. DataBean is static, so a JSON mapper can create items without an outer
 * RecommendVo instance.
 */
package com.elnolin.serveddesk.model.socketmessage;

/**
 * Recommended dishes; the API answers a list of DataBean items (one image each).
 */
public class RecommendVo {

    public static class DataBean {
        private String imagePath;

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }
    }
}
