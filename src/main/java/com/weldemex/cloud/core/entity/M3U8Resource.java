package com.weldemex.cloud.core.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The record of a downloaded playlist resource. content is its media playlist with absolute
 * URLs; offlineContent, keyUrls and segmentUrls are derived from it. downloadOffset of
 * downloadLength segments are done.
 */
public class M3U8Resource {
    //资源编号
    public String no;
    public String content;
    //本地http server播放的内容
    public String offlineContent;
    //5 暂停, 6 开始
    public int status;
    public int downloadOffset;
    public int downloadLength;
    public List<String> keyUrls = new ArrayList<>();
    public List<String> segmentUrls = new ArrayList<>();
    public List<PlayResource.Subtitle> subtitleUrls;
    //字幕偏移(秒), 即片头长度
    public int subtitleOffset;

    public String getNo() {
        return no;
    }

    public String getContent() {
        return content;
    }

    public String getOfflineContent() {
        return offlineContent;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDownloadOffset() {
        return downloadOffset;
    }

    public void setDownloadOffset(int downloadOffset) {
        this.downloadOffset = downloadOffset;
    }

    public int getDownloadLength() {
        return downloadLength;
    }

    public void setDownloadLength(int downloadLength) {
        this.downloadLength = downloadLength;
    }

    public List<String> getKeyUrls() {
        return keyUrls;
    }

    public List<String> getSegmentUrls() {
        return segmentUrls;
    }

    public List<PlayResource.Subtitle> getSubtitleUrls() {
        return subtitleUrls;
    }

    public int getSubtitleOffset() {
        return subtitleOffset;
    }
}
