/*
 * Carries one step of a response body from a provider to the engine: the request's scheme, session
 * and serial, the body's total length, and where this block sits in the body.
 */
package com.zaltatro.common.filemanager.downloadengine.entity;

/**
 * A block of a file's body. Length is the block's byte count: above 0 a block, 0 the end, -1 a
 * failure after the result went out.
 */
public class WebFileData {
    private int scheme;
    private long session;
    private int serial;
    private long contentLength;
    /**
     * Offset of this block within the response body. It counts from 0 even for a ranged request,
     * so it equals the bytes already delivered, and the end block's offset is the body's full
     * length.
     */
    private long contentOffset;
    private int length;
    /**
     * Only the first length bytes of the buffer are the block's data.
     */
    private byte[] buffer;

    public int getScheme() {
        return scheme;
    }

    public void setScheme(int scheme) {
        this.scheme = scheme;
    }

    public long getSession() {
        return session;
    }

    public void setSession(long session) {
        this.session = session;
    }

    public int getSerial() {
        return serial;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public long getContentOffset() {
        return contentOffset;
    }

    public void setContentOffset(long contentOffset) {
        this.contentOffset = contentOffset;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }
}
