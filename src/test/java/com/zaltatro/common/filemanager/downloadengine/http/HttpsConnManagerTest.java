/*
 * Drives HttpsConnManager against loopback servers and checks what it puts on the Engine's
 * received queue. Each request yields one WebFileResult, then, when there is a body, WebFileData
 * blocks whose offsets run on from 0 up to a length-0 end block. The @Before method starts an
 * HttpServer with a plain, a redirecting and a stalling path, and points the shared manager at
 * this test's engine. Tests then call create and read the queue through next and body. Other tests
 * use a refused port, a bare socket to watch close, and a TLS server with an untrusted
 * certificate.
 */
package com.zaltatro.common.filemanager.downloadengine.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zaltatro.common.filemanager.downloadengine.Engine;
import com.zaltatro.common.filemanager.downloadengine.entity.WebFileData;
import com.zaltatro.common.filemanager.downloadengine.entity.WebFileInfo;
import com.zaltatro.common.filemanager.downloadengine.entity.WebFileResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpsConnManagerTest {
    private static final byte[] FILE = new byte[20000];

    static {
        for (int i = 0; i < FILE.length; i++) {
            // The cast keeps only the low 8 bits, so byte 9 is 279 − 256 = 23. Values shift with
            // position, so a block placed at the wrong offset fails the array compare.
            FILE[i] = (byte) (i * 31);
        }
    }

    private final Engine engine = new Engine();
    private final HttpsConnManager manager = HttpsConnManager.getInstance();
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile. It stays
     * null until /file is requested.
     */
    private volatile Headers lastRequest;

    @Before
    public void startServer() throws IOException {
        // Port 0 picks a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file", exchange -> {
            lastRequest = exchange.getRequestHeaders();
            String range = lastRequest.getFirst("Range");
            exchange.getResponseHeaders().add("X-Served", "yes");
            if (range == null) {
                exchange.sendResponseHeaders(200, FILE.length);
                exchange.getResponseBody().write(FILE);
            } else {
                // Reads a "bytes=from-to" range. For example, "bytes=100-149" is answered with
                // 206, 50 bytes and Content-Range "bytes 100-149/20000".
                String[] ends = range.substring("bytes=".length()).split("-");
                int from = Integer.parseInt(ends[0]);
                int to = Integer.parseInt(ends[1]);
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + FILE.length);
                exchange.sendResponseHeaders(206, to - from + 1);
                exchange.getResponseBody().write(FILE, from, to - from + 1);
            }
            exchange.close();
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/file");
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // the first 100 bytes, then the rest once the test says so
        server.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, FILE.length);
            OutputStream out = exchange.getResponseBody();
            out.write(FILE, 0, 100);
            // Flushing sends the first 100 bytes before the wait, so the client gets one block
            // while the rest is held back.
            out.flush();
            try {
                resume.await(10, TimeUnit.SECONDS);
                out.write(FILE, 100, FILE.length - 100);
            } catch (InterruptedException | IOException e) {
                // the client may be gone
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        manager.setEngine(engine);
    }

    @After
    public void stopServer() {
        // Releases a /slow handler that is still waiting, so it does not sit out its 10 s after
        // the test.
        resume.countDown();
        server.stop(0);
    }

    private Object next() throws InterruptedException {
        Object item = engine.received.poll(10, TimeUnit.SECONDS);
        // A timeout fails here with a message, rather than as a null later.
        assertNotNull("nothing came from the provider", item);
        return item;
    }

    /** The data blocks up to the end block, checking that each follows the one before. */
    private byte[] body() throws InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            WebFileData data = (WebFileData) next();
            // Each block's offset must equal the bytes gathered so far, so blocks must arrive in
            // order with no gap or overlap. The end block's offset is the total, e.g. 20000.
            assertEquals(out.size(), data.getContentOffset());
            if (data.getLength() == 0) {
                return out.toByteArray();
            }
            out.write(data.getBuffer(), 0, data.getLength());
        }
    }

    @Test
    public void downloadsAFileAsAResultThenBlocks() throws InterruptedException {
        manager.create(new WebFileInfo(base + "/file", "127.0.0.1", 0, 0, 1, 7, 1));
        WebFileResult result = (WebFileResult) next();
        assertEquals(200, result.getResponseCode());
        assertEquals(FILE.length, result.getContentLength());
        assertEquals(1, result.getSession());
        assertEquals(7, result.getSerial());
        // The server's Headers class sends names with only the first letter capitalised, so
        // X-Served goes out as X-served.
        assertEquals(List.of("yes"), result.getHeaders().get("X-served"));
        assertArrayEquals(FILE, body());
        // Offset 0 and size 0 make an empty range, so no Range header is sent.
        assertNull(lastRequest.getFirst("Range"));
    }

    @Test
    public void sendsRangeAndExtraHeadersAndReadsTheFileLength() throws InterruptedException {
        WebFileInfo info = new WebFileInfo(base + "/file", "127.0.0.1", 100, 50, 2, 1, 1);
        info.getExtraHeaders().add(new WebFileInfo.Header("X-Token", "abc"));
        manager.create(info);
        WebFileResult result = (WebFileResult) next();
        assertEquals("bytes=100-149", lastRequest.getFirst("Range"));
        assertEquals("abc", lastRequest.getFirst("X-Token"));
        assertEquals(206, result.getResponseCode());
        assertEquals(50, result.getContentLength());
        // The file length comes from the total in Content-Range, 20000, while the content length
        // is the 50 bytes of the part.
        assertEquals(FILE.length, result.getFileLength());
        assertArrayEquals(Arrays.copyOfRange(FILE, 100, 150), body());
    }

    @Test
    public void handsBackARedirectWithoutFollowingIt() throws InterruptedException {
        manager.create(new WebFileInfo(base + "/moved", "127.0.0.1", 0, 0, 3, 1, 1));
        WebFileResult result = (WebFileResult) next();
        assertEquals(302, result.getResponseCode());
        assertEquals("/file", result.getLocation());
        // Nothing follows a redirect result, and lastRequest staying null shows that /file was
        // never fetched.
        assertNull(engine.received.poll(300, TimeUnit.MILLISECONDS));
        assertNull(lastRequest);
    }

    @Test
    public void refusedConnectionSendsAnErrorResult() throws Exception {
        int port;
        // Opening and closing a socket leaves a port with no listener, so the connect is refused,
        // and ConnectException maps to 11.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        manager.create(new WebFileInfo("http://127.0.0.1:" + port + "/file", "127.0.0.1", 0, 0, 4, 1, 1));
        WebFileResult result = (WebFileResult) next();
        assertEquals(0, result.getResponseCode());
        assertEquals(11, result.getHttpErrorCode());
        assertNotNull(result.getErrorDetail());
        assertNull(engine.received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void closeStopsTheBlocks() throws InterruptedException {
        manager.create(new WebFileInfo(base + "/slow", "127.0.0.1", 0, 0, 5, 1, 1));
        assertEquals(200, ((WebFileResult) next()).getResponseCode());
        WebFileData first = (WebFileData) next();
        assertEquals(100, first.getLength());
        // Closing by session 5 after the first block must stop any further blocks and the end
        // block, even after the server sends the remaining bytes.
        manager.close(5);
        resume.countDown();
        assertNull(engine.received.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void closeLetsTheConnectionGo() throws Exception {
        // A bare ServerSocket plays the server, so the test can see whether the client closes its
        // side.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            manager.create(new WebFileInfo("http://127.0.0.1:" + listener.getLocalPort() + "/f", "127.0.0.1", 0, 0, 6, 1, 1));
            try (Socket socket = listener.accept()) {
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 20000\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.write(FILE, 0, 100);
                out.flush();
                // These two reads take the result, then the first 100-byte block.
                next();
                next();
                manager.close(6);
                out.write(FILE, 100, 100);
                out.flush();
                // the request, then the end of the stream; a socket left open times out instead
                socket.setSoTimeout(5000);
                try {
                    // A SocketTimeoutException is not a SocketException, so a connection left open
                    // fails the test after 5 s.
                    while (socket.getInputStream().read() != -1) {
                    }
                } catch (SocketException reset) {
                    // closed with our bytes unread: closed all the same
                }
            }
        }
    }

    @Test
    public void refusesAServerWhoseCertificateIsNotTrusted() throws Exception {
        // nanoTime in the name keeps separate runs from sharing a key store file.
        File store = new File(System.getProperty("java.io.tmpdir"), "untrusted-" + System.nanoTime() + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source leave those to the defaults; only the key
        // manager matters for serving.
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, FILE.length);
            exchange.getResponseBody().write(FILE);
            exchange.close();
        });
        https.start();
        try {
            manager.create(new WebFileInfo("https://127.0.0.1:" + https.getAddress().getPort() + "/file", "127.0.0.1", 0, 0, 7, 1, 1));
            WebFileResult result = (WebFileResult) next();
            assertEquals(0, result.getResponseCode());
            // The handshake fails with an SSLException, which except2Error maps to 13, and no
            // response code is set.
            assertEquals(13, result.getHttpErrorCode());
        } finally {
            https.stop(0);
        }
    }
}
