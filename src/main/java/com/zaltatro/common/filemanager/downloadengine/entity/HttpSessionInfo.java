package com.zaltatro.common.filemanager.downloadengine.entity;

/**
 * How a download's HTTP session went: the address family, the server address, the host it
 * connected to (the proxy's when one is used), its error code and how many connects it took.
 */
public class HttpSessionInfo {
    private String ipType;
    private String serverIp;
    private String connectHost;
    private int httpErrorCode;
    private int connectCount;

    /**
     * Left this way, the strings stay null and the counts 0 until they are set.
     */
    public HttpSessionInfo() {
    }

    /**
     * Takes no checks: any string may be null and any count 0.
     */
    public HttpSessionInfo(String ipType, String serverIp, String connectHost, int httpErrorCode, int connectCount) {
        this.ipType = ipType;
        this.serverIp = serverIp;
        this.connectHost = connectHost;
        this.httpErrorCode = httpErrorCode;
        this.connectCount = connectCount;
    }

    /**
     * Only the host and the error code can change after construction.
     */
    public void setConnectHost(String connectHost) {
        this.connectHost = connectHost;
    }

    public void setHttpErrorCode(int httpErrorCode) {
        this.httpErrorCode = httpErrorCode;
    }
}
