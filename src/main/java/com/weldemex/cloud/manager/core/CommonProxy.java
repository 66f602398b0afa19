/*
 * Handles actions that cover every resource at once. deleteAll first clears the stored playlist
 * records through the file service and then deletes the whole download directory from disk.
 * getAllM3U8DownloadInfoByResNo returns null instead of a map.
 */
package com.weldemex.cloud.manager.core;

import com.weldemex.cloud.core.biz.M3U8FileService;
import com.weldemex.cloud.core.biz.M3U8FileServiceImpl;
import com.weldemex.cloud.core.utils.FileUtils;
import com.weldemex.cloud.core.utils.Utils;
import com.weldemex.cloud.manager.DownloadInfo;
import com.weldemex.cloud.manager.core.listener.ProxyListener;

import java.util.HashMap;

public class CommonProxy implements ProxyListener {

    public M3U8FileService mM3U8FileService;

    public CommonProxy() {
        mM3U8FileService = new M3U8FileServiceImpl();
    }

    @Override
    public HashMap<String, DownloadInfo> getAllM3U8DownloadInfoByResNo(String[] resNos) {
        return null;
    }

    @Override
    public void deleteAll() {
        mM3U8FileService.deleteAll();
        FileUtils.delete(Utils.getDownloadDirectory());
    }
}
