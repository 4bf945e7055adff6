package com.zaltatro.common.filemanager.downloadengine.entity;

import java.util.ArrayList;

/**
 * A file the engine asks a provider for: its URL, the part wanted (offset and size, a size of 0
 * or less meaning to the end), the engine's session and serial, and extra request headers.
 */
public class WebFileInfo {
    public static class Header {
        public final String key;
        public final String value;

        public Header(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    private final String url;
    private final String host;
    private final long contentOffset;
    private final long contentSize;
    private final long session;
    private final int serial;
    private final int scheme;
    /**
     * Starts empty. getExtraHeaders returns this very list, so headers a caller adds there are the
     * ones sent.
     */
    private final ArrayList<Header> extraHeaders = new ArrayList<>();

    public WebFileInfo(String url, String host, long contentOffset, long contentSize, long session, int serial,
            int scheme) {
        this.url = url;
        this.host = host;
        this.contentOffset = contentOffset;
        this.contentSize = contentSize;
        this.session = session;
        this.serial = serial;
        this.scheme = scheme;
    }

    public String getUrl() {
        return url;
    }

    public String getHost() {
        return host;
    }

    public long getContentOffset() {
        return contentOffset;
    }

    public long getContentSize() {
        return contentSize;
    }

    public long getSession() {
        return session;
    }

    public int getSerial() {
        return serial;
    }

    public int getScheme() {
        return scheme;
    }

    /**
     * The Range header for the part wanted, e.g. offset 100 and size 50 give "bytes=100-149" and
     * offset 100 with no size "bytes=100-"; empty for the whole file.
     */
    public String makeRange() {
        if (contentSize > 0) {
            // The Range end is inclusive, hence the minus one. Offset 0 with size 1 gives
            // "bytes=0-0".
            return "bytes=" + contentOffset + "-" + (contentOffset + contentSize - 1);
        }
        // Offset 0 with no size is the whole file, so it falls through to the empty string.
        if (contentOffset > 0) {
            return "bytes=" + contentOffset + "-";
        }
        // An empty string means no Range header is sent at all.
        return "";
    }

    public ArrayList<Header> getExtraHeaders() {
        return extraHeaders;
    }
}
