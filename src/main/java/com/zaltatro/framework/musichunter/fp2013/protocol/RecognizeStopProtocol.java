/*
 * Sends a stop notice for a fingerprint recognition session and reads the status from the reply.
 * The constructor creates the request and response packages and sets the machine id. setUniqueId
 * should be called before sendShutdown, or fpid goes out as the text "null". sendShutdown hands
 * both packages to a dispatcher and swallows any error. The response package keeps the bytes given
 * to setContext and copies status and error_code into a StopResult when asked.
 */
package com.zaltatro.framework.musichunter.fp2013.protocol;

import android.content.Context;

import c.a.a.a.a.c.c_2;
import c.a.a.a.a.f.e.c.b;
import c.a.a.a.a.f.f.a;
import c.a.a.a.a.f.f.j.d;
import c.a.a.a.a.l.c0;

import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.network.ackutils.StringResponsePackage;
import com.zaltatro.common.network.protocol.ResponsePackage;
import com.zaltatro.framework.musichunter.fp2013.AudioIdentifyAlgorithmSample;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognizeStopProtocol {
	
	// 识歌请求包
	public StopRequestPackage mStopPackage;
	
	// 识歌返回包
	public ResponsePackage mStopResponsePackage;

	/**
	 * Only 0 and 1 are checked: 0 can be intercepted before sending, and 1 selects a different URL
	 * config key.
	 */
	public int recordType;

	public RecognizeStopProtocol(String machineId,int type) {
		
		recordType = type;
		
		mStopPackage = new StopRequestPackage();
		mStopResponsePackage = new StopResponsePackage();

		setMachineId(machineId);

	}

	public void sendShutdown() {
		// When the sample says to intercept fingerprint requests, type 0 sessions send nothing;
		// other types still send.
		if(AudioIdentifyAlgorithmSample.getInstance().shouldInterceptRequestFingerprint() && recordType == 0) {
			return;
		}
		try {
			// A new dispatcher is made for each call, and any exception from the request is
			// dropped.
			d dispatcher = new d();
			dispatcher.request(mStopPackage, mStopResponsePackage);
		} catch (Exception e) {

		}
	}

	/**
	 * 设定mid参数
	 * 
	 * @param machineId
	 */
	public void setMachineId(String machineId) {
		// Appending to a StringBuilder turns a null id into the text "null".
		StringBuilder sb = new StringBuilder();
		sb.append(machineId);
		mStopPackage.setMachineId(sb.toString());
	}

	/**
	 * 设置fpid参数
	 * 
	 * @param uniqueId
	 */
	public void setUniqueId(long uniqueId) {
		// Stores the long as decimal text, e.g. 42 becomes "42".
		StringBuilder sb = new StringBuilder();
		sb.append(uniqueId);
		mStopPackage.setUniqueId(sb.toString());
	}

	// 获取HTTP请求包
	public class StopRequestPackage extends a {

		private String mid;

		private String uid;

		public void setMachineId(String machineId) {
			mid = machineId;
		}

		public void setUniqueId(String uniqueId) {
			uid = uniqueId;
		}

		@Override
		public String getRequestModuleName() {
			return null;
		}

		@Override
		public String getRequestType() {
			return "POST";
		}

		@Override
		public String getGetRequestParams() {
			// HashMap iteration order is unspecified, so the order of pairs in the returned query
			// string is not fixed.
			final Map<String, String> params = new HashMap<String, String>();
			params.put("fpid", uid);
			// Sends "2" when the new algorithm is in use and "1" otherwise.
			params.put("fptype", AudioIdentifyAlgorithmSample.getInstance().shouldUseNewAlgorithm() ? "2" : "1");
			params.put("userid", String.valueOf(c_2.f()));
			params.put("token", c_2.e());
			Context context = c.a.a.a.a.e.m.d.a.a_4;
			params.put("dfid", "-");
			String KUGOU_APP_ID = "YOUR_APP_ID";
			params.put("appid", KUGOU_APP_ID);
			params.put("mid", c0.i(context));
			params.put("uuid", b.M());
			params.put("clientver", String.valueOf(10207));
			// Client time is sent in whole seconds: 12345 ms gives "12".
			params.put("clienttime", String.valueOf(System.currentTimeMillis() / 1000));

			String temp = c.a.a.a.a.c.e.b.p(params) + "".replace("\\/", "/");
			// The signature covers the parameters as they stand, before the signature itself is
			// added.
			params.put("signature", c.a.a.a.a.c.e.b.o(temp));

			if (!params.isEmpty()) {
				Iterator<String> it = params.keySet().iterator();
				// Pairs are joined as key=value with '&': a map of a=1 and b=2 gives "a=1&b=2" in
				// iteration order.
				StringBuilder sb = new StringBuilder();
				String key = it.next();
				String value = String.valueOf(params.get(key));
				sb.append(key).append('=').append(value);
				while (it.hasNext()) {
					sb.append('&');
					key = it.next();
					value = String.valueOf(params.get(key));
					sb.append(key).append('=').append(value);
				}
				return sb.toString();
			} else {
				return "";
			}
		}

		@Override
		public HttpEntity getPostRequestEntity() {
			return null;
		}

		@Override
		public Header[] getHttpHeaders() {
			return null;
		}

		@Override
		public ConfigKey getUrlConfigKey() {
			// Type 1 selects one URL config key and every other type selects the other.
			if (recordType == 1) {
				return c.a.a.a.a.f.a.b.C0;
			}
			return c.a.a.a.a.f.a.b.x0;
		}

	}

	// 识歌返回包对象
	public class StopResponsePackage extends StringResponsePackage<StopResult> {

		private byte[] mData;

		@Override
		public void getResponseData(StopResult responseData) {

			// Nothing happens when no bytes were stored. Otherwise the reply is decoded as UTF-8,
			// and bad JSON or a missing status or error_code leaves status at 0.
			if (responseData != null) {
				if (mData != null && mData.length > 0) {
					try {
						String resultStr = new String(this.mData, "utf-8");
						JSONObject root = new JSONObject(resultStr);
						responseData.status = root.getInt("status");
						responseData.error_code = root.getInt("error_code");
					} catch (UnsupportedEncodingException e) {
						responseData.status = 0;
					} catch (JSONException e) {
						responseData.status = 0;
					}
				}

			}

		}

		@Override
		public void setContext(byte[] data) {
			// Keeps the reply array itself for getResponseData to parse later.
			this.mData = data;
		}

	}

	// 结束识歌解析
	public class StopResult {
		/**
		 * Both fields start at 0 and stay 0 when no reply bytes were stored.
		 */
		public int status;

		public int error_code;
	}

}
