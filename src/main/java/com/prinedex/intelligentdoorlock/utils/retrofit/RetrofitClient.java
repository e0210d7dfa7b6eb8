/*
 * Wraps one lazily created Retrofit interface offering four request styles: form post, JSON post,
 * GET with query parameters, and multipart upload. Each public method enqueues the call without
 * blocking and hands the answer to its callback. callbackExecutor posts through a main-looper
 * Handler, so callbacks can touch views directly. An OkHttp interceptor passes every request URL
 * through redirect before it is sent.
 */
package com.prinedex.intelligentdoorlock.utils.retrofit;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * The app's one HTTP client. Every call names its full URL; when the system property
 * {@code doorlock.server} (e.g. http://127.0.0.1:8080) is set, every request goes to that
 * server instead, path and query kept. Answers are delivered on the main thread.
 */
public class RetrofitClient {

    /**
     * Content type for the bodies built by JsonToColliery.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static RetrofitClient instance;
    private final Api api;

    interface Api {
        @FormUrlEncoded
        @POST
        Call<ResponseBody> post(@Url String url, @FieldMap Map<String, Object> fields);

        @POST
        Call<ResponseBody> json(@Url String url, @Body RequestBody body);

        @GET
        Call<ResponseBody> get(@Url String url, @QueryMap Map<String, Object> query);

        @Multipart
        @POST
        Call<ResponseBody> upload(@Url String url, @PartMap Map<String, RequestBody> fields, @Part List<MultipartBody.Part> files);
    }

    /**
     * synchronized so two threads arriving first at the same moment cannot build two clients.
     */
    public static synchronized RetrofitClient getInstance() {
        if (instance == null) {
            instance = new RetrofitClient();
        }
        return instance;
    }

    private RetrofitClient() {
        // Connecting may take up to 15 s and each read up to 30 s before the call fails with an
        // IOException, which ExceptionHandle reports as a network error.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(redirect(chain.request().url())).build()))
                .build();
        Handler main = new Handler(Looper.getMainLooper());
        api = new Retrofit.Builder()
                .baseUrl("http://localhost/")
                .client(client)
                .callbackExecutor(main::post)
                .build()
                .create(Api.class);
    }

    static HttpUrl redirect(HttpUrl url) {
        String server = System.getProperty("doorlock.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        HttpUrl target = HttpUrl.get(server);
        return url.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
    }

    /** A form field without a value (e.g. no picture chosen) is left out of the form. */
    public void postToXinge(String url, Map<String, ?> params, BaseSubscriber subscriber) {
        // Copying keeps the caller's map untouched while nulls are removed from the copy.
        Map<String, Object> fields = new HashMap<>(params);
        fields.values().removeIf(java.util.Objects::isNull);
        api.post(url, fields).enqueue(subscriber);
    }

    public void JsonToColliery(String url, Map<String, ?> params, BaseSubscriber subscriber) {
        // org.json converts the map entries into the JSON object that becomes the request body.
        JsonToColliery(url, new JSONObject(params), subscriber);
    }

    public void JsonToColliery(String url, JSONObject body, BaseSubscriber subscriber) {
        api.json(url, RequestBody.create(body.toString(), JSON)).enqueue(subscriber);
    }

    @SuppressWarnings("unchecked")
    public void get(String url, Map<String, ?> params, BaseSubscriber subscriber) {
        // The unchecked cast only changes the static type; values are still sent as query
        // parameters.
        api.get(url, (Map<String, Object>) params).enqueue(subscriber);
    }

    /**
     * Each text field becomes a text/plain part, and each file a form-data part carrying its file
     * name and an octet-stream type. Unlike the other methods this takes a plain Callback, so the
     * caller reads the raw body itself.
     */
    public void upload(String url, Map<String, String> fields, Map<String, File> files, Callback<ResponseBody> callback) {
        Map<String, RequestBody> parts = new HashMap<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            parts.put(field.getKey(), RequestBody.create(field.getValue(), MediaType.parse("text/plain")));
        }
        List<MultipartBody.Part> fileParts = new ArrayList<>();
        for (Map.Entry<String, File> file : files.entrySet()) {
            fileParts.add(MultipartBody.Part.createFormData(file.getKey(), file.getValue().getName(),
                    RequestBody.create(file.getValue(), MediaType.parse("application/octet-stream"))));
        }
        api.upload(url, parts, fileParts).enqueue(callback);
    }
}
