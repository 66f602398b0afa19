package com.weldemex.cloud.manager;

/**
 * A download's state: offset of length (segments for a playlist resource, percent for a file).
 */
public class DownloadInfo {
    public long offset;
    public long length;
    public Status status;

    public DownloadInfo(long offset, long length, Status status) {
        this.offset = offset;
        this.length = length;
        this.status = status;
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }

    public Status getStatus() {
        return status;
    }

    public enum Status {
        NONE, START, PENDING, RUNNING, IDLE, COMPLETED
    }
}
