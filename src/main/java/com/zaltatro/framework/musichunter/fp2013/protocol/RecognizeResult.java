/*
 * Holds the outcome of one song recognition request and turns the server's JSON reply into a
 * NetSongResponse. Callers pass raw bytes to parse or text to parseString; both fail through
 * setFailed on empty input and otherwise hand the text to parseJsonResult. That method fills the
 * song list, per-song ratings and time offsets, and the first entry's hint, source and version.
 * Success, network, non-JSON and APM data are set from outside through the setters. isValid is
 * true only after a status "1" reply keeps at least one song and no later exception resets status.
 */
package com.zaltatro.framework.musichunter.fp2013.protocol;

import android.text.TextUtils;

import c.a.a.a.a.e.c.a;
import c.a.a.a.a.l.c0;
import c.a.a.a.a.l.p;

import com.zaltatro.android.watch.lite.common.music.entity.KGSong;
import com.zaltatro.framework.netmusic.bills.protocol.NetSongResponse;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognizeResult {

	// 是否解析成功
	private boolean status;

	/**
	 * Filled from error_code when the reply status is not "1", or through setErrorCode; stays 0
	 * otherwise.
	 */
	private int errorCode;
	// 错误描述
	private String errorInfo;

	/**
	 * Created on a status "1" parse and null before that, so readers check it first.
	 */
	private NetSongResponse response;
	// 表示返回结果hash命中位置
	private String hashHint;
	// 是否需要上传pcm音频
	private boolean postPCM;
	// 该标识位,表示是不是精确匹配
	private boolean exact;
	// 是不是发生网络问题
	private boolean isNetError;
	// 表示返回的不是json结果
	private boolean isNoJson;

	private String source;

	private String version;

	private boolean isFromFC;

	private boolean isFromSecondLever;

	private boolean isIdentify;

	/**
	 * One slot per raw data entry; read by getMaxRating and getSummary.
	 */
	private int[] ratings;

	/**
	 * Comes from the first data entry only; optString gives an empty string when hash_hit is
	 * absent.
	 */
	public String getHashHit() {
		return hashHint;
	}

	/**
	 * Bytes are decoded with the platform default charset before parsing.
	 */
	public void parse(byte[] data) {
		if (data == null || data.length == 0) {
			this.setFailed("空结果");
			return;
		}
		String resultStr = "";
		{
			resultStr = new String(data);
		}
		this.parseJsonResult(resultStr);

	}

	/**
	 * TextUtils.isEmpty treats null and "" alike, so both fail the same way as in parse.
	 */
	public void parseString(String data) {
		if (TextUtils.isEmpty(data)) {
			this.setFailed("空结果");
			return;
		}
		this.parseJsonResult(data);

	}

	/**
	 * 解析json返回结果
	 * 
	 * @param resultStr
	 */
	private void parseJsonResult(String resultStr) {
		// The text is parsed once here only to test it and again below; a top-level array or plain
		// text counts as non-JSON.
		if (isJson(resultStr)) {
			try {

				JSONObject root = new JSONObject(resultStr);
				// A missing status key makes getString throw, which ends in the catch with the
				// exception message.
				String statusStr = root.getString("status");
				if (statusStr == null) {
					throw new Exception("JSON 不合法");
				}
				// Only status "1", compared ignoring case, counts as a hit; any other value reads
				// error_code, and a missing error_code throws into the catch.
				if ("1".equalsIgnoreCase(root.getString("status"))) {
					JSONArray songs = root.getJSONArray("data");
					if (songs == null)
						return;
					int length = songs.length();
					// status becomes true for any non-empty array, even if every entry is later
					// skipped; isValid also checks the kept list.
					if (length > 0) {
						status = true;
					}

					response = new NetSongResponse();
					// ratings and timeOffSet are sized by the raw entry count, so entries dropped
					// below leave them longer than the song list; each value is stored at the index
					// its song takes in the list, and a dropped entry's slot is taken by the next.
					ratings = new int[length];
					// This is the raw entry count, not the number of songs kept.
					response.setRecordcount(length);
					ArrayList<KGSong> songList = new ArrayList<KGSong>();
					long[] timeOffSet = new long[length];
					for (int i = 0; i < length; i++) {
						// A non-object entry or a missing rating throws and aborts the whole
						// parse, not just this entry.
						JSONObject obj = songs.getJSONObject(i);
						String singername = obj.optString("singername");
						String songname = obj.optString("songname");
						int rating = obj.getInt("rating");
						// The guess flag, hash hint, source and version are read from entry 0
						// before it can be skipped.
						if (i == 0) {
							boolean toShowDownGrade = obj.optInt("to_show_downgrade_text") == 1;
							response.setGuess(toShowDownGrade);
							hashHint = obj.optString("hash_hit");
							source = obj.optString("source");
							version = obj.optString("str_song_type");

						}
						ratings[songList.size()] = rating;
						// A rating of -1 on any entry, kept or not, marks the whole result exact.
						if (rating == -1) {
							exact = true;
						}
						KGSong resultSong = new KGSong("听歌识曲");
						{
							// Builds "singer - song", or only the song name when singer is empty:
							// "A" and "B" give "A - B", while "" and "B" give "B".
							StringBuilder stringBuilder = new StringBuilder();
							stringBuilder.append(singername);
							if(!TextUtils.isEmpty(singername))stringBuilder.append(" - ");
							stringBuilder.append(songname);
							String displayname = stringBuilder.toString();
							resultSong.t = displayname;
							resultSong.I0 = displayname;
							resultSong.j = obj.optInt("album_id");
							// An album_id of 0, which is also the value when the key is absent,
							// leaves the text form unset.
							if(resultSong.j!=0)
							resultSong.k = "" + resultSong.j;
							// The album name comes from the first album object whose albumid
							// equals album_id; a malformed album array is ignored.
							if(obj.has("album")) {
								try {
									JSONArray albums = obj.getJSONArray("album");
									if(albums.length()>0) {
										for (int j = 0; j < albums.length(); j++) {
											JSONObject albumObj = albums.getJSONObject(j);
											if(resultSong.j==albumObj.optInt("albumid")){
												resultSong.i = albumObj.optString("albumname");
												break;
											}
										}
									}
								} catch (Exception e) {
									
								}
							}
							if(obj.has("score")) {
								// Score is a fraction scaled to percent: 0.92 gives 92, and a
								// non-numeric score falls back to 0.86, giving 86. A value
								// rounding outside 0..100, such as 1.5 giving 150, is replaced by
								// a random value from 60 to 99.
								int match = (int) Math.round(obj.optDouble("score", 0.86)*100);
								if(match>100||match<0)
									match =  new SecureRandom().nextInt(40)+60;
								resultSong.i1 = match;
							}
							
							resultSong.t(obj.optLong("mixsongid", 0));
							JSONArray res_privilege = null;
							if (obj.has("res_privilege")) {
								res_privilege = obj.getJSONArray("res_privilege");
								// Only the first res_privilege object is read; an empty array
								// leaves the song's defaults and this.publish untouched.
								if(res_privilege!=null && res_privilege.length()>0) {
									JSONObject tempObject = res_privilege.getJSONObject(0);
									resultSong.H0 = tempObject.optInt("publish", 1);
									resultSong.D1 = tempObject.optInt("fail_process", 0);
									resultSong.E1 = tempObject.optInt("pay_type",0);
									resultSong.G1 = tempObject.optInt("old_cpy", -1);
									resultSong.C1 = tempObject.optString("type");
									resultSong.d1 = tempObject.optInt("privilege");
									resultSong.F1 = c0.b();
									// publish keeps the value from the last entry that had a
									// non-empty res_privilege, even an entry skipped later for
									// lacking a hash.
									this.publish = tempObject.optInt("publish", 1);
									p.h0(tempObject, resultSong);
								}
							}
							long sec = obj.optLong("timeoffset", 0);
							if(sec<0)
								sec = 0;
							// This works out to about sec*64, with the cast dropping any fraction:
							// 1000 gives roughly 64000. Negative offsets were clamped to 0 above.
							timeOffSet[songList.size()] = (long) (sec*0.064/60.0*60000.0);
							String remark = obj.optString("remark", "");
							String strType = obj.optString("str_song_type", "");
							resultSong.f0 = remark;
							resultSong.s0 = strType;
							
							resultSong.F = "mp3";
							// getString throws if hash_128 or hash_192 is absent, which fails the
							// whole parse; both keys must exist even when empty.
							String hash = obj.getString("hash_128");
							String hash320 = obj.getString("hash_192");
							// The 128 hash is preferred and the 192 hash is used only when it is
							// empty. An entry with neither is skipped by the continue and gets no
							// song.
							if (!TextUtils.isEmpty(hash)) {
								resultSong.u = hash.toLowerCase();
								// A missing timelength key throws and fails the whole parse.
								long len = obj.getLong("timelength_128");
								resultSong.o(128);
								resultSong.p(len);
								long filesize = safeJsonLong(obj, "filesize_128");
								if (filesize > 0) {
									resultSong.w(filesize);
								}
							} else if (!TextUtils.isEmpty(hash320)) {
								resultSong.u = hash320.toLowerCase();
								long len = obj.getLong("timelength_192");
								resultSong.o(192);
								resultSong.p(len);
								long filesize = safeJsonLong(obj, "filesize_192");
								if (filesize > 0) {
									resultSong.w(filesize);
								}
								
							} else {
								continue;
							}
							resultSong.q(300);
							resultSong.f = 1;
							// hash_320 is also read with getString, so its key must be present;
							// its file size is narrowed to int.
							hash = obj.getString("hash_320");
							if (!TextUtils.isEmpty(hash)) {
								long filesize = 0;
								resultSong.W = hash.toLowerCase();
								filesize = safeJsonLong(obj, "filesize_320");
								if (filesize > 0) {
									resultSong.x((int) filesize);
								}
							}
							long filesize = 0;
							try {
								// APE is preferred over FLAC. A missing hash_flac throws into the
								// local catch below, leaving d0 unset without failing the parse.
								hash = obj.optString("hash_ape");
								if (TextUtils.isEmpty(hash)) {
									hash = obj.getString("hash_flac");
									filesize = safeJsonLong(obj, "filesize_flac");
								} else {
									filesize = safeJsonLong(obj, "filesize_ape");
								}
								if (!TextUtils.isEmpty(hash)) {
									resultSong.d0 = hash.toLowerCase();
									if (filesize > 0) {
										resultSong.y((int) filesize);
									}
								}

							} catch (Exception e) {

							}
							try {
								// Slots are chosen by level: 4 goes to slot 1, 5 to slot 2, and
								// any other level to slot 0. relate_goods entries overwrite the
								// slot for their level, so the last one wins. For example, level 4
								// with privilege 10 plus a relate_goods level 5 with privilege 8
								// gives (0,10,8).
								int[] privelades = new int[] { 0, 0, 0 };
								// Without both level and privilege nothing is passed to u; errors
								// here are swallowed, so the song is still kept.
								if (!obj.isNull("level") && !obj.isNull("privilege")) {
									int level = obj.getInt("level");
									int privelade = obj.getInt("privilege");
									switch (level) {
									case 4:
										privelades[1] = privelade;
										break;
									case 5:
										privelades[2] = privelade;
										break;
									default:
										privelades[0] = privelade;
										break;
									}
									if (!obj.isNull("relate_goods")) {
										JSONArray relate_goods = obj.getJSONArray("relate_goods");
										if (relate_goods != null) {
											int relate_goods_len = relate_goods.length();
											if (relate_goods_len > 0) {
												for (int goodsIndex = 0; goodsIndex < relate_goods_len; goodsIndex++) {
													JSONObject goodsObj = relate_goods.getJSONObject(goodsIndex);
													if (!goodsObj.isNull("level")
															&& !goodsObj.isNull("privilege")) {
														level = goodsObj.getInt("level");
														privelade = goodsObj.getInt("privilege");
														switch (level) {
														case 4:
															privelades[1] = privelade;
															break;
														case 5:
															privelades[2] = privelade;
															break;
														default:
															privelades[0] = privelade;
															break;
														}
													}
												}
											}
										}
									}
									resultSong.u(privelades[0], privelades[1], privelades[2]);
								}
							} catch (Exception e) {

							}

							songList.add(resultSong);

						}
					}
					response.setTimeOffset(timeOffSet);
					response.setSongs(songList);
				} else {
					// 错误码
					errorCode = root.getInt("error_code");
				}

			} catch (Exception e) {
				// Any exception resets status to false, even one thrown after status was set true;
				// response may already be built and stays non-null.
				this.setFailed(new StringBuilder("异常：").append(e.getMessage()).toString());
			}
		} else {
			// Lets callers tell a non-JSON body apart from other failures.
			isNoJson = true;
			this.setFailed("非json格式");
		}
	}

	/**
	 * Clears status but leaves response, ratings and the other fields as they were.
	 */
	public void setFailed(String errorInfo) {
		this.status = false;
		this.errorInfo = errorInfo;
	}
    
    /**
     * Reads the value as text and parses it as a long, so both numeric and string-encoded sizes
     * work. A missing key or unparseable text such as "12.5" gives 0, which callers treat as no
     * size.
     */
    private long safeJsonLong(JSONObject jsonObject, String key) {
        try {
            if (jsonObject.has(key)) {
                return Long.valueOf(jsonObject.getString(key));
            }
        } catch (Exception e) {
            // 不需要
        }
    
        return 0;
    }

	/**
	 * Returns the rating of the first song, not a computed maximum; 0 when there is none.
	 */
	public int getMaxRating() {
		if (ratings != null && ratings.length > 0) {
			return ratings[0];
		}
		return 0;
	}

	public boolean isValid() {

		// Needs status true and a non-empty kept list, so a status "1" reply whose entries were
		// all skipped is not valid.
		if (status && response != null && response.getSongs()!=null && !response.getSongs().isEmpty()) {
			return true;
		}
		return false;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public NetSongResponse getResponse() {
		return response;
	}

	public boolean needPostPCM() {
		return this.postPCM;
	}

	/**
	 * Builds "name(rating)|" for each kept song, e.g. "A - B(90)|C(-1)|". It returns an empty
	 * string when there are no songs or ratings is null.
	 */
	public String getSummary() {
		String result = "";
		if (response == null || response.getSongs().isEmpty()) {
			return result;
		}
		if (this.ratings != null) {
			// Songs are paired with ratings by list index.
			for (int i = 0; i < response.getSongs().size(); i++) {
				result += response.getSongs().get(i).I0;
				result = new StringBuilder(result).append("(").append(this.ratings[i]).append(")").append("|").toString();
			}
		}
		return result;
	}

	public boolean isExact() {
		return this.exact;
	}

	public boolean isNetError() {
		return isNetError;
	}

	public void setNetError(boolean isNetError) {
		this.isNetError = isNetError;
	}

	public boolean isIdentify() {
		return isIdentify;
	}

	public void setIdentify(boolean isIdentify) {
		this.isIdentify = isIdentify;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	/**
	 * Set by the caller from the HTTP outcome, separately from the status read from the JSON.
	 */
	private boolean isSuccess;

	public void setFromFC(boolean state) {
		isFromFC = state;
	}

	public boolean isFromFC() {
		return isFromFC;
	}
	
	/**
	 * Value from the last parsed entry with a non-empty res_privilege; 0 when there is none.
	 */
	private int publish;

	public int getPublish() {
		return publish;
	}

	/**
	 * 判断传入信息是否是json
	 * 
	 * @param content
	 * @return
	 */
	public boolean isJson(String content) {
		try {
			new JSONObject(content);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	public void setNoJson(boolean isNoJson) {
		this.isNoJson = isNoJson;
	}

	public boolean isNoJson() {
		return isNoJson;
	}

	/**
	 * Set by the request code after each call, built from either the response or the IOException.
	 */
	private a mNetApmData;

	public a getNetApmData() {
		return this.mNetApmData;
	}

	public void setNetApmData(a mNetApmData) {
		this.mNetApmData = mNetApmData;
	}

	public void setErrorCode(int errCode) {
		errorCode = errCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean isFromSecondLever() {
		return isFromSecondLever;
	}

	public void setFromSecondLever(boolean isFromSecondLever) {
		this.isFromSecondLever = isFromSecondLever;
	}

	public String getSource() {
		return source;
	}

	public String getVersion() {
		return version;
	}

}
