/*
 * Carries the outcome of a network song-list request: status and error codes, paging counters, the
 * song lists and request details. Callers fill it through the setters and read it back through the
 * getters, with no other logic involved. isSuccess turns the status into a yes/no, and isSame
 * compares two responses by status and by the h() value of each song in order. Status and error
 * code start at -1, so a response that is never filled reads as unsuccessful.
 */
package com.zaltatro.framework.netmusic.bills.protocol;

import c.a.a.a.a.e.c.a;

import com.zaltatro.android.watch.lite.common.music.entity.KGMusicForUI;
import com.zaltatro.android.watch.lite.common.music.entity.KGSong;
import com.zaltatro.common.network.RequestDelay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NetSongResponse {
    private boolean canRetry;
    private ArrayList<KGSong> songs;
    private Map<Long, Integer> indexMap;
    private int firstSongId;
    private long timestamp;
    private long[] timeOffset;
    private long userid;
    private String error;
    /**
     * Starts true and changes only through setCurrentList.
     */
    private boolean isCurrentList = true;
    /**
     * Stays at -1 until setStatus is called, so isSuccess returns false for a response that was
     * never filled.
     */
    private int status = -1;
    private int errcode = -1;
    private int page;
    private int requestType;
    private List<KGMusicForUI> musics;
    private int list_ver;
    private long listid;
    private int total;
    private int pagesize;
    private int recordcount;
    private JSONObject mJSONObject;
    private String volume;
    private boolean isFromVoiceRecognize;
    private String session;
    private boolean isLoadFansData;
    private boolean isGuess;
    private String te;
    /**
     * Public field with no accessor here; callers read and assign it directly.
     */
    public a netApmData;
    /**
     * Stays null until setDelay is called, so getDelay callers must handle null.
     */
    private RequestDelay mDelay = null;

    private int trackerInfoCount = 0;

    public RequestDelay getDelay() {
        return this.mDelay;
    }

    public int getErrcode() {
        return this.errcode;
    }

    public String getError() {
        return this.error;
    }

    public int getFirstSongId() {
        return this.firstSongId;
    }

    public Map<Long, Integer> getIndexMap() {
        return this.indexMap;
    }

    public JSONObject getJSONObject() {
        return this.mJSONObject;
    }

    public int getList_ver() {
        return this.list_ver;
    }

    public long getListid() {
        return this.listid;
    }

    public List<KGMusicForUI> getMusics() {
        return this.musics;
    }

    public int getPage() {
        return this.page;
    }

    public int getPagesize() {
        return this.pagesize;
    }

    public int getRecordcount() {
        return this.recordcount;
    }

    public int getRequestType() {
        return this.requestType;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller show up in this
     * response.
     */
    public ArrayList<KGSong> getSongs() {
        return this.songs;
    }

    public int getStatus() {
        return this.status;
    }

    public String getTe() {
        return this.te;
    }

    /**
     * Returns the stored array itself, so writes into it change this response.
     */
    public long[] getTimeOffset() {
        return this.timeOffset;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getTotal() {
        return this.total;
    }

    public int getTrackerInfoCount() {
        return this.trackerInfoCount;
    }

    public long getUserid() {
        return this.userid;
    }

    public String getVolume() {
        return this.volume;
    }

    public boolean isCanRetry() {
        return this.canRetry;
    }

    public boolean isCurrentList() {
        return this.isCurrentList;
    }

    public boolean isFromVoiceRecognize() {
        return this.isFromVoiceRecognize;
    }

    public boolean isGuess() {
        return this.isGuess;
    }

    public boolean isLoadFansData() {
        return this.isLoadFansData;
    }

    /**
     * Returns true only if the statuses match and both song lists are non-empty, of equal size,
     * and have equal h() at every position. For example, with status 1 on both sides, h() values
     * 5,7 against 5,7 give true, but 5,7 against 7,5 give false because order matters. Two null or
     * two empty lists give false, not true. A null resp throws NullPointerException when its
     * status is read.
     */
    public boolean isSame(NetSongResponse resp) {
        if (resp.status != this.status) {
            return false;
        }
        if (resp.songs == null || resp.songs.size() == 0 || this.songs == null || this.songs.size() == 0) {
            return false;
        }
        if (resp.songs.size() != this.songs.size()) {
            return false;
        }
        int i = 0;
        while (i < resp.songs.size()) {
            if (resp.songs.get(i).h() != this.songs.get(i).h()) {
                return false;
            }
            i++;
        }
        return true;
    }

    /**
     * Only status 1 counts as success; the default of -1 and every other value give false.
     */
    public boolean isSuccess() {
        return this.status == 1;
    }

    public void setCanRetry(boolean _canRetry) {
        this.canRetry = _canRetry;
    }

    public void setCurrentList(boolean isCurrentList) {
        this.isCurrentList = isCurrentList;
    }

    public void setDelay(RequestDelay delay) {
        this.mDelay = delay;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setFirstSongId(int firstSongId) {
        this.firstSongId = firstSongId;
    }

    public void setFromVoiceRecognize(boolean fromVoiceRecognize) {
        this.isFromVoiceRecognize = fromVoiceRecognize;
    }

    public void setGuess(boolean guess) {
        this.isGuess = guess;
    }

    public void setIndexMap(Map<Long, Integer> indexMap) {
        this.indexMap = indexMap;
    }

    public void setIsLoadFansData(boolean isLoadFansData) {
        this.isLoadFansData = isLoadFansData;
    }

    public void setJSONObject(JSONObject jsonObject) {
        this.mJSONObject = jsonObject;
    }

    public void setList_ver(int list_ver) {
        this.list_ver = list_ver;
    }

    public void setListid(long listid) {
        this.listid = listid;
    }

    public void setMusics(List<KGMusicForUI> musics) {
        this.musics = musics;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    public void setRecordcount(int recordcount) {
        this.recordcount = recordcount;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setSession(String session) {
        this.session = session;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list also change what getSongs
     * and isSame see.
     */
    public void setSongs(ArrayList<KGSong> songs) {
        this.songs = songs;
    }

    /**
     * The value set here decides the results of both isSuccess and isSame.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setTe(String te) {
        this.te = te;
    }

    /**
     * Keeps the caller's array reference rather than a copy.
     */
    public void setTimeOffset(long[] timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Stores the value as given, with no range check; the count is 0 until this is called.
     */
    public void setTrackerInfoCount(int count) {
        this.trackerInfoCount = count;
    }

    public void setUserid(long userid) {
        this.userid = userid;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }
}
