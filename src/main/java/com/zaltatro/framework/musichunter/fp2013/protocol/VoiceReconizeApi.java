/*
 * Declares the voice recognition POST: map entries become query fields, the body is sent as given,
 * and the reply comes back as a String.
 */
package com.zaltatro.framework.musichunter.fp2013.protocol;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface VoiceReconizeApi {
    @POST
    Call<String> getVoiceResult(@QueryMap Map<String, String> params, @Body RequestBody body);
}
