/*
 * Holds one upload action; setStrategy must run before execute, which calls the stored listener's
 * upload.
 */
package com.weldemex.cloud.manager.core.upload;

public class UploadStrategy {

    public Listener mListener;

    public void setStrategy(Listener listener) {
        mListener = listener;
    }

    public void execute() {
        mListener.upload();
    }

    public interface Listener {

        void upload();

    }
}
