package com.weldemex.cloud.core.entity;

/**
 * One entry of a master playlist: the definition it is named for and its media playlist's URL.
 */
public class M3U8Item {
    public ResourceDefinition level;
    public String url;

    public M3U8Item(ResourceDefinition level, String url) {
        this.level = level;
        this.url = url;
    }

    public ResourceDefinition getLevel() {
        return level;
    }

    public String getUrl() {
        return url;
    }
}
