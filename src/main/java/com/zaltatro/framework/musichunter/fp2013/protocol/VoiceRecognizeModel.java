/*
 * Uploads a chunk of voice audio for recognition and returns the parsed reply. Each call builds a
 * Retrofit instance with a converter factory: its request side wraps bytes as text/plain, and its
 * response side reads any body as a string, which the Call<String> result needs. The audio itself
 * goes in a RequestBody already built as octet-stream. The call blocks the calling thread and
 * returns null when the body is empty or an IOException occurs.
 */
package com.zaltatro.framework.musichunter.fp2013.protocol;

import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import c.a.a.a.a.f.a.b;
import c.a.a.a.a.l.p;
import c.b.a.a.a;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

public class VoiceRecognizeModel {
    /**
     * countsms is in milliseconds and is sent as whole seconds in pcm_sn, so 2500 gives "2".
     * invert true sends last=1 and false sends last=0. unique_id goes out as reqid.
     */
    @WorkerThread
    public static RecognizeResult getRecognizeResult(long unique_id, byte[] data, boolean invert, int countsms) {
        Retrofit retrofit = a.q("MUSIC IDENTIFY")
                .addConverterFactory(new Converter.Factory() {//重写Converter，单独处理voice 二进制上传转换
                    @Override
                    public Converter<byte[], RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
                        return new Converter<byte[], RequestBody>() {
                            @Override
                            public RequestBody convert(byte[] value) throws IOException {
                                return RequestBody.create(MediaType.get("text/plain"), value);
                            }
                        };
                    }

                    @Override
                    public Converter<ResponseBody, String> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                        return new Converter<ResponseBody, String>() {
                            @Override
                            public String convert(ResponseBody value) throws IOException {
                                // Reads the whole body into a string; this converter is returned
                                // for any declared response type.
                                return value.string();
                            }
                        };
                    }
                })
                .setMultiUrl(p.J(b.I0, "https://fingerprinthum.musicapp.example/v3/GuessSingSong")).setExcludeEndChar().build();
        VoiceReconizeApi reconizeApi = retrofit.create(VoiceReconizeApi.class);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), data);
        c.a.a.a.a.c.e.b param = new c.a.a.a.a.c.e.b();
        String[] uuidKeys = {"uuid"};
        // The deviceid key comes from param.n with the uuid key list; its value comes from the
        // same method that supplies mid below.
        param.a_4.put(param.n("deviceid", uuidKeys), c.a.a.a.a.f.e.c.b.M());
        param.a_4.put("reqid", String.valueOf(unique_id));
        param.a_4.put("pcm_sn", String.valueOf(countsms / 1000));
        param.a_4.put("last", invert ? "1" : "0");
        param.a_4.put("mid", c.a.a.a.a.f.e.c.b.M());
        param.g("dfid");
        param.j("userid");
        param.i();
        param.f(data);
        // The map built so far goes in the query and the audio goes in the body.
        Call<String> call = reconizeApi.getVoiceResult(param.a_4, requestBody);
        try {
            // A non-2xx reply has a null body, so it ends in the null return just like an
            // IOException.
            Response<String> response = call.execute();
            String resultStr = response.body();
            if (!TextUtils.isEmpty(resultStr)) {
                RecognizeResult result = new RecognizeResult();
                result.parseString(resultStr);
                return result;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
