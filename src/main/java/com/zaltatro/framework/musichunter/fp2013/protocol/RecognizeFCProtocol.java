/*
 * Sends one fingerprint slice for recognition through Retrofit and returns a RecognizeResult. The
 * query map carries the id, index, machine id and request type. The raw slice goes as a
 * form-encoded POST body. Callers set the machine id, request type and slice through the setters
 * and intime() before calling requestInTime.
 */
package com.zaltatro.framework.musichunter.fp2013.protocol;

import c.a.a.a.a.c.c_2;
import c.a.a.a.a.f.a.b;
import c.a.a.a.a.l.p;
import c.b.a.a.a;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public class RecognizeFCProtocol {

	private byte[] fingerprintSlice;
	private final long uniqueID;
	private int requestType;
	private String machineID;
	private int index;

	public RecognizeFCProtocol(long uniqueID, int index) {
		this.uniqueID = uniqueID;
		this.index = index;
	}

	public void intime(byte[] fingerprintSlice) {
		this.fingerprintSlice = fingerprintSlice;
	}

	/**
	 * Runs synchronously on the calling thread through call.execute(). An IOException does not
	 * escape; it is recorded in the result, which is always returned.
	 */
	public RecognizeResult requestInTime() {
		RecognizeResult result = new RecognizeResult();
		String[] urls = p.J(b.F0,
				"https://fingerprint.service.example/v3/live");
		Retrofit retrofit = a.q("SearchRecognize")
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.setMultiUrl(urls).setExcludeEndChar().build();
		c.a.a.a.a.c.e.b request = new c.a.a.a.a.c.e.b();
		request.a_4.put("fpid", String.valueOf(uniqueID));
		request.a_4.put("fptype", "2");
		request.a_4.put("request_type", "1");
		request.a_4.put("last", "1");
		request.a_4.put("index", String.valueOf(index));
		request.a_4.put("include_unpublish", "1");
		request.a_4.put("mid", machineID);
		request.a_4.put("multi_result", "1");
		// A Map keeps one value per key, so the value from setRequestType replaces the "1" put
		// above.
		request.a_4.put("request_type", String.valueOf(requestType));
		request.a_4.put("area_code", c_2.a());
		request.j("userid");
		request.i();
		request.f(fingerprintSlice);
		Map<String, String> byteCarry = request.a_4;
		Call<ResponseBody> call = retrofit.create(RecognizeFCApi.class)
				.getRecognizeFCResult(byteCarry,
						RequestBody.create(
								MediaType
										.parse("application/x-www-form-urlencoded"),
								fingerprintSlice));
		try {
			Response<ResponseBody> response = call.execute();
			ResponseBody rs = response.body();
			// The success flag follows the HTTP status. The body is parsed only when the status is
			// successful and a body exists.
			result.setSuccess(response.isSuccessful());
			if (response.isSuccessful() && rs != null) {
				result.parse(rs.bytes());
			}
			result.setNetApmData(p.M(response));
		} catch (IOException e) {
			e.printStackTrace();
			result.setNetApmData(p.L(e));
		}
		return result;
	}

	public void setMachineID(String mid) {
		machineID = mid;
	}

	public void setRequestType(int rt) {
		requestType = rt;
	}

	public interface RecognizeFCApi {

		@POST
		Call<ResponseBody> getRecognizeFCResult(@QueryMap Map<String, String> map, @Body RequestBody file);

	}
}
