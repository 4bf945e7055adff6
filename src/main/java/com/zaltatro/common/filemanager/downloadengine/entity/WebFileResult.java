/*
 * Holds a provider's single answer to a WebFileInfo request. It echoes the request's scheme,
 * session and serial, then carries either the HTTP status, lengths, redirect target and headers,
 * or an error code and detail when no response came. except2Error turns the exception that stopped
 * a request into that code.
 */
package com.zaltatro.common.filemanager.downloadengine.entity;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * A provider's answer to a request: the response, or the error that kept it from coming.
 */
public class WebFileResult {
    private int scheme;
    private long session;
    private int serial;
    /**
     * This is 0 when no response arrived, as for a refused connection or an untrusted certificate.
     */
    private int responseCode;
    private int httpErrorCode;
    private String errorDetail;
    /**
     * Body length of this response, e.g. 50 for a 100–149 range. fileLength is the whole file's
     * length, e.g. 20000 from a Content-Range total.
     */
    private long contentLength;
    private long fileLength;
    private HttpSessionInfo httpInfo;
    /**
     * The Location of a redirect, handed back rather than followed.
     */
    private String location;
    private Map<String, List<String>> headers;

    /**
     * The error code for an exception's kind: 10 unknown host, 11 connection refused, 12 timed
     * out, 13 TLS failure, and 14 for any other.
     */
    public static int except2Error(Exception e) {
        // None of the checked exception classes extends another, so the order of the tests does
        // not change the result. A subclass maps with its parent, so an SSLHandshakeException
        // gives 13. A NoRouteToHostException, which is a SocketException but not a
        // ConnectException, gives 14, and so does null.
        if (e instanceof UnknownHostException) {
            return 10;
        }
        if (e instanceof ConnectException) {
            return 11;
        }
        if (e instanceof SocketTimeoutException) {
            return 12;
        }
        if (e instanceof SSLException) {
            return 13;
        }
        return 14;
    }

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

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getHttpErrorCode() {
        return httpErrorCode;
    }

    public void setHttpErrorCode(int httpErrorCode) {
        this.httpErrorCode = httpErrorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setHttpInfo(HttpSessionInfo httpInfo) {
        this.httpInfo = httpInfo;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }
}
