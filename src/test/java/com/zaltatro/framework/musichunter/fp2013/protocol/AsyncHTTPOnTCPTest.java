/*
 * Tests AsyncHTTPOnTCP against a JDK HttpServer on a free loopback port. The server sends back the
 * posted body with "echo:" in front, either with a content length or in chunks. Each test posts
 * with a ten-second deadline, then calls tryRecvResponse again and again, sleeping between tries,
 * until a reply comes or time runs out. It then checks the reply, the status code as a string and
 * the URL. Two more tests cover a refused connection and a request that was stopped before it was
 * posted.
 */
package com.zaltatro.framework.musichunter.fp2013.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AsyncHTTPOnTCPTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default queue length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Echoes the posted body, as "echo:" + body; /chunked leaves the length open, so the
        // reply is sent chunked, one chunk per write.
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean chunked = exchange.getRequestURI().getPath().equals("/chunked");
            byte[] reply = ("echo:" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // A length of 0 makes the JDK server send the reply chunked. The distinct status 201
            // shows the chunked path was the one taken.
            exchange.sendResponseHeaders(chunked ? 201 : 200, chunked ? 0 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writing three bytes, flushing, then writing the rest splits a chunked reply into
                // at least two chunks, "ech" and then the remainder, so the client has to join
                // them.
                out.write(reply, 0, 3);
                out.flush();
                out.write(reply, 3, reply.length - 3);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static long deadline() {
        return System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
    }

    private static byte[] postAndReceive(AsyncHTTPOnTCP http, String url, String body) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(body.getBytes(StandardCharsets.UTF_8));
        long of = deadline();
        // The length passed is the byte count of the UTF-8 body already written into the stream.
        http.post(url, stream, stream.size(), false, of);
        byte[] reply = null;
        // This stops at the first non-null reply or at the deadline. If time runs out it returns
        // null, which assertNotNull or assertArrayEquals then reports.
        while (reply == null && System.nanoTime() < of) {
            reply = http.tryRecvResponse();
            http.sleep();
        }
        http.close();
        return reply;
    }

    @Test
    public void postsAndReadsAContentLengthReply() throws IOException {
        AsyncHTTPOnTCP http = new AsyncHTTPOnTCP();
        byte[] reply = postAndReceive(http, base + "/fp?x=1", "fingerprint");
        assertNotNull(reply);
        assertEquals("echo:fingerprint", new String(reply, StandardCharsets.UTF_8));
        // The status comes back as the text "200", not as a number.
        assertEquals("200", http.getErrorCode());
        assertEquals(base + "/fp?x=1", http.getURL());
    }

    @Test
    public void postsAndJoinsAChunkedReply() throws IOException {
        AsyncHTTPOnTCP http = new AsyncHTTPOnTCP();
        byte[] reply = postAndReceive(http, base + "/chunked", "abcdef");
        assertArrayEquals("echo:abcdef".getBytes(StandardCharsets.UTF_8), reply);
        assertEquals("201", http.getErrorCode());
    }

    @Test
    public void refusedConnectionIsAnAsyncConnectError() throws IOException {
        int port;
        // The listener is closed before the post, so nothing is listening on that port and the
        // connect is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        AsyncHTTPOnTCP http = new AsyncHTTPOnTCP();
        String url = "http://127.0.0.1:" + port + "/fp";
        assertThrows(AsyncHTTPOnTCP.AsyncConnectIOException.class,
                () -> http.post(url, new ByteArrayOutputStream(), 0, false, deadline()));
    }

    @Test
    public void stoppedRequestNeverConnectsAndLetsTheSocketGo() throws IOException {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AsyncHTTPOnTCP http = new AsyncHTTPOnTCP();
            // Stopping before posting makes post fail with "should connect()" and leaves
            // isReadOver true.
            http.stop();
            IOException e = assertThrows(IOException.class, () -> http.post(
                    "http://127.0.0.1:" + listener.getLocalPort() + "/fp", new ByteArrayOutputStream(), 0, false, deadline()));
            assertEquals("should connect()", e.getMessage());
            assertEquals(true, http.isReadOver());
            // the half-made connection is closed, not left open until the process ends
            try (Socket socket = listener.accept()) {
                // The five-second timeout makes the test fail rather than hang. A read of -1 shows
                // the client closed the connection it had begun.
                socket.setSoTimeout(5000);
                assertEquals(-1, socket.getInputStream().read());
            }
        }
    }
}
