package com.prinedex.intelligentdoorlock.bean;

/** The reply to a picture upload: where the file now is (file/upload). */
public class UpLoadImageBean {

    /**
     * Null when the reply carries no url.
     */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
