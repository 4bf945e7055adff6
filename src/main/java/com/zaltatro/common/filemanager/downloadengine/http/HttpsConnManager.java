/*
 * Fetches web files over HTTP(S) for the download Engine. create starts one background thread per
 * request, which opens the connection and reports the response through engine.webFileResult. It
 * then streams the body through engine.webFileData as blocks tagged with their offset. Sessions
 * live in a lock-guarded map shared by those threads and close, which only sets a flag that the
 * reading loop polls between chunks. setEngine has to be called before any create, because every
 * report goes to that engine.
 */
package com.zaltatro.common.filemanager.downloadengine.http;

import android.text.TextUtils;

import com.zaltatro.common.filemanager.downloadengine.Engine;
import com.zaltatro.common.filemanager.downloadengine.NetLog;
import com.zaltatro.common.filemanager.downloadengine.entity.HttpSessionInfo;
import com.zaltatro.common.filemanager.downloadengine.entity.WebFileData;
import com.zaltatro.common.filemanager.downloadengine.entity.WebFileInfo;
import com.zaltatro.common.filemanager.downloadengine.entity.WebFileResult;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpsConnManager implements Engine.IWebFileProvider {
    /**
     * Eager singleton; the private constructor leaves getInstance as the only way to get an
     * instance.
     */
    private static HttpsConnManager sManager = new HttpsConnManager();

    /**
     * Per-session stop flag, set by close and polled by the download thread between reads.
     */
    public static class SessionInfo {
        public volatile boolean closed = false;

        private SessionInfo() {
        }
    }
    /**
     * Maps session id to its flag, guarded by mLock; create adds an entry and the request thread's
     * finally block removes it. A second create with the same id replaces the entry, so the
     * earlier flag is lost.
     */
    private HashMap<Long, SessionInfo> mSessions = new HashMap<>();
    private Object mLock = new Object();

    private void createSession(long session) {
        synchronized (mLock) {
            mSessions.put(session, new SessionInfo());
        }
    }

    private void removeSession(long session) {
        synchronized (mLock) {
            mSessions.remove(session);
        }
    }

    /**
     * Closing an unknown or already finished session does nothing.
     */
    private void closeSession(long session) {
        synchronized (mLock) {
            SessionInfo si = mSessions.get(session);
            if (si != null) {
                si.closed = true;
            }
        }
    }

    // A session that is not (or no longer) registered counts as closed.
    private boolean hasClosed(long session) {
        synchronized (mLock) {
            SessionInfo si = mSessions.get(session);
            if (si != null) {
                return si.closed;
            }
            return true;
        }
    }

    private Engine engine;

    private HttpsConnManager() {

    }

    public static HttpsConnManager getInstance() { return sManager; }

    public void setEngine(Engine eng) { engine = eng; }

    /**
     * Sends the request through the system default HTTP proxy when one is configured, otherwise
     * connects directly. It returns the Proxy.NO_PROXY constant itself, which create compares by
     * identity to tell the two cases apart.
     */
    private Proxy checkProxy()
    {
        String proxyHost = android.net.Proxy.getDefaultHost();
        if (!TextUtils.isEmpty(proxyHost))
        {
            return new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
        }
        return Proxy.NO_PROXY;
    }

    /**
     * Guarded by the class lock in initTLSVerify so the socket factory is installed at most once
     * per process.
     */
    private static volatile boolean tlsVerifyInit = false;

    // Installs the process-wide SSL socket factory once. It keeps the platform's certificate
    // checks, and host names stay checked by the default verifier.
    private static void initTLSVerify()
    {
        synchronized (HttpsConnManager.class)
        {
            try {
                // The flag is set before the SSL setup, so if that setup throws, the exception is
                // only printed and later calls do not try again.
                if (!tlsVerifyInit) {
                    tlsVerifyInit = true;
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, null, new SecureRandom());
                    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void testReply(WebFileInfo info) {
        WebFileResult r = new WebFileResult();
        r.setScheme(info.getScheme());
        r.setSession(info.getSession());
        r.setSerial(info.getSerial());
        r.setResponseCode(200);
        r.setHttpErrorCode(3);
        r.setErrorDetail("cheet");
        r.setContentLength(1027);
        r.setFileLength(1038);
        r.setHttpInfo(new HttpSessionInfo("ipv6", "fc00::1", "172.17", 14, 2));
        engine.webFileResult(r);
        WebFileData d = new WebFileData();
        d.setScheme(info.getScheme());
        d.setSession(info.getSession());
        d.setSerial(info.getSerial());
        d.setContentLength(999);
        d.setContentOffset(34);
        d.setLength(-2);
        byte[] buf = new byte[3];
        buf[0] = (byte) 'a';
        buf[1] = (byte) 'b';
        buf[2] = (byte) 'c';
        d.setBuffer(buf);
        engine.webFileData(d);
    }

    @Override
    public int create(final WebFileInfo info) {
        // Returns 0 at once; the outcome of the request arrives later through the engine callbacks
        // on the new thread.
        NetLog.d("khttps", "WebFileInfo: " + info.getUrl() + "|" + info.getHost() + "|" +
                info.getContentOffset() + "|" + info.getContentSize() + "|" +
                info.getSession() + "|" + info.getSerial());
        // registered before the thread starts, so a close that comes at once is not lost
        createSession(info.getSession());
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebFileResult r = null;
                // contentLength and offset live outside the try so a failure after the result can
                // still report how far the body got.
                long contentLength = 0;
                long offset = 0;
                String err_detail = "";
                boolean report_success = true;
                // once the response result went out, failures are reported as a -1 data block
                boolean result_sent = false;
                // Stays true only when the try block did not reach its end, which selects the -1
                // block below.
                boolean need_send_last = true;
                // Default code for an Error thrown before the result went out; only the Exception
                // branch replaces it through except2Error.
                int http_err = 14;
                initTLSVerify();
                HttpSessionInfo hinfo = new HttpSessionInfo();
                HttpURLConnection hc = null;
                InputStream is = null;
                try {
                    Proxy proxy = checkProxy();
                    URL u = new URL(info.getUrl());
                    URLConnection c = u.openConnection(proxy);
                    // A direct connection records the URL host as the connect host, a proxied one
                    // records the proxy address.
                    if (proxy == Proxy.NO_PROXY) {
                        try {
                            hinfo.setConnectHost(u.getHost());
                        } catch (Exception e) {

                        }
                    } else { // hit proxy
                        String connect = proxy.address().toString();
                        if (!TextUtils.isEmpty(connect)) {
                            // InetSocketAddress prints as "name/address:port", so only the text
                            // after the first '/' is kept.
                            int pos = connect.indexOf('/');
                            if (pos >= 0)
                                connect = connect.substring(pos + 1);
                            hinfo.setConnectHost(connect);
                        }
                    }
                    hc = (HttpURLConnection) c;
                    hc.setConnectTimeout(12 * 1000);
                    hc.setReadTimeout(12 * 1000);
                    // Redirects are not followed here; a 3xx reply is reported with its Location
                    // so the engine decides what to do.
                    hc.setInstanceFollowRedirects(false);
                    String rhdr = info.makeRange();
                    if (!TextUtils.isEmpty(rhdr))
                        hc.addRequestProperty("Range", rhdr);
                    ArrayList<WebFileInfo.Header> hdr = info.getExtraHeaders();
                    if (hdr != null && !hdr.isEmpty()) {
                        for (WebFileInfo.Header h : hdr) {
                            hc.addRequestProperty(h.key, h.value);
                        }
                    }
                    hc.connect();
                    // HttpURLConnection gives -1 when the server sends no length; that value is
                    // passed unchanged to the result and to every block.
                    long len = hc.getContentLength();
                    contentLength = len;
                    r = new WebFileResult();
                    r.setScheme(info.getScheme());
                    r.setSession(info.getSession());
                    r.setSerial(info.getSerial());
                    r.setContentLength(len);
                    r.setResponseCode(hc.getResponseCode());
                    String content_range = hc.getHeaderField("Content-Range");
                    if (!TextUtils.isEmpty(content_range)) {
                        try {
                            // For "bytes 100-199/1000" the part after '/' gives a file length of
                            // 1000; a "*" total fails to parse and leaves the file length unset.
                            int pos = content_range.indexOf("/");
                            if (pos > 0) {
                                content_range = content_range.substring(pos + 1);
                                r.setFileLength(Long.parseLong(content_range));
                            }
                        } catch (Exception ex) {

                        }
                    }
                    if ((r.getResponseCode()/100) == 3) {
                        String location = hc.getHeaderField("Location");
                        if (!TextUtils.isEmpty(location)) {
                            r.setLocation(location);
                        }
                    }
                    r.setHeaders(hc.getHeaderFields());
                    r.setHttpInfo(hinfo);
                    // From here on, a failure no longer produces an error result but a -1 data
                    // block.
                    engine.webFileResult(r);
                    result_sent = true;
                    int read = 0;
                    byte[] buffer = null;
                    // Any other status reads no body, so after the result nothing more is sent for
                    // this session.
                    if (r.getResponseCode() == 200 || r.getResponseCode() == 206) {
                        is = hc.getInputStream();
                        buffer = new byte[8192];
                        // read returns -1 at end of stream; a stalled read fails after the 12
                        // second read timeout and lands in the Exception branch.
                        while ((read = is.read(buffer)) > 0) {
                            // Checked after each read and before delivery. Returning here still
                            // runs finally, but skips both the empty final block and the -1 block,
                            // so a closed session ends silently.
                            if (hasClosed(info.getSession())) {
                                NetLog.d("khttps", "session " + info.getSession() + " stop by close");
                                return;
                            }
                            WebFileData d = new WebFileData();
                            d.setScheme(info.getScheme());
                            d.setSession(info.getSession());
                            d.setSerial(info.getSerial());
                            d.setContentLength(len);
                            d.setContentOffset(offset);
                            d.setLength(read);
                            // The one 8192-byte array is handed to every block; only the first
                            // read bytes are valid, as setLength records.
                            d.setBuffer(buffer);
                            engine.webFileData(d);
                            // Chunks of 8192, 8192 and 100 bytes go out at offsets 0, 8192 and
                            // 16384, and the empty final block then carries offset 16484.
                            offset += read;
                        }
                        // end of stream: an empty block marks completion
                        WebFileData last = new WebFileData();
                        last.setScheme(info.getScheme());
                        last.setSession(info.getSession());
                        last.setSerial(info.getSerial());
                        last.setContentLength(len);
                        last.setContentOffset(offset);
                        last.setLength(0);
                        engine.webFileData(last);
                    }
                    need_send_last = false;
                } catch (Exception e) {
                    if (!result_sent)
                        report_success = false;
                    NetLog.e("khttps", e.getMessage());
                    e.printStackTrace();
                    http_err = WebFileResult.except2Error(e);
                    err_detail = e.getMessage();
                } catch (OutOfMemoryError e)
                {
                    if (!result_sent)
                        report_success = false;
                    e.printStackTrace();
                    err_detail = e.getMessage();
                } catch (Error e)
                {
                    if (!result_sent)
                        report_success = false;
                    err_detail = e.getMessage();
                } finally {
                    // After removal hasClosed reports true and close becomes a no-op for this id.
                    removeSession(info.getSession());
                    try {
                        if (is != null)
                            is.close();
                    } catch (Exception e) {

                    }
                    if (hc != null)
                        hc.disconnect();
                }
                // Set only when the failure came before the response result. The error result
                // carries the code and message, and hinfo gets the same code.
                if (!report_success)
                {
                    r = new WebFileResult();
                    r.setScheme(info.getScheme());
                    r.setSession(info.getSession());
                    r.setSerial(info.getSerial());
                    r.setHttpErrorCode(http_err);
                    r.setErrorDetail(err_detail);
                    hinfo.setHttpErrorCode(http_err);
                    r.setHttpInfo(hinfo);
                    engine.webFileResult(r);
                }
                else if (need_send_last)
                {
                    WebFileData d = new WebFileData();
                    d.setScheme(info.getScheme());
                    d.setSession(info.getSession());
                    d.setSerial(info.getSerial());
                    d.setContentLength(contentLength);
                    d.setContentOffset(offset);
                    d.setLength(-1);
                    engine.webFileData(d);
                }
            }
        }).start();
        return 0;
    }

    @Override
    public int close(long session) {
        NetLog.d("khttps", "close " + session);
        closeSession(session);
        return 0;
    }

    @Override
    public int limitSpeed(long session, int kb) {
        NetLog.d("khttps", "limit " + session + " speed " + kb);
        return 0;
    }
}
