/*
 * Maps any throwable to a ResponeThrowable carrying a numeric code and a toast-ready message. The
 * checks run in order, so a throwable that is already a ResponeThrowable passes through unchanged
 * instead of being wrapped again.
 */
package com.prinedex.intelligentdoorlock.utils.retrofit;

/**
 * Turns whatever ended a request (network failure, HTTP error, unreadable body) into one
 * throwable with a code and a message for BaseSubscriber.onError.
 */
public class ExceptionHandle {

    /**
     * These app-side codes differ from the HTTP status codes that BaseSubscriber puts into a
     * ResponeThrowable for error responses, so code can hold either kind.
     */
    public static final int UNKNOWN = 1000;
    public static final int PARSE_ERROR = 1001;
    public static final int NETWORK_ERROR = 1002;

    public static ResponeThrowable handleException(Throwable e) {
        if (e instanceof ResponeThrowable) {
            return (ResponeThrowable) e;
        }
        // Any IOException counts as a network failure, including timeouts and an error while
        // reading the response body.
        if (e instanceof java.io.IOException) {
            return new ResponeThrowable(e, NETWORK_ERROR, "网络连接失败");
        }
        if (e instanceof org.json.JSONException || e instanceof com.alibaba.fastjson.JSONException) {
            return new ResponeThrowable(e, PARSE_ERROR, "解析错误");
        }
        return new ResponeThrowable(e, UNKNOWN, "未知错误");
    }

    public static class ResponeThrowable extends Exception {
        public int code;
        /**
         * message duplicates the exception message as a public field, which callers read directly
         * for toasts.
         */
        public String message;

        public ResponeThrowable(Throwable throwable, int code, String message) {
            super(message, throwable);
            this.code = code;
            this.message = message;
        }
    }
}
