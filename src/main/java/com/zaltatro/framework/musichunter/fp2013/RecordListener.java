/*
 * Callbacks a recorder reports to: volume level, an init code, each captured buffer with its valid
 * length, errors, completion and init failure.
 */
package com.zaltatro.framework.musichunter.fp2013;

/**
 * 录音事件回调
 */
public interface RecordListener {
	/**
	 * 音量回调
	 * 
	 * @param db
	 *            当前音量
	 */
	public void onVolumeChanged(double db);

	public void onAudioInit(int code);

	public void onAudioBuffer(byte[] buffer, int len);

	public void onRecordError(String message);

	public void onRecordComplete(int time, int len, int onlybuffer);
	
	public void onRecordInitFailure(int sessionid, int code);

}
