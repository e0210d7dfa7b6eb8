package com.prinedex.intelligentdoorlock.bean;

/** A one-time random password of a lock and when it expires (rest/tool/password). */
public class RandomBean {

    private String password;
    /**
     * expireDate stays text as sent. Nothing here checks whether the password has already run out.
     */
    private String expireDate;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }
}
