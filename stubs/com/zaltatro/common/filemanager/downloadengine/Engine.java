// Stand-in for the app's native download engine, which can't be had here: it takes what a
// provider sends and keeps it, in order, for its caller to read.
package com.zaltatro.common.filemanager.downloadengine;

import com.zaltatro.common.filemanager.downloadengine.entity.WebFileData;
import com.zaltatro.common.filemanager.downloadengine.entity.WebFileInfo;
import com.zaltatro.common.filemanager.downloadengine.entity.WebFileResult;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Engine {
    /** A source of files, called by the engine; it answers through webFileResult and webFileData. */
    public interface IWebFileProvider {
        int create(WebFileInfo info);

        int close(long session);

        int limitSpeed(long session, int kb);
    }

    /** Every WebFileResult and WebFileData received, in the order they came. */
    public final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

    public void webFileResult(WebFileResult result) {
        received.add(result);
    }

    /** A block's bytes are copied at once, since the provider reuses its buffer. */
    public void webFileData(WebFileData data) {
        if (data.getLength() > 0) {
            data.setBuffer(Arrays.copyOf(data.getBuffer(), data.getLength()));
        }
        received.add(data);
    }
}
