/*
 * Sends one fingerprint slice to the second-level recognition endpoint over Retrofit and wraps the
 * reply in a RecognizeResult. Callers store the slice with intime before calling requestInTime.
 * That method records the start time, builds query parameters, posts the slice synchronously and
 * parses a successful body. close records the stop time, so getUseTime gives the elapsed
 * milliseconds. An IOException is caught, so a result object is returned on both paths.
 */
package com.zaltatro.framework.musichunter.fp2013.protocol;

import android.support.annotation.Nullable;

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

public class RecognizeSecondFpProtocol {

	private final int recordType;

	private final long uniqueID;

	/**
	 * Set by intime; requestInTime posts whatever is stored here, so intime must come first.
	 */
	private byte[] fingerprintSlice;

	private long stopTime;

	private long startTime;

	public RecognizeSecondFpProtocol(long uniqueID, int recordType)
	{
		this.uniqueID = uniqueID;
		this.recordType = recordType;
	}

	public void close()
	{
		stopTime = System.currentTimeMillis();
	}

	/**
	 * Meaningful only after requestInTime and then close: a start of 1000 and a stop of 1750 give
	 * 750.
	 */
	public int getUseTime()
	{
		return (int) (stopTime - startTime);
	}

	public void intime(byte[] fingerprintData)
	{
		fingerprintSlice = fingerprintData;
	}

	@Nullable
	public RecognizeResult requestInTime()
	{

		final RecognizeResult mRecognizeResult = new RecognizeResult();
		startTime = System.currentTimeMillis();

		String[] urls = p.J(b.y0, "http://fingerprint.service.musicapp.example/v2/music_trackid_level2");

		Retrofit retrofit = a.q("SearchRecognize")
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create()).setMultiUrl(urls).setExcludeEndChar().build();
		RecognizeFinprintScondLeverApi recognizeFinprintApi = retrofit.create(RecognizeFinprintScondLeverApi.class);

		c.a.a.a.a.c.e.b requestParam = new c.a.a.a.a.c.e.b();
		// Every query field is a fixed string except fpid, which is the uniqueID given to the
		// constructor; the slice is then passed to requestParam through f before its map is sent.
		String fpid = String.valueOf(uniqueID);
		requestParam.a_4.put("fpid", fpid);
		String fptype = "2";
		requestParam.a_4.put("fptype", fptype);
		requestParam.a_4.put("request_type", "0");
		requestParam.a_4.put("last", "1");
		requestParam.a_4.put("multi_result", "1");
		requestParam.a_4.put("area_code", "1");
		requestParam.a_4.put("include_unpublish", "1");
		requestParam.j("userid");
		requestParam.i();
		requestParam.f(fingerprintSlice);

		Map<String,String> params = requestParam.a_4;
		String contentType = "application/x-www-form-urlencoded;charset=utf-8";
		// The body is the raw slice bytes, labelled with a form content type.
		RequestBody requestBody = RequestBody.create(MediaType.parse(contentType), fingerprintSlice);
		Call<ResponseBody> call = recognizeFinprintApi.getRecognizeFinprintResult(params, requestBody);
		try {
			// execute runs the call synchronously on the calling thread. A non-2xx reply still
			// records setSuccess(false) and skips parsing.
			Response<ResponseBody> response = (Response<ResponseBody>) call.execute();
			ResponseBody responseBody = response.body();
			mRecognizeResult.setSuccess(response.isSuccessful());
			if (response.isSuccessful() && responseBody != null) {
				mRecognizeResult.parse(responseBody.bytes());
			}
			c.a.a.a.a.e.c.a netApmData = p.M(response);
			mRecognizeResult.setNetApmData(netApmData);
		} catch (IOException e) {
			e.printStackTrace();
			c.a.a.a.a.e.c.a netApmData = p.L(e);
			mRecognizeResult.setNetApmData(netApmData);
		}
		return mRecognizeResult;
	}

	public interface RecognizeFinprintScondLeverApi {

		@POST
		Call<ResponseBody> getRecognizeFinprintResult(@QueryMap Map<String,String> params,
				@Body RequestBody body);
	}

}
