/*
 * Holds the settings for one player session: resource number and token, definition, watermark
 * image or URL with size and location, fingerprint name and show-up time, start position, user
 * identity, event listener, local source, debug host and ssl. Callers set values on the nested
 * Builder, whose setters each return the Builder for chaining, then call build(), which copies
 * every Builder field into a new instance through the private constructor. Unset fields keep Java
 * defaults (null, 0, false), except initPos, which starts at -1. The built object exposes its
 * fields both publicly and through getters.
 */
package com.weldemex.cloud.player.entity;

import android.graphics.drawable.Drawable;

import com.weldemex.cloud.core.entity.ResourceDefinition;
import com.weldemex.cloud.player.listener.PlayerEventListener;

public class PlayerParam {
    //资源编号
    public String resNo;
    //token
    public String token;
    //清晰度
    public ResourceDefinition definition;
    //水印图片
    public Drawable watermarkDrawable;
    //水印url
    public String watermarkUrl;
    //水印的宽度
    public int watermarkWidth;
    //水印的高度
    public int watermarkHeight;
    //水印的位置
    public WatermarkLocation location;
    //防录屏显示的名称
    public String fingerprintName;
    //防录屏显示的时间
    public int fingerprintShowUpTime;
    //播放器的事件监听
    public PlayerEventListener playerEventListener;
    //记住上一次值
    public boolean rememberLastPos;
    //初始化播放位置
    public int initPos;
    //调试服务器地址
    public String debugHost;

    //用户ID
    public String userId;
    //用户名
    public String userName;

    //本地视频资源
    public String localUri;
    /**
     * Unlike every other field, this one can also be changed after build() through setSsl.
     */
    public String ssl;

    /**
     * Private, so instances come only from Builder.build(); every field is copied one by one, so a
     * new field must be added here as well as in both classes, or it will silently keep its
     * default.
     */
    private PlayerParam(Builder builder) {
        this.resNo = builder.resNo;
        this.token = builder.token;
        this.definition = builder.definition;
        this.watermarkDrawable = builder.watermarkDrawable;
        this.watermarkWidth = builder.watermarkWidth;
        this.watermarkHeight = builder.watermarkHeight;
        this.watermarkUrl = builder.watermarkUrl;
        this.location = builder.location;
        this.fingerprintName = builder.fingerprintName;
        this.fingerprintShowUpTime = builder.fingerprintShowUpTime;
        this.playerEventListener = builder.playerEventListener;
        this.rememberLastPos = builder.rememberLastPos;
        this.initPos = builder.initPos;
        this.userId = builder.userId;
        this.userName = builder.userName;
        this.debugHost = builder.debugHost;
        this.localUri = builder.localUri;
        this.ssl = builder.ssl;
    }

    public String getResNo() {
        return resNo;
    }

    public String getToken() {
        return token;
    }

    public ResourceDefinition getDefinition() {
        return definition;
    }

    public Drawable getWatermarkDrawable() {
        return watermarkDrawable;
    }

    public String getWatermarkUrl() {
        return watermarkUrl;
    }

    public int getWatermarkWidth() {
        return watermarkWidth;
    }

    public int getWatermarkHeight() {
        return watermarkHeight;
    }

    public WatermarkLocation getLocation() {
        return location;
    }

    public String getFingerprintName() {
        return fingerprintName;
    }

    public int getFingerprintShowUpTime() {
        return fingerprintShowUpTime;
    }

    public boolean isRememberLastPos() {
        return rememberLastPos;
    }

    public int getInitPos() {
        return initPos;
    }

    public String getDebugHost() {
        return debugHost;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public PlayerEventListener getPlayerEventListener() {
        return playerEventListener;
    }

    public String getLocalUri() {
        return localUri;
    }

    /**
     * The getter is spelled getSSL while the setter below is setSsl; both read or write the same
     * field.
     */
    public String getSSL() {
        return ssl;
    }

    public void setSsl(String ssl) {
        this.ssl = ssl;
    }

    /**
     * Mutable and reusable: build() snapshots the current values, so later setter calls affect
     * only objects built afterwards, while object values such as the Drawable and the listener are
     * shared by reference between the Builder and what it built.
     */
    public static class Builder {
        public String resNo;
        public String token;
        public ResourceDefinition definition;
        public Drawable watermarkDrawable;
        public String watermarkUrl;
        public int watermarkWidth;
        public int watermarkHeight;
        public WatermarkLocation location;
        public String fingerprintName;
        public int fingerprintShowUpTime;
        public PlayerEventListener playerEventListener;
        public boolean rememberLastPos;
        //-1代表不处理
        public int initPos = -1;
        public String debugHost;
        public String userId;
        public String userName;
        public String localUri;
        public String ssl;

        /**
         * Each call returns a fresh PlayerParam, so calling it twice gives two separate objects
         * with equal field values.
         */
        public PlayerParam build() {
            return new PlayerParam(this);
        }

        public Builder setResNo(String resNo) {
            this.resNo = resNo;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setDefinition(ResourceDefinition definition) {
            this.definition = definition;
            return this;
        }

        public Builder setWatermarkDrawable(Drawable watermarkDrawable) {
            this.watermarkDrawable = watermarkDrawable;
            return this;
        }

        public Builder setWatermarkUrl(String watermarkUrl) {
            this.watermarkUrl = watermarkUrl;
            return this;
        }

        public Builder setWatermarkWidth(int watermarkWidth) {
            this.watermarkWidth = watermarkWidth;
            return this;
        }

        public Builder setWatermarkHeight(int watermarkHeight) {
            this.watermarkHeight = watermarkHeight;
            return this;
        }

        public Builder setLocation(WatermarkLocation location) {
            this.location = location;
            return this;
        }

        /**
         * Name and show-up time are set together; there is no setter for either alone, so changing
         * one means passing both again.
         */
        public Builder setFingerprint(String name, int showUpTime) {
            this.fingerprintName = name;
            this.fingerprintShowUpTime = showUpTime;
            return this;
        }

        /**
         * Holds a single listener: a second call replaces the first rather than adding to it.
         */
        public Builder addPlayerEventListener(PlayerEventListener playerEventListener) {
            this.playerEventListener = playerEventListener;
            return  this;
        }

        public Builder setRememberLastPos(boolean rememberLastPos) {
            this.rememberLastPos = rememberLastPos;
            return this;
        }

        /**
         * Stored as given with no range check, so any negative value passes through unchanged.
         */
        public Builder setInitPos(int initPos) {
            this.initPos = initPos;
            return this;
        }

        public Builder setDebugHost(String debugHost) {
            this.debugHost = debugHost;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setLocalUri(String localUri) {
            this.localUri = localUri;
            return this;
        }

        public Builder setSSL(String ssl) {
            this.ssl = ssl;
            return this;
        }
    }
}
