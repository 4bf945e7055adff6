/*
 * Tracks one monitoring session per request. start opens a session from the model and keeps its
 * handle, netFinish and uiLoadTime add marks to it, and success, fail or cancel record a state of
 * "1" or "0", end the session and clear the handle. Once the handle is cleared, later calls do
 * nothing until start runs again.
 */
package com.zaltatro.common.apm.task;

import com.zaltatro.common.apm.auto.YoungApmSessionModelImpl;

import e.b.a.d.a.d.b.a;

/**
 * @Description: 新歌推荐数据监控
 */
public final class NewSongRcmAPM {
    /**
     * Null means no session is open, and every method but start checks it first.
     */
    private String apmSession;

    private final YoungApmSessionModelImpl getMode(){
        return YoungApmSessionModelImpl.with("112894");
    }

    /**
     * 开始请求
     */
    public final void start(){
        // Calling start again replaces the handle without ending the earlier session.
        apmSession = getMode().start("112894");
    }

    /**
     * 网络接口请求结束
     */
    public final void netFinish(){
        if(apmSession != null){
            getMode().add(apmSession,"net_delay");
        }
    }

    /**
     * 记录界面加载时间
     */
    public final void uiLoadTime(){
        if(apmSession != null){
            getMode().add(apmSession,"ui_load_time");
        }
    }

    /**
     * 请求成功
     */
    public final void success(String para){
        if(apmSession != null){
            getMode().add(apmSession,"para",para);
            getMode().add(apmSession,"state","1");
            getMode().end(apmSession);
            // Clearing the handle turns a repeated success, fail or cancel into a no-op.
            apmSession = null;
        }
    }

    /**
     * 请求失败
     */
    public final void fail(Integer errorCode,String para){
        if(apmSession != null){
            a errorDetail = new a();
            // For errorCode 404 this passes "404" and the next line "E404". A null code passes
            // null here but "Enull" below, since string concatenation renders null as "null".
            errorDetail.g(errorCode == null ? null : errorCode.toString());
            errorDetail.k("E" + errorCode);
            getMode().add(apmSession,"te", errorDetail.c());
            getMode().add(apmSession,"fs", errorDetail.a());
            getMode().add(apmSession,"para", para);
            getMode().add(apmSession,"state","0");
            getMode().end(apmSession);
            apmSession = null;
        }
    }

    /**
     * 取消请求
     */
    public final void cancel(){
        if(apmSession != null){
            getMode().add(apmSession,"ui_load_time");
            getMode().add(apmSession,"state","0");
            // Cancel writes a fixed "E1" under "te" rather than building an error detail object.
            getMode().add(apmSession,"te", "E1");
            getMode().end(apmSession);
            apmSession = null;
        }
    }

    /**
     * 释放引用
     */
    public final void release(){
        // Nothing is sent to the model here, so an open session is dropped without being ended.
        apmSession = null;
    }
}
