package com.weldemex.cloud.core.entity;

/**
 * An error of a request or of playback. Requests throw it, so the code of a failed response (an
 * HTTP status, or 1025 for a decoding failure) reaches the subscriber's onError unchanged.
 */
public class ResourceError extends RuntimeException {
    public int code;
    public String status;

    public ResourceError(int code, String message, String status) {
        super(message);
        this.code = code;
        this.status = status;
    }

    public int getCode() {
        return code;
    }
}
