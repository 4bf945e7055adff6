/*
 * Records microphone audio or reads a stored PCM file, cuts it into numbered slices, turns each
 * slice into a fingerprint and sends it to an online recognition protocol, reporting progress and
 * outcome to an IMusicHunterEvent. Recorder callbacks feed mResampler; onAudioBuffer and
 * recognizeXiaokong take each new slice and queue a MakeFingerprint job on mMusicHunterHandler,
 * whose doRecognizeXiaokong and doRecognizeOnline build the fingerprint and make the request. At
 * fixed elapsed seconds a second fingerprint built by makeFp goes to the FC library, and an empty
 * first-level result in mode 0 may fall through to a second-level library. Session flags are
 * guarded by mLocker, and mTaskId changes on each start and stop so jobs queued for an earlier
 * session are dropped. A session begins with start or startWithRecord; a final result calls stop,
 * which queues the final clean on mWorkHandler, and only after that clean can the next session
 * start.
 */
package com.zaltatro.framework.musichunter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import c.a.a.a.a.f.a.c_2;
import c.a.a.a.a.f.l.f.i.e;
import c.a.a.a.a.l.c0;
import c.a.a.a.a.l.r;
import c.a.a.a.a.l.t;
import c.a.a.a.a.l.w;

import com.zaltatro.android.watch.lite.base.application.KGApplication;
import com.zaltatro.common.config.util.FileUtil;
import com.zaltatro.framework.musichunter.fp2013.AudioIdentifyAlgorithmSample;
import com.zaltatro.framework.musichunter.fp2013.BufferedResampler;
import com.zaltatro.framework.musichunter.fp2013.Fingerprint2013;
import com.zaltatro.framework.musichunter.fp2013.Fingerprint2021;
import com.zaltatro.framework.musichunter.fp2013.FingerprintHandler;
import com.zaltatro.framework.musichunter.fp2013.FingerprintHumph;
import com.zaltatro.framework.musichunter.fp2013.MusicRecord;
import com.zaltatro.framework.musichunter.fp2013.RecordListener;
import com.zaltatro.framework.musichunter.fp2013.protocol.AsyncHTTPOnTCP;
import com.zaltatro.framework.musichunter.fp2013.protocol.RecognizeFCProtocol;
import com.zaltatro.framework.musichunter.fp2013.protocol.RecognizeFinprintHttpProtocol;
import com.zaltatro.framework.musichunter.fp2013.protocol.RecognizeResult;
import com.zaltatro.framework.musichunter.fp2013.protocol.RecognizeSecondFpProtocol;
import com.zaltatro.framework.musichunter.fp2013.protocol.RecognizeStopProtocol;
import com.zaltatro.framework.musichunter.fp2013.protocol.VoiceRecognizeModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the recorder's RecordListener, so audio buffers, init, completion, errors and volume
 * arrive through the overridden callbacks below.
 */
public class MusicHunter2013 implements RecordListener {
    private static final String TAG = "music_hunter";
    public static final int HENG_TIME_OUT = 8;
    /**
     * Static, so every instance shares it; start sets 15 for record type 0 and 20 otherwise,
     * setMaxSlces overrides it, and it caps which slices onAudioBuffer sends and the final time
     * given to the protocol.
     */
    private static int MAX_SLICES = 15;
    /**
     * Time value in milliseconds given to the two cached slices in autoSendFirstSlice: 1000 for
     * the first, 2000 for the second.
     */
    private static final int SLICE_MS = 1000;

    /**
     * Codes 1 to 4, 6 and 10 to 13 go to the main-looper mHandler; MSG_MAKE_FINGERPRINT goes to
     * mMusicHunterHandler and MSG_DO_FINAL_CLEAN to mWorkHandler.
     */
    private static final int MSG_ON_STOP = 1;
    private static final int MSG_ON_CANCEL = 2;
    private static final int MSG_ON_FINISH = 3;
    private static final int MSG_ON_VOLUME_CHANGED = 4;
    private static final int MSG_MAKE_FINGERPRINT = 5;
    private static final int MSG_ON_INIT_FAILURE = 6;
    private static final int MSG_DO_FINAL_CLEAN = 7;
    private static final int MSG_ON_CANT_RECORD = 10;
    private static final int MSG_ON_ERROR = 11;
    private static final int MSG_ON_ACTION_STOP = 12;  //关闭请求
    private static final int MSG_ON_FC_RESULT = 13;  //指纹库回调

    /**
     * Created fresh by init for each session with the current machine ID and record type;
     * requestStopProtocol uses it.
     */
    private RecognizeStopProtocol mStopProtocol;
    /**
     * Holds resampled audio addressed by slice index; clear(true) and clear(false) are passed
     * through to it, and onAudioInit resets it to the recorder's sample rate.
     */
    private BufferedResampler mResampler = new BufferedResampler();
    private Fingerprint2013 mFingerprint;
    private FingerprintHumph mFingerprintHumph;
    private Fingerprint2021 mFingerprint21;
    private MusicRecord mRecord;
    private IMusicHunterEvent mHunterEvent;
    /**
     * Fingerprint handler for the running session, built in init and closed and nulled in clear;
     * startMakeFingerprint and the startWithRecord runnable bail out when it is null, so no job is
     * queued once a session has been cleared.
     */
    private FingerprintHandler mQueryFingerprintContext;
    private WorkHandler mWorkHandler;
    private MusicHunterHandler mMusicHunterHandler;
    private VoiceRecognizeHandler mVoiceRecognizeHandler;
    /**
     * True from a successful start until the final clean on mWorkHandler; start, cancel, stop and
     * doRecognizeOnline check it under mLocker.
     */
    private boolean mIsRecording = false;
    /**
     * Set by the first stop and left true by clear(true); only clear(false) inside init resets it,
     * so fingerprint work and FC results arriving after stop are refused.
     */
    private boolean mStopped = false;
    private boolean mCancelled = false;
    /**
     * Takes the record mode from onRecordInitFailure and goes back to 1 in clear.
     */
    private int mRecordInitFailure = 1;
    /**
     * Number of live slices already dispatched; onAudioBuffer sends slice index mLastSlices and
     * then increments it.
     */
    private int mLastSlices = 0;
    private long mStartRecord;
    /**
     * Monitor guarding mIsRecording, mStopped, mCancelled, the task check and the request flags
     * across the recorder, handler and main threads.
     */
    private Object mLocker = new Object();
    /**
     * Set once any fingerprint goes online; requestStopProtocol sends the shutdown request only
     * while it is true.
     */
    private boolean mIsRequestRecognize = false;//判断是否正在请求指纹
    private boolean mHasLastPCMSend = false;//判断是否已经发送了最后一个pcm
    private String mMachineID;
    private long mUniqueID;
    private boolean mDetail = false;


    /**
     * Bumped on each start and on the first stop of a session; every fingerprint job carries the
     * value read when it was queued, and isCurrentTask or lockTask rejects it once the value has
     * moved on.
     */
    private AtomicInteger mTaskId = new AtomicInteger(0);
    /**
     * Path of the session's PCM file from start; startWithRecord sets it to null, and that null
     * switches volume reporting from the recorder to computeVolume.
     */
    private String mPCMFileName;
    private boolean autoMode;
    private boolean networkEnable = true;
    /**
     * Number of fingerprints the session expects: MAX_SLICES for live recording or the slice count
     * of the stored file; it becomes the protocol's maxSlice and drops by one for each slice that
     * yields no fingerprint.
     */
    private int currentSlice = 0;
    /**
     * Captured from the protocol when stop closes it and reported in onStop.
     */
    private int requestTimes = 0;
    private String mLocalTempRecordPath;

    /**
     * Protocol use time saved when a first-level result ends the session; passed to
     * onFirstLeverEnd and onFinish, then reset to 0 after onFinish is delivered.
     */
    private int tempTime;
    /**
     * Set when the online or FC path reaches its final result; a later voice recognition result is
     * then not delivered.
     */
    private boolean mHasMainProcessStop = false;
    /**
     * Index sent with each online fingerprint request, reset to 0 at start so the first request of
     * a session carries 1.
     */
    private int mCurrentRequestIndex = 0;
    /**
     * Set when an FC result is valid; onEndResult then ignores every later online result of the
     * session.
     */
    private boolean requestFCSuccess = false;
    private int recordType;

    /**
     * Created on the first fingerprint request of a session and closed and nulled by stop and
     * clear.
     */
    private RecognizeFinprintHttpProtocol mProtocol;//第一层的MQ请求对象
    /**
     * Which FC request of the session this is: 1 at the first filter second, 2 at the second.
     */
    private int mFCIndex = 1;
    /**
     * For record type 0, an FC request is made when the slice time reaches 10 s (index 1) or 15 s
     * (index 2).
     */
    private final int[] mMusicHunterFilter = { 10, 15 };//头哼(无界)过滤指纹库请求时间帧
    /**
     * For record type 1 the FC request seconds are 10 (index 1) and 12 (index 2).
     */
    private final int[] mHummingFilter={10,12};//哼唱指纹库请求时间帧

    private boolean isTryingSecondLever = false;
    private boolean hasDoStop;
    /**
     * While true in auto mode, onAudioBuffer only buffers audio and sends nothing;
     * autoSendFirstSlice clears it, and the finish and stop messages set it again.
     */
    private boolean isRcordLastSlice;

    /**
     * Creates the three instruction handlers, reads the machine ID once for the instance's
     * lifetime and makes sure the PCM directory exists.
     */
    public MusicHunter2013(IMusicHunterEvent hunterEvent) {
        mHunterEvent = hunterEvent;
        mMusicHunterHandler = new MusicHunterHandler("MusicHunter2013");
        mVoiceRecognizeHandler=new VoiceRecognizeHandler("VoiceRecognize");
        mWorkHandler = new WorkHandler("stop");
        mMachineID = c.a.a.a.a.f.e.c.b.M();
        createDirectory();
    }

    /**
     * With shutdown true this is the final clean of a session and leaves mStopped true so queued
     * jobs stay refused; with false it is the reset init does before a new session, clearing
     * mStopped.
     */
    private void clear(boolean shutdown) {
        if (mQueryFingerprintContext != null) {
            mQueryFingerprintContext.close();
            mQueryFingerprintContext = null;
        }
        mLastSlices = 0;
        mResampler.clear(shutdown);
        mStartRecord = 0;
        mStopped = shutdown;
        mCancelled = false;
        mRecordInitFailure = 1;

        if (mProtocol != null) {
            mProtocol.close();
            mProtocol = null;
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public boolean isNetworkEnable() {
        return networkEnable;
    }

    public void setNetworkEnable(boolean networkEnable) {

        this.networkEnable = networkEnable;
    }

    /**
     * Lets the caller put auto mode back into buffer-only mode, or leave it.
     */
    public void setRecordLastSlice(boolean isRcordLastSlice){
        this.isRcordLastSlice = isRcordLastSlice;
    }
    /**
     * 自动外录
     */
    public void autoStartReord(int recordType) {
        // Starts the recorder only when none is running, and marks buffer-only mode so nothing is
        // sent until autoSendFirstSlice is called.
        if (!(mRecord != null && mRecord.isRecording())) {
            isRcordLastSlice = true;
            mResampler.clear(true);
            mRecord = new MusicRecord(recordType);
            mRecord.setRecordListener(this);
            mRecord.startRecord(16, false, true);
        }
    }

    /**
     * Leaves the session flags alone; only the recorder is stopped.
     */
    public void stopRecord(){
        if (mRecord != null && mRecord.isRecording()) {
            mRecord.stopRecord();
        }
    }
    public void start(int recordType) {
        // A second start while a session runs is ignored, before anything of the session changes.
        synchronized (mLocker) {
            if (mIsRecording) {
                return;
            }
        }
        // Kept in a field because slice sizes, fingerprint mode, FC rules and the end slice all
        // depend on it for the rest of the session.
        this.recordType = recordType;
        if (recordType == 0) {
            MAX_SLICES = 15;
        }else {
            MAX_SLICES = 20;
        }
        // The file name is the PCM directory plus the current time in milliseconds and ".pcm";
        // createNewFile replaces any file of that name with an empty one.
        StringBuffer sb = new StringBuffer();
        sb.append(c.a.a.a.a.f.b.a.p)
                .append(System.currentTimeMillis())
                .append(".pcm");
        hasDoStop = false;

        mHasMainProcessStop = false;
        isTryingSecondLever = false;
        mPCMFileName = sb.toString();
        createNewFile(mPCMFileName);
        mLocalTempRecordPath = null;
        // An auto-mode recorder that is already running is kept, so the audio it has buffered
        // survives into this session.
        if (!(mRecord != null && mRecord.isRecording())) {
            mRecord = new MusicRecord(recordType);
            mRecord.setRecordListener(this);
        }
        // Checked again under the lock because another start could have begun after the first
        // check; if the native fingerprint library is not loaded the session never starts and only
        // an init failure is posted.
        synchronized (mLocker) {
            if (mIsRecording) {
                return;
            }
            if (!Fingerprint2013.loadOK()) {
                mHandler.sendEmptyMessage(MSG_ON_INIT_FAILURE);
                return;
            }
            mIsRecording = true;
            mIsRequestRecognize = false;
            mHasLastPCMSend = false;
            // Moving the task ID invalidates any fingerprint job still queued from the previous
            // session.
            mTaskId.incrementAndGet();
            init();
        }

        if (mHunterEvent != null) {
            mHunterEvent.onMusicHunterStart();
        }
        mUniqueID = getUniqueID();
        mCurrentRequestIndex = 0;
        mStartRecord = System.nanoTime();
        // The resampler is cleared only when the recorder is started here; a recorder already
        // running keeps its buffered audio.
        if (!mRecord.isRecording()) {
            mResampler.clear(true);
            if (recordType == 1) {
                mRecord.startRecord(21, false, autoMode);
            }else {
                mRecord.startRecord(16, false, autoMode);
            }
        }
        // Live recording expects one fingerprint per slice up to the limit, so the expected count
        // starts at MAX_SLICES.
        currentSlice = MAX_SLICES;
        requestFCSuccess = false;

    }

    /**
     * Runs a session from a stored PCM file instead of the microphone, with the recordType field
     * as it was last set; the file is read whole and cut into slices that are queued as
     * fingerprint jobs one after another.
     */
    public void startWithRecord(final String mPCMPath) {
        synchronized (mLocker) {
            if (mIsRecording) {
                return;
            }
        }
        if (recordType == 0) {
            MAX_SLICES = 15;
        }else {
            MAX_SLICES = 20;
        }
        // A null file name marks file-input mode, in which doRecognizeXiaokong computes the volume
        // itself and getPCMFileName returns the path given here.
        mPCMFileName = null;
        mLocalTempRecordPath = mPCMPath;
        hasDoStop = false;
        mHasMainProcessStop = false;
        isTryingSecondLever = false;
        synchronized (mLocker) {
            if (mIsRecording) {
                return;
            }
            if (!Fingerprint2013.loadOK()) {
                mHandler.sendEmptyMessage(MSG_ON_INIT_FAILURE);
                return;
            }
            mIsRecording = true;
            mIsRequestRecognize = false;
            mHasLastPCMSend = false;
            mTaskId.incrementAndGet();
            init();
        }

        if (mHunterEvent != null) {
            mHunterEvent.onMusicHunterStart();
        }
        mUniqueID = getUniqueID();
        mCurrentRequestIndex = 0;
        r.b().a(new Runnable() {
            @Override
            public void run() {
                // A null handler means the session was cleared before this runnable ran, so
                // nothing is read.
                if (mQueryFingerprintContext == null) {
                    return;
                }
                byte[] bytes = null;
                FileInputStream stream = null;
                try {
                    File file = new File(mPCMPath);
                    if (file.exists()) {
                        // The whole file is read with a single read call into an array sized from
                        // the file length.
                        bytes = new byte[(int) file.length()];
                        stream = new FileInputStream(file);
                        int ret = stream.read(bytes);
                        if (ret < 0) {
                            Log.e("InfoUtils", "getFileData read failed ret: " + ret);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    bytes = null;
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // A file that is missing or can't be read ends the session.
                if (bytes == null) {
                    stop(false);
                    return;
                }
                int beforeCutSlices;
                if (recordType == 1) {
                    // Humming input is cut into 32000-byte slices, other modes into 16000-byte
                    // slices; for example 40000 bytes in mode 0 gives 3 slices, the last one 8000
                    // bytes.
                    beforeCutSlices = bytes.length / 32000 + (bytes.length % 32000 > 0 ? 1 : 0);
                }else {
                    beforeCutSlices = bytes.length / 16000 + (bytes.length % 16000 > 0 ? 1 : 0);
                }
                // The expected fingerprint count becomes the real slice count, so the protocol's
                // maxSlice matches the file rather than MAX_SLICES.
                currentSlice = beforeCutSlices;
                byte[] buffer;
                for (int i = 0; i < beforeCutSlices;i++) {
                    if (recordType == 1) {
                        buffer = Arrays.copyOfRange(bytes, 32000 * i, Math.min(32000 * (i + 1), bytes.length));
                    }else {
                        buffer = Arrays.copyOfRange(bytes, 16000 * i, Math.min(16000 * (i + 1), bytes.length));
                    }
                    if (buffer != null && buffer.length > 0) {
                        mHunterEvent.onRecordVolumeSize(calculateVolume(buffer), true);
                    }
                    // Only the final slice is marked as the end, and the slice's byte length is
                    // passed as its time value.
                    startMakeFingerprint(mTaskId.get(), buffer ,i == beforeCutSlices - 1, buffer.length);
                    // The first-slice event fires once the second slice (i equal to 1) has been
                    // queued.
                    if (i == 1) {
                        mHunterEvent.onFirstSliceSend();
                    }
                }
            }
        });

    }

    public void cancel() {
        cancel(false);
    }

    /**
     * mCancelled is set under the lock so a session that is not running ignores the call; the
     * cancel message, carrying retry, is posted before stop runs the shutdown.
     */
    public void cancel(boolean retry) {
        synchronized (mLocker) {
            if (!mIsRecording) {
                return;
            }
            mCancelled = true;
        }

        Message message = Message.obtain();
        message.what = MSG_ON_CANCEL;
        message.obj = retry;
        mHandler.sendMessage(message);
        stop(retry);
    }

    /**
     * Posts the result to the main looper, where it becomes onNetError.
     */
    private void onError(RecognizeResult recognizeResult) {
        Message message = Message.obtain();
        message.what = MSG_ON_ERROR;
        message.obj = recognizeResult;
        mHandler.sendMessage(message);
    }

    /**
     * Posts an FC result to the main looper, where MSG_ON_FC_RESULT decides whether it ends the
     * session.
     */
    private void onFCResult(RecognizeResult recognizeResult) {
        Message message = Message.obtain();
        message.what = MSG_ON_FC_RESULT;
        message.obj = recognizeResult;
        mHandler.sendMessage(message);
    }

    /**
     * Does nothing when no session runs. The recorder is left running in auto mode; otherwise it
     * is stopped and its buffered audio dropped. mStopped and the task bump happen only on the
     * first call, the protocol's request count is saved before closing it, and the final clean is
     * queued outside the lock.
     */
    private void stop(boolean retry) {
        synchronized (mLocker) {
            if (!mIsRecording) {
                return;
            }
            if (mRecord != null && !autoMode) {
                mRecord.stopRecord();
                mResampler.clear(true);
            }

            if (!mStopped) {
                mStopped = true;
                mTaskId.incrementAndGet();
            }
            if(mProtocol != null){
                mProtocol.close();
                requestTimes = mProtocol.getRequestTimes();
                mProtocol = null;
            }
        }

        onAudioStopped(retry);
    }

    /**
     * 未停止且为当前任务时返回true
     */
    private boolean lockTask(int taskId) {
        synchronized (mLocker) {
            if (mStopped) {
                return false;
            }
            return mTaskId.get() == taskId;
        }
    }

    /**
     * Used by doRecognizeXiaokong on entry to drop jobs queued before the last start or stop.
     */
    private boolean isCurrentTask(int taskId) {
        synchronized (mLocker) {
            if (mStopped) {
                return false;
            }
            return taskId == mTaskId .get();
        }
    }

    @Override
    public void onAudioBuffer(byte[] buffer, int length) {
        if (mResampler.push(buffer, length, false)) {
            if (!autoMode || !isRcordLastSlice) {
                int slices = mResampler.validSlices();
                if (mDetail) {
                    appendOutput("" + (slices * 1000) + "ms resample valid");
                }
                synchronized (mLocker) {
                    if (!isRecording()) {
                        return;
                    }
                }

                if (slices <= mLastSlices || slices > MAX_SLICES) {
                    return;
                }
                int currentSlice = mLastSlices;
                mLastSlices++;
                recognizeXiaokong(currentSlice, 1);
                // In auto mode the first-slice event comes from autoSendFirstSlice instead.
                if (!autoMode && mLastSlices == 1) {
                    mHunterEvent.onFirstSliceSend();
                }
            }
        }
    }

    /**
     * 发送缓存的最后录音片段
     */
    public void autoSendFirstSlice() {
        r.b().a(new Runnable() {
            @Override
            public void run() {
                boolean firstSendSuccess = false;
                boolean secondSendSuccess = false;
                List<byte[]> lastSlieces = mResampler.getLastSlies();
                if (lastSlieces != null && lastSlieces.size() > 0) {
                    firstSendSuccess = c.a.a.a.a.f.e.c.b.d(mPCMFileName, lastSlieces.get(0));
                    startMakeFingerprint(mTaskId.get(), lastSlieces.get(0), false, SLICE_MS);
                    if (lastSlieces.size() >= 2) {
                        startMakeFingerprint(mTaskId.get(), lastSlieces.get(1), false, 2 * SLICE_MS);
                        secondSendSuccess = c.a.a.a.a.f.e.c.b.d(mPCMFileName, lastSlieces.get(1));
                    }
                }
                mHunterEvent.onLastSliceSend(firstSendSuccess, secondSendSuccess);
                isRcordLastSlice = false;
            }
        });
        mHunterEvent.onFirstSliceSend();
    }

    /**
     * 按窗口取每个样本高位字节的峰值，估算音量
     */
    private void computeVolume(byte[] buffer ,int length) {
        if (buffer == null ) {
            changeVolume(0d);
            return;
        }

        int samples = MusicRecord.samples / 1000;
        int dataWindow = 0;
        int localMax = 0;
        long totalEnergy = 0;
        long windows = 0;
        for (int index = 1; index < length ; index += 2) {
            int bt = buffer[index] & 0xff;
            // Negative high bytes, 128 and up unsigned, count by their magnitude.
            if (bt >= 128) {
                bt = 256 - bt;
            }
            if (bt > localMax) {
                localMax = bt;
            }
            dataWindow++;
            // A window also closes at the end of the data, so a short tail still counts as one
            // window.
            if (dataWindow == samples || index + 1 == length) {
                windows++;
                totalEnergy += localMax * localMax;
                localMax = 0;
                dataWindow = 0;
            }
        }
        // The result is log1p(mean squared peak) divided by log1p(128²): peaks of 128 in every
        // window give 1.0, peaks of 16 give about 5.55 / 9.70 ≈ 0.57, and all-zero peaks leave the
        // default 0.1.
        double volume = 0.1d;
        if (totalEnergy > 0 && windows > 0) {
            volume = Math.log1p(totalEnergy * 1d / windows) / Math.log1p(Math.pow(128, 2));
        }
        changeVolume(volume);
    }

    /**
     * 生成小孔指纹并发起在线识别
     * @param queryHandler
     * @param taskId
     * @param buffer
     * @param last 指纹片段是否最后一段
     * @param slieces 已录音频时长(ms)
     */
    private void doRecognizeXiaokong(final FingerprintHandler queryHandler, int taskId, final byte[] buffer, final boolean last, final int slieces) {
        if (!isCurrentTask(taskId)) {
            return;
        }
        if (mPCMFileName == null) {
            computeVolume(buffer, slieces);
        }
        String content;
        // The slice time in milliseconds becomes a seconds string; 3000 gives "3.0", which
        // doRecognizeOnline compares with "1.0" to spot the first slice.
        double costs = slieces;
        costs /= 1000d;
        content = "" + costs;

        final byte[] fpBuffer = new byte[MusicRecord.samples * 2];
        int[] result = queryHandler.queryFingerprintXiaokong(buffer, fpBuffer, last);
        if (result != null && result[0] >= 0) {
            if (result[0] == 0) {
                appendOutput("小孔 " + content + "s 未输出指纹");
                if (mProtocol == null) {
                    currentSlice -- ;
                }else {
                    mProtocol.maxSlice -- ;
                }
            }else if (mDetail) {
                appendOutput("小孔 " + content + "s 指纹大小：" + result[1]);
            }
            byte[] fpByte = c0.a(fpBuffer, 0, result[1]);

            // An empty fingerprint on the last slice of a non-humming session is replaced by a
            // fixed byte array chosen by the algorithm flag, so the last request still carries
            // data.
            if (fpByte.length == 0 && last && recordType != 1) {
                if(AudioIdentifyAlgorithmSample.getInstance().shouldUseNewAlgorithm()){
                    fpByte = new byte[]{20,-5,-117,87,-38,7,108,96,2};
                }else{
                    fpByte = new byte[]{0, 0, 0, 0, 0, 0};
                }
            }
            if (!lockTask(taskId)) {
                return;
            }
            doRecognizeOnline(
                    fpByte ,
                    content ,
                    slieces ,
                    1 ,
                    last ,
                    taskId ,
                    queryHandler.getRecordType());

        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("小孔 ")
                    .append(content)
                    .append("s 指纹生成失败，返回：")
                    .append(result == null ? "null" : String.valueOf(result[0]));
            appendOutput(sb.toString());
        }
    }

    /**
     * @param buffer 指纹数据
     * @param title 已录时长(秒)
     * @param slieces 已录时长(ms)
     */
    private void doRecognizeOnline(byte[] buffer, String title, int slieces, int index, boolean last ,int taskId , final int type) {
        final String seconds = title;
        StringBuffer sb = new StringBuffer();
        sb.append(index == 0 ? "分片 " : "小孔 ").append(title);
        title = sb.toString();

        /* 请求客户端识别指纹库 */
        boolean requestFC = shouldUseFC(slieces / 1000);

        if (mDetail) {
            sb = new StringBuffer();
            sb.append("开始在线识别")
                    .append(title)
                    .append("s 音乐...");
            appendOutput(sb.toString());
        }

        synchronized (mLocker) {
            if (!isRecording() && !last) {
                return;
            }
            if (buffer == null || buffer.length == 0) {
                if (requestFC) {
                    r.b().a(new Runnable() {
                        @Override
                        public void run() {
                            requestFC(mPCMFileName);//指纹库提供识别服务
                        }
                    });
                }
                return;
            }
        }

        mIsRequestRecognize = true;
        if (last) {
            mHasLastPCMSend = true;
        }

        RecognizeResult result;
        // The protocol is made on the first request of a session; its maxSlice comes from
        // currentSlice unless that is 0, and its final time is the slice limit in milliseconds,
        // for example 15 × 1000 = 15000.
        if (mProtocol == null) {
            lockTask(taskId);
            mProtocol = new RecognizeFinprintHttpProtocol();
            if (currentSlice != 0) {
                mProtocol.maxSlice = currentSlice;
            }
            mProtocol.setFinalTime(MAX_SLICES * 1000);

        }
        mProtocol.setUniqueID(mUniqueID);
        mProtocol.setMachineID(mMachineID);
        // Each request carries the next index, 1 for the first fingerprint of the session, then 2,
        // 3 and so on.
        mCurrentRequestIndex = mCurrentRequestIndex + 1;
        mProtocol.setFpIndex(mCurrentRequestIndex);
        mProtocol.setRecordType(type);
        mProtocol.intime(buffer, last);
        if (requestFC) {//执行指纹库和http搜索同时请求
            // In mode 0 the online request runs here and the FC request is handed to r.b().a; in
            // mode 1 the FC request runs first and the online request is made only when FC gives
            // no valid, successful result.
            if (type == 0) {
                result = mProtocol.requestIntime(title);
                r.b().a(new Runnable() {
                    @Override
                    public void run() {
                        requestFC(mPCMFileName);//指纹库提供识别服务
                    }
                });
            }else if (type == 1) {
                result = requestFC(mPCMFileName);
                if(!(result != null && result.isValid()) || !(result != null && result.isSuccess())){
                    result = mProtocol.requestIntime(title);
                }
            }else {
                result = mProtocol.requestIntime(title);
            }

        }else {
            result = mProtocol.requestIntime(title);
        }

        if ("1.0".equals(seconds) && mHunterEvent != null) {
            mHunterEvent.onRecognizeOnline();
        }

        // A valid result, the last slice or an unsuccessful request ends the first level; an
        // invalid but successful result before the last slice keeps the session going.
        if (result.isValid() || last || !result.isSuccess()) {
            mHasMainProcessStop = true;
            boolean secondSucess = false;

            if(mProtocol != null) {
                tempTime = mProtocol.getUseTime();

            }

            if (result.isValid()) {
                //第一层识别成功
            }else {
                // The second level is tried only in record type 0, with the sample flag on,
                // w.h(KGApplication.b()) true and a live-recorded PCM file.
                if (recordType == 0 && AudioIdentifyAlgorithmSample.getInstance().shouldUseSecondLever()
                        && w.h(KGApplication.b())
                        && mPCMFileName != null) {//二级库高线
                    //尝试二级库
                    secondSucess = true;
                }

            }
            mHunterEvent.onFirstLeverEnd(networkEnable, result , tempTime, secondSucess,recordType);
            onEndResult(result, secondSucess);
        }
    }



    /**
     * If a voice recognition instruction is still queued, it is dropped and the request flag set
     * so the stop request still goes out; the stop request itself is posted to the main looper one
     * second later.
     */
    public void sendShutdown() {
        if (mVoiceRecognizeHandler != null && mVoiceRecognizeHandler.hasInstructions(VoiceRecognizeHandler.MSG_VOICE_RECOGNIZE)) {
            mIsRequestRecognize = true;
            mVoiceRecognizeHandler.removeCallbacksAndInstructions(null);
        }
        mHandler.sendEmptyMessageDelayed(MSG_ON_ACTION_STOP, 1000);
    }
    /**
     * Runs the second-level request synchronously; a null answer becomes an empty result, so
     * onEndResult always gets a result flagged as second level, and with isTrying false that ends
     * the session.
     */
    public void doRetrySecondLever(String pcmPath) {
        isTryingSecondLever = true;
        RecognizeResult result = requestSecondLever(pcmPath);
        if (result == null) {
            result = new RecognizeResult();
        }
        result.setFromSecondLever(true);
        onEndResult(result, false);
        isTryingSecondLever = false;
    }

    /**
     *
     * @param result
     * @param isTrying 是否有尝试二级指纹库
     */
    private void onEndResult(final RecognizeResult result, boolean isTrying) {
        if (requestFCSuccess) {
            return;
        }
        if (!isTrying) {
            stop(false);
        }
        if (!isTrying && !result.isSuccess()) {
            onError(result);
        }else {
            if (result.isValid()) {
                onFinish(result);
            }else {
                if (isTrying) {
                    if (mRecord != null && mRecord.isRecording()) {
                        mRecord.stopRecord();
                    }
                    doRetrySecondLever(mPCMFileName);
                }else {
                    onFinish(result);

                }
            }
        }
    }

    /**
     * 请求二级指纹库(高线)
     * @param pcmPath
     */
    @Nullable
    private RecognizeResult requestSecondLever(String pcmPath) {
        if(!c.a.a.a.a.f.e.c.b.Q(pcmPath)) {
            return null;
        }

        FingerprintHandler handler = new FingerprintHandler(mFingerprint , mFingerprintHumph, 0, mFingerprint21);
        if (!handler.open()) {
            return null;
        }

        try {
            byte[] buffer = c.a.a.a.a.f.e.c.b.c0(pcmPath, 0, (int) new c.a.a.a.a.f.c.a(pcmPath).length());
            // The buffer is ten times the size doRecognizeXiaokong uses, since the whole recording
            // is fingerprinted at once.
            final byte[] fpBuffer = new byte[MusicRecord.samples * 20];
            int[] result = handler.queryFingerprintXiaokong(buffer, fpBuffer, true);
            if (result != null && result[0] >= 0) {
                if (result[0] == 0) {
                    appendOutput("未输出指纹");
                }else {
                    appendOutput("指纹大小：" + result[1]);
                }
                byte[] fpByte = copyOfRange(fpBuffer, 0, result[1]);
                RecognizeSecondFpProtocol protocol = new RecognizeSecondFpProtocol(mUniqueID, 0);
                protocol.intime(fpByte);
                RecognizeResult result1 = protocol.requestInTime();
                appendOutput("二级库请求结果：isSuccess="+ result1.isSuccess()+"--isValid="+result1.isValid());
                return result1;
            } else{
                StringBuffer sb = new StringBuffer();
                sb.append("指纹生成失败，返回：")
                        .append(result == null ? "null" : String.valueOf(result[0]));
                appendOutput(sb.toString());
                return null;
            }
        }catch (Exception ex) {
            return null;
        } finally {
            handler.close();
        }
    }

    public boolean isTryingSecondLever() {
        return isTryingSecondLever;
    }

    /**
     * 发送语音识别指令
     */
    private void sendVoiceRecognize (final MakeFingerprint param) {
        c.a.a.a.a.f.l.f.i.a in = c.a.a.a.a.f.l.f.i.a.a();
        in.d = VoiceRecognizeHandler.MSG_VOICE_RECOGNIZE;
        in.e = param;
        mVoiceRecognizeHandler.sendInstruction(in);
    }

    /**
     * 是否要向指纹库请求
     */
    private boolean shouldUseFC(int slieces) {
        if (recordType == 0) {
            //头哼(无界)
            if (!AudioIdentifyAlgorithmSample.getInstance().shouldUseFC()) {
                return false;
            }
            if (slieces == mMusicHunterFilter[0] || slieces == mMusicHunterFilter[1]) {//如果满足时间段 ，需要过滤指纹库请求时间帧索引
                if (slieces == mMusicHunterFilter[0]) {
                    mFCIndex = 1;
                } else if (slieces == mMusicHunterFilter[1]) {
                    mFCIndex = 2;
                } else {
                    mFCIndex = 1;
                }
                return true;
            }
        }else if (recordType == 1) {//哼唱模式
            if (!AudioIdentifyAlgorithmSample.getInstance().shouldUseFCByHeng()) {//判断是否开启哼唱走指纹库逻辑
                return false;
            }
            if (slieces == mHummingFilter[0] || slieces == mHummingFilter[1]) {
                if (slieces == mHummingFilter[0]) {
                    mFCIndex = 1;
                } else if (slieces == mHummingFilter[1]) {
                    mFCIndex = 2;
                } else {
                    mFCIndex = 1;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * @param taskId
     * @param buffer pcm片段
     * @param end   是否最后一片 ，保底片段
     * @param time  时间
     */
    private void startMakeFingerprint(int taskId, byte[]  buffer,
            boolean end, int time) {
        MakeFingerprint param = new MakeFingerprint();
        param.handler = mQueryFingerprintContext;
        if (param.handler == null){return;}
        param.taskId = taskId;
        param.pcmBuffer = buffer;
        param.timeLength = time;
        param.pcmEnd = end;
        c.a.a.a.a.f.l.f.i.a instruction = new c.a.a.a.a.f.l.f.i.a();
        instruction.d = MSG_MAKE_FINGERPRINT;
        instruction.e = param;
        mMusicHunterHandler.sendInstruction(instruction);
    }

    /**
     * Runs under mLocker from start; clear(false) resets the session, the three fingerprint
     * engines are made once and reused by later sessions, and the stop protocol and the handler
     * are remade with the new record type.
     */
    private void init() {
        clear(false);
        if (mFingerprint == null) {
            mFingerprint = new Fingerprint2013();
        }
        if (mFingerprintHumph == null) {
            mFingerprintHumph = new FingerprintHumph();
        }
        if (mFingerprint21 == null) {
            mFingerprint21 = new Fingerprint2021();
        }
        /* 关闭指纹库请求 */
        mStopProtocol = new RecognizeStopProtocol(mMachineID, recordType);

        mQueryFingerprintContext = new FingerprintHandler(mFingerprint , mFingerprintHumph, recordType, mFingerprint21);
    }
    /**
     * Every end path, whether stop, recorder completion, recorder errors or a voice result,
     * funnels into this final clean; retry is put on the instruction, but the clean does not read
     * it.
     */
    private void onAudioStopped(final boolean retry) {
        c.a.a.a.a.f.l.f.i.a instruction = c.a.a.a.a.f.l.f.i.a.a();
        instruction.e = retry;
        instruction.d = MSG_DO_FINAL_CLEAN;
        mWorkHandler.sendInstruction(instruction);
    }

    /**
     * Posts the result to the main looper, where it becomes onFinish with its time offsets.
     */
    private void onFinish(final RecognizeResult recognizeResult) {
        Message message = Message.obtain();
        message.what = MSG_ON_FINISH;
        message.obj = recognizeResult;
        mHandler.sendMessage(message);
    }

    private void appendOutput(final String msg) {
        appendOutput(msg, System.nanoTime());
    }

    private void appendOutput(final String msg, final long nano) {
    }

    /**
     * The high 32 bits come from getBeforeUID and the low 32 from the current time in
     * milliseconds; for example a hex prefix "000000ff" gives 255 << 32 plus the masked time.
     */
    private long getUniqueID() {
        long mid = getBeforeUID();
        long id = mid + (System.currentTimeMillis() & 0x0ffffffffL) ;
        return id;
    }

    /**
     * 取机器码转换结果的前8位十六进制作为高位
     * @return
     */
    private long getBeforeUID(){
        try{
            String shexString = new t().c(c.a.a.a.a.f.e.c.b.M()).substring(0,8);
            long mid = Long.parseLong(shexString, 16);
            return (mid & 0x07fffffffL) << 32;
        }catch (Exception ex){
            //产生一个假的id
            return getFadeMachineID();
        }
    }

    /**
     * 生成一个假的机器码
     * @return
     */
    private long getFadeMachineID(){
        long mid = (System.currentTimeMillis() & 0x07fffffffL) << 32;
        return mid;
    }




    /**
     * Copies to - from bytes starting at from; System.arraycopy throws when the range falls
     * outside original.
     */
    private static byte[] copyOfRange(byte[] original, int from, int to) {
        int newLength = to - from;
        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0, newLength);
        return copy;
    }

    public void setAutoMode(boolean autoMode){
        this.autoMode = autoMode;
    }

    public boolean isAutoMode() {
        return autoMode;
    }

    public boolean isAutoRecording() {
        return (mRecord != null && mRecord.isRecording());
    }

    /**
     * Any exception from mkdirs is ignored.
     */
    private void createDirectory () {
        File file = new c.a.a.a.a.f.c.a(c.a.a.a.a.f.b.a.p);
        if (!file.exists()) {
            try {
                file.mkdirs();
            }catch (Exception ex) {

            }
        }
    }

    /**
     * An existing file of the same name is deleted first so the session starts from an empty file;
     * creation errors are ignored.
     */
    private void createNewFile(String url) {
        File file = new c.a.a.a.a.f.c.a(url);
        if (file.exists()) {
            FileUtil.deleteFile(file);
        }
        try {
            file.createNewFile();
        }catch (Exception ex) {
        }
    }

    /**
     * 拼接已重采样的pcm片段
     * @return
     */
    private byte[] makePCM () {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int outputSliceSize = mResampler.getOutputSliceSize(recordType);
        byte[] pcmBuffer = new byte[outputSliceSize];
        for (int index = 0; index < MAX_SLICES; ++index) {
            int lens = mResampler.read(index, 1, pcmBuffer, 0);
            if (lens > 0) {
                byteArrayOutputStream.write(pcmBuffer, 0, lens);
            } else {
                break;
            }
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * 请求指纹库
     */
    private RecognizeResult requestFC(String readPath) {
        if(!c.a.a.a.a.f.e.c.b.Q(readPath)) {
            return null;
        }

        if (!Fingerprint2021.loadOK()) {
            return null;
        }
        File file = new c.a.a.a.a.f.c.a(readPath);
        try {
            byte[] pcmByte = c.a.a.a.a.f.e.c.b.c0(readPath,0, (int)file.length());

            byte[] fpByte = makeFp(pcmByte);
            RecognizeFCProtocol protocol = new RecognizeFCProtocol(mUniqueID, mFCIndex);
            protocol.intime(fpByte);
            protocol.setMachineID(mMachineID);
            if (recordType == 0) {//头哼（无界 ）
                protocol.setRequestType(0);
            }else if (recordType == 1) {//哼唱
                protocol.setRequestType(1);
            }
            final RecognizeResult result = protocol.requestInTime();
            result.setFromFC(true);
            onFCResult(result);
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 根据pcm生成指纹
     * @param pcmByte
     * @return
     */
    public byte[] makeFp(byte[] pcmByte) {
        Fingerprint2021 fingerprint2021 = new Fingerprint2021();
        int sampleRate = 8000;
        if (recordType != 0) {
            sampleRate = 16000;
        }
        long fingerprintHandler = fingerprint2021.fingerprintInit(sampleRate);
        byte[] buffer = new byte[pcmByte.length];
        int[] result = fingerprint2021.fingerprintGet(fingerprintHandler, pcmByte, buffer);
        byte[] buffer2 = new byte[pcmByte.length];
        int[] result2 = fingerprint2021.fingerprintFlush(fingerprintHandler, buffer2);
        byte[] byte2 = new byte[result[1] + result2[1]];
        System.arraycopy(buffer, 0 , byte2, 0 , result[1]);
        System.arraycopy(buffer2, 0 , byte2, result[1], result2[1]);
        fingerprint2021.fingerprintFree(fingerprintHandler);
        return byte2;
    }

    @Override
    public void onAudioInit(int sampleRate) {
        mResampler.reset(sampleRate);
    }

    @Override
    public void onRecordInitFailure(int errorCode, int recordMode) {
        appendOutput("录音初始化异常：" + errorCode);
        mRecordInitFailure = recordMode;
        onAudioStopped(false);
        Message message = Message.obtain();
        message.obj = recordMode;
        message.what = MSG_ON_INIT_FAILURE;
        mHandler.sendMessage(message);
    }

    @Override
    public void onRecordComplete(int slices, int length, int msTotal) {
        appendOutput("录音结束");
        onAudioStopped(false);
    }

    @Override
    public void onRecordError(String reason) {
        appendOutput("录音异常：" + reason);
        if (reason.equals("fail_audio")) {
            mHandler.sendEmptyMessage(MSG_ON_CANT_RECORD);
        }

        onAudioStopped(false);
    }

    @Override
    public void onVolumeChanged(double percent) {
        if (mPCMFileName != null) {
            //上传本地pcm解析，不需要计算声音
            changeVolume(percent);
        }
    }

    private void changeVolume(double volume) {
        Message msg = new Message();
        msg.what = MSG_ON_VOLUME_CHANGED;
        msg.obj = volume;
        mHandler.sendMessage(msg);
    }

    /**
     * Runs on the main looper so these listener callbacks arrive there; other callbacks such as
     * onFirstLeverEnd and onRecordVolumeSize are called directly from whichever thread reaches
     * them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ON_INIT_FAILURE:
                    Object obj = msg.obj;
                    // An empty init-failure message, as sent by start, carries no mode, so 3 is
                    // reported.
                    int mode = 3;
                    if (obj != null && obj instanceof Integer) {
                        mode = (Integer) obj;
                    }
                    if (mHunterEvent != null) {
                        mHunterEvent.onInitFailure(mode);
                        mHunterEvent.onStop(requestTimes);
                    }
                    break;
                case MSG_ON_VOLUME_CHANGED:
                    double volume = (Double)msg.obj;
                    if (mHunterEvent != null) {
                        mHunterEvent.onVolumeChanged(volume);
                    }

                    break;
                case MSG_ON_STOP:
                    isRcordLastSlice = true;
                    if (mHunterEvent != null) {
                        mHunterEvent.onStop(requestTimes);
                    }
                    break;
                case MSG_ON_CANCEL:

                    boolean retry = (Boolean)msg.obj;
                    if (mHunterEvent != null) {
                        mHunterEvent.onCancel(mPCMFileName , recordType , retry);
                    }
                    break;
                case MSG_ON_FINISH:
                    isRcordLastSlice = true;
                    if (mHunterEvent != null) {
                        RecognizeResult recognizeResult = (RecognizeResult)msg.obj;
                        // Without a response the listener gets an empty offset array.
                        long[] timeOffset = new long[0];
                        if (recognizeResult != null && recognizeResult.getResponse() != null) {
                            timeOffset = recognizeResult.getResponse().getTimeOffset();
                        }

                        mHunterEvent.onFinish(networkEnable,recognizeResult, timeOffset , mPCMFileName,tempTime,recordType);
                        tempTime = 0;
                    }

                    break;
                case MSG_ON_CANT_RECORD:
                    if (mHunterEvent != null) {
                        mHunterEvent.onRecordError(3);
                    }
                    break;
                case MSG_ON_ERROR:
                    RecognizeResult recognizeResult1 = (RecognizeResult)msg.obj;
                    if (mHunterEvent != null) {
                        mHunterEvent.onNetError(recognizeResult1);
                    }
                    break;
                case MSG_ON_ACTION_STOP:
                    requestStopProtocol();
                    break;
                case MSG_ON_FC_RESULT:
                    RecognizeResult recognizeResult = (RecognizeResult)msg.obj;

                    // An FC result that arrives after the session stopped is dropped.
                    if (mStopped) {
                        return;
                    }
                    // A valid FC result ends the session here and sets requestFCSuccess so the
                    // online path cannot report a second result; an invalid but successful result
                    // changes nothing.
                    if (recognizeResult.isValid()) {
                        mHasMainProcessStop = true;
                        requestFCSuccess = true;
                        stop(false);
                        onFinish(recognizeResult);
                    } else {
                        if (!recognizeResult.isSuccess()){
                            if(mHunterEvent != null) {
                                mHunterEvent.onNetError(recognizeResult);
                            }
                        }
                    }
                    break;
            }

        }
    };

    /**
     * Changes the static limit for every instance and needs a recorder to exist; the recorder is
     * sized one slice larger than the limit.
     */
    public void setMaxSlces(int maxSlces) {
        MAX_SLICES = maxSlces;
        mRecord.updateMaxSize(maxSlces + 1);// 多加一秒
    }

    /**
     * Adds to the expected fingerprint count instead of replacing it.
     */
    public void setCurrentSlice(int currentSlice) {
        this.currentSlice += currentSlice;
    }

    /**
     *
     * @param currentSlice 需要增加的分段指纹数量
     */
    public void setProtocolMaxSlice (int currentSlice) {
        if (mProtocol != null) {
            mProtocol.maxSlice += currentSlice;
        }
    }

    /**
     *客户端请求关闭，
     *不考虑返回结果
     */
    private void requestStopProtocol () {
        synchronized (mLocker) {
            if (!mIsRequestRecognize) {
                return;
            }
            mIsRequestRecognize = false;
            mHasLastPCMSend = false;
            if (mStopProtocol != null) {
                mStopProtocol.setUniqueId(mUniqueID);
                r.b().a(new Runnable() {
                    @Override
                    public void run() {
                        mStopProtocol.sendShutdown();
                    }
                });
            }
        }

    }

    /**
     * 获取当前音频的时间
     * @param currentTime
     * @return
     */
    private String formatElapsed (long currentTime) {
        if (mStartRecord == 0) {
            return "";
        }
        DecimalFormat format = new DecimalFormat("00.00");
        double sec = (double) (currentTime - mStartRecord);
        sec /= 1000000000d;
        return format.format(sec);
    }

    /**
     * Runs the final clean under mLocker: clear(true) closes the handler and protocol and keeps
     * mStopped true, mIsRecording becomes false so the next start is accepted, and the recorder is
     * stopped unless in auto mode.
     */
    public class WorkHandler extends e {

        public WorkHandler(String threadName) {
            super(threadName);
        }

        @Override
        public void handleInstruction(c.a.a.a.a.f.l.f.i.a paramInstruction) {
            if (paramInstruction.d == MSG_DO_FINAL_CLEAN) {
                synchronized (mLocker) {
                    clear(true);
                    mIsRecording = false;
                    if (mRecord != null && !autoMode) {
                        mRecord.stopRecord();
                    }
                }
            }
        }
    }
    /**
     * Handles each fingerprint job; in humming mode, when config J0 is 1, the slice is also sent
     * for voice recognition. The handler is opened for each job and closed afterwards, and
     * exceptions from recognition are discarded.
     */
    public class MusicHunterHandler extends e {

        public MusicHunterHandler(String threadName) {
            super(threadName);
        }

        @Override
        public void handleInstruction(c.a.a.a.a.f.l.f.i.a paramInstruction) {
            if (paramInstruction.d == MSG_MAKE_FINGERPRINT) {
                MakeFingerprint param = (MakeFingerprint)paramInstruction.e;
                if (recordType == 1 && c_2.a().getConfigAsInt(c.a.a.a.a.f.a.b.J0) == 1) {
                    sendVoiceRecognize(param);
                }
                if (!param.handler.open()) {
                    return;
                }

                try {
                    doRecognizeXiaokong(param.handler, param.taskId
                            , param.pcmBuffer, param.pcmEnd, param.timeLength);


                }catch (Exception ex) {
                } finally {
                    param.handler.close();
                }
            }
        }
    }

    /**
     * 哼唱核心调用处理
     */
    public class VoiceRecognizeHandler extends e {
        public static final int MSG_VOICE_RECOGNIZE = 10086;

        public VoiceRecognizeHandler(String threadName) {
            super(threadName);
        }

        @Override
        public void handleInstruction(c.a.a.a.a.f.l.f.i.a paramInstruction) {
            super.handleInstruction(paramInstruction);
            switch (paramInstruction.d) {
                case MSG_VOICE_RECOGNIZE:
                    if (paramInstruction.e instanceof MakeFingerprint) {
                        MakeFingerprint param = (MakeFingerprint)paramInstruction.e;
                        RecognizeResult recoginResult =
                                VoiceRecognizeModel.getRecognizeResult(mUniqueID, param.pcmBuffer, param.pcmEnd, param.timeLength);
                        if (recoginResult != null && recoginResult.isValid()) {
                            mVoiceRecognizeHandler.removeCallbacksAndInstructions(null);
                            onAudioStopped(false);
                            if (mHasMainProcessStop) {
                                return;
                            }
                            if (recoginResult.getResponse() != null) {
                                recoginResult.getResponse().setFromVoiceRecognize(true);
                                onFinish(recoginResult);
                            }
                        }
                    }
            }
        }
    }

    /**
     * In file-input mode, where mPCMFileName is null, this returns the path given to
     * startWithRecord.
     */
    public String getPCMFileName (){
        if (TextUtils.isEmpty(mPCMFileName)) {
            return mLocalTempRecordPath;
        }
        return mPCMFileName;
    }

    /**
     * Returns the same value as getCurrentUniqueId.
     */
    public String getUID () {
        return String.valueOf(mUniqueID);
    }
    public String getMID() {
        return String.valueOf(mMachineID);
    }

    public String getCurrentUniqueId() {
        return String.valueOf(mUniqueID);
    }


    /**
     * Turns a receive notice from the TCP transport into the listener's onRecognizeOnline event.
     */
    public class MyReceiveListener implements AsyncHTTPOnTCP.OnRecevListener {

        @Override
        public void onRecev() {
            if (mHunterEvent != null) {
                mHunterEvent.onRecognizeOnline();
            }
        }
    }
    /**
     * One queued fingerprint job: the handler and task ID of its session, the slice data, whether
     * it is the last slice, and its time value, in milliseconds for live slices and in bytes for
     * file slices.
     */
    public class MakeFingerprint {
        public FingerprintHandler handler;
        public int taskId;
        public int timeLength;
        public byte[] pcmBuffer;
        public boolean pcmEnd;

        private MakeFingerprint() {
        }
    }
    /**
     * Stops the recorder even in auto mode and cancels the session, then removes every pending
     * main-looper message, which also removes the cancel message unless it already ran, and
     * finally detaches the listener.
     */
    public void quit() {
        if (mRecord != null && mRecord.isRecording()) {
            mRecord.stopRecord();
        }
        cancel();
        if (mMusicHunterHandler != null) {
            mMusicHunterHandler.removeCallbacksAndInstructions(null);
        }
        mHandler.removeCallbacksAndMessages(null);
        mHunterEvent = null;
    }


    /**
     * Reads length slices from index slice, keeping only the bytes actually read. For humming the
     * end slice is eight earlier: with a limit of 20, slice 11 of length 1 ends the session and
     * slice 12 is dropped; for type 0 with 15, slice 14 ends it. A false result from
     * c.a.a.a.a.f.e.c.b.d raises onNoStorage; without network the last slice stops and finishes
     * with an empty result; otherwise a job is queued with time (slice + length) × 1000, so slice
     * 4 gives 5000 ms.
     */
    public void recognizeXiaokong(int slice, int length) {

        int taskid = mTaskId.get();
        if (mStopped) {
            return;
        }
        int dataLength = mResampler.getOutputSliceSize(recordType) * length;

        byte[] voice = new byte[dataLength];
        int size = mResampler.read(slice, length, voice, 0);

        if (size > 0 && !mStopped) {
            byte[] subArray;
            if (size < dataLength) {//如果长度不足需要截取
                subArray = c0.a(voice, 0 , size);
            }else {
                subArray = voice;
            }
            if (subArray.length > 0) {
                mHunterEvent.onRecordVolumeSize(calculateVolume(subArray), false);
            }
            int tempSlieces = MAX_SLICES;
            if (recordType == 1) {
                tempSlieces -= 8;//哼唱录音短时段处理
            }
            boolean end = slice + length == tempSlieces;

            if (slice + length > tempSlieces && recordType == 1) {//是否是哼唱模式
                return;
            }
            if (!c.a.a.a.a.f.e.c.b.d(mPCMFileName, subArray)) {
                mHunterEvent.onNoStorage();

            }
            if (!networkEnable) {//仅仅外存
                if (end) {
                    stop(false);
                    onFinish(new RecognizeResult());
                }
                return;
            }
            startMakeFingerprint(taskid, subArray ,end, (slice + length) * 1000);
        }
    }

    /**
     * Converts little-endian 16-bit samples to the mean absolute amplitude relative to 32767 in
     * decibels, capped at 0: a mean of 3276 gives about -20 dB and silence gives negative
     * infinity. Callers only pass non-empty data.
     */
    private double calculateVolume(byte[] data) {
        short[] shorts = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        int sumGain = 0;
        for ( int index = 0; index < shorts.length; index++) {
            sumGain += Math.abs((int)shorts[index]);
        }

        double db = Math.log10(sumGain / shorts.length / 32767f) * 20;
        return db > 0 ? 0 : db;
    }


}
