package com.weldemex.cloud.core.biz;

import com.weldemex.cloud.core.entity.M3U8Resource;
import com.weldemex.cloud.core.entity.ResourceDefinition;

import java.util.List;

import rx.Observable;

/**
 * The records of downloaded playlist resources, and the media playlists they are made from.
 */
public interface M3U8FileService {

    /**
     * 取得资源记录, 不存在时返回null
     */
    M3U8Resource getM3U8Resource(String no);

    List<M3U8Resource> getM3U8Resources(String[] nos);

    /**
     * 所有分片是否已下载, null为false
     */
    boolean isComplete(M3U8Resource m3U8Resource);

    void insert(M3U8Resource m3U8Resource);

    void update(M3U8Resource m3U8Resource);

    int delete(String no);

    void deleteAll();

    /**
     * 取得资源中该清晰度(没有时取第一个)的媒体播放列表
     */
    Observable<M3U8Resource> getM3U8FileContent(String no, String token, String ssl, ResourceDefinition definition);

    /**
     * 解析媒体播放列表的key、分片地址及离线内容
     */
    M3U8Resource parseM3U8Elements(String content);
}
