package com.prinedex.intelligentdoorlock.utils.retrofit;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The answer of one RetrofitClient call, on the main thread: the body as JSON to onSuccess;
 * a failed call, an HTTP error, a non-JSON body or a JSONException from onSuccess to onError.
 */
public abstract class BaseSubscriber implements Callback<ResponseBody> {

    public abstract void onSuccess(JSONObject jsonObject) throws JSONException;

    public abstract void onError(ExceptionHandle.ResponeThrowable e);

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // A 2xx with an empty body is reported like an HTTP error, with the response's code and a
        // null cause.
        if (!response.isSuccessful() || response.body() == null) {
            onError(new ExceptionHandle.ResponeThrowable(null, response.code(), response.message()));
            return;
        }
        try {
            // string() reads the body once and closes it. A JSONException thrown by onSuccess
            // itself also ends in onError, after any work it did first.
            onSuccess(new JSONObject(response.body().string()));
        } catch (JSONException | IOException e) {
            onError(ExceptionHandle.handleException(e));
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // Connection failures and cancellations arrive here. An IOException becomes NETWORK_ERROR.
        onError(ExceptionHandle.handleException(t));
    }
}
