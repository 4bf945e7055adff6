/*
 * Carries the outcome of one music identification request. The song response and the exact flag
 * are set only by the constructor, since neither has a setter. The error code, raw search bytes,
 * radar text, request delay, URL and the two status flags are filled in afterwards through setters
 * and read back through getters.
 */
package com.zaltatro.framework.musichunter;

import com.zaltatro.common.network.RequestDelay;
import com.zaltatro.framework.netmusic.bills.protocol.NetSongResponse;

public class MusicHunterResult {

	private byte[] searchResult;
	private String radarResult;
	private int errorCode;
	private NetSongResponse response;
	/**
	 * Until a setter changes them, identify reads true, netError false and errorCode 0.
	 */
	private boolean identify = true;
	private boolean netError = false;
	private boolean exact;
	private RequestDelay mRequestDelay;
	private String requestUrl;

	public int getErrorCode() {
		return errorCode;
	}

	public NetSongResponse getNetSongResponse() {
		return response;
	}

	public String getRadarResult() {
		return radarResult;
	}

	public RequestDelay getRequestDelay() {
		return mRequestDelay;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public byte[] getSearchResult() {
		return searchResult;
	}

	public boolean isExact() {
		return exact;
	}

	public boolean isIdentify() {
		return identify;
	}

	public boolean isNetError() {
		return netError;
	}

	public MusicHunterResult(NetSongResponse response, boolean exact) {
		super();
		this.exact = exact;
		this.response = response;
	}

	public void setErrorCode(int error) {
		errorCode = error;
	}

	public void setIdentify(boolean identify) {
		this.identify = identify;
	}

	public void setNetError(boolean netError) {
		this.netError = netError;
	}

	public void setRadarResult(String radarResult) {
		this.radarResult = radarResult;
	}

	public void setRequestDelay(RequestDelay delay) {
		mRequestDelay = delay;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	/**
	 * The array is stored as given, and getSearchResult returns that same reference, so later
	 * writes to it by either side are visible to both.
	 */
	public void setSearchResult(byte[] searchResult) {
		this.searchResult = searchResult;
	}
}
