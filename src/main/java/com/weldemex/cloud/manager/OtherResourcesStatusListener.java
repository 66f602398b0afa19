package com.weldemex.cloud.manager;

import com.liulishuo.okdownload.DownloadTask;
import com.weldemex.cloud.manager.core.listener.ResourceListener;

import java.util.HashMap;

/**
 * The listener of a batch: each download's tag is its resource number, which finds its
 * ResourceTask.
 */
public class OtherResourcesStatusListener extends OtherResourceStatusListener {
    public HashMap<String, ResourceTask> resourceMap;

    public OtherResourcesStatusListener(ResourceListener resourceListener, HashMap<String, ResourceTask> resourceMap) {
        super(resourceListener, null);
        this.resourceMap = resourceMap;
    }

    @Override
    public ResourceTask getResourceTask(DownloadTask task) {
        return resourceMap.get(String.valueOf(task.getTag()));
    }
}
