/*
 * Runs the download engine's HTTP provider and the lyric view end to end under Robolectric. A
 * loopback server serves a one-line lyric file, and HttpsConnManager fetches it into the Engine's
 * received queue. The queue gives one WebFileResult, then WebFileData blocks up to an end block,
 * and their bytes are joined and printed. The second half lays out a BaseLyricView in an Activity,
 * gives it a two-row LyricData, syncs it to 3.5 s and prints the row it reports.
 */
package com.zaltatro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.zaltatro.common.filemanager.downloadengine.Engine;
import com.zaltatro.common.filemanager.downloadengine.entity.WebFileData;
import com.zaltatro.common.filemanager.downloadengine.entity.WebFileInfo;
import com.zaltatro.common.filemanager.downloadengine.entity.WebFileResult;
import com.zaltatro.common.filemanager.downloadengine.http.HttpsConnManager;
import com.zaltatro.framework.lyric.LyricData;
import com.zaltatro.framework.lyric3.BaseLyricView;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's example, with Robolectric as the Android host: the engine's part for
 * HttpsConnManager against a server on this machine, then a lyric view synced to a time.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    @Test
    public void run() throws Exception {
        byte[] file = "[00:01.00]Hello world".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free loopback port, which is read back for the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.krc", exchange -> {
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        });
        server.start();

        Engine engine = new Engine();
        // The manager is one shared instance, and its engine is set before create so the answers
        // land in this engine's queue.
        HttpsConnManager.getInstance().setEngine(engine);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.krc";
        // Offset 0 and size 0 ask for the whole file, so no Range header is sent.
        HttpsConnManager.getInstance().create(new WebFileInfo(url, "127.0.0.1", 0, 0, 1, 1, 1));
        WebFileResult result = (WebFileResult) engine.received.poll(10, TimeUnit.SECONDS);
        System.out.println("download: HTTP " + result.getResponseCode() + ", " + result.getContentLength() + " bytes");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        WebFileData data;
        // Blocks with a length above 0 are appended. The length-0 end block, or a -1 failure
        // block, ends the loop.
        while ((data = (WebFileData) engine.received.poll(10, TimeUnit.SECONDS)).getLength() > 0) {
            body.write(data.getBuffer(), 0, data.getLength());
        }
        System.out.println("download: body \"" + body.toString(StandardCharsets.UTF_8) + "\"");
        server.stop(0);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseLyricView view = new BaseLyricView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 600));
        // Idling the main looper runs the work queued by setup and setContentView before the lyric
        // is handed in.
        shadowOf(Looper.getMainLooper()).idle();
        LyricData lyric = new LyricData();
        lyric.setWords(new String[][] {{"Hello ", "world"}, {"Second ", "row"}});
        lyric.setRowBeginTime(new long[] {1000, 3000});
        lyric.setRowDelayTime(new long[] {2000, 2000});
        lyric.setWordBeginTime(new long[][] {{0, 1000}, {0, 1000}});
        lyric.setWordDelayTime(new long[][] {{1000, 1000}, {1000, 1000}});
        view.setLyricData(lyric);
        // 3500 ms lies past row 0's span of 1000 to 3000 and inside row 1's span of 3000 to 5000,
        // where the word "row" would start at 3000 + 1000 = 4000.
        view.syncLyric2(3500);
        int row = view.getCurrentIndex();
        System.out.println("lyric at 3.5 s: row " + row + ", \"" + String.join("", lyric.getWords()[row]) + "\"");
    }
}
