package com.weldemex.cloud.manager;

import com.weldemex.cloud.core.entity.ResourceDefinition;

/**
 * A resource to download: a playlist resource by its number and token (url left empty), or a
 * plain file by its url.
 */
public class ResourceTask {
    //资源编号
    public String no;
    public String token;
    public String ssl;
    //普通文件地址, m3u8资源为空
    public String url;
    //清晰度
    public ResourceDefinition resourceDefinition;

    public ResourceTask(String no, String token, String ssl, String url, ResourceDefinition resourceDefinition) {
        this.no = no;
        this.token = token;
        this.ssl = ssl;
        this.url = url;
        this.resourceDefinition = resourceDefinition;
    }

    public String getNo() {
        return no;
    }

    public String getToken() {
        return token;
    }

    public String getSSL() {
        return ssl;
    }

    public String getUrl() {
        return url;
    }

    public ResourceDefinition getResourceDefinition() {
        return resourceDefinition;
    }
}
