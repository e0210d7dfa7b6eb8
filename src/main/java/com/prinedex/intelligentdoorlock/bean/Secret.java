package com.prinedex.intelligentdoorlock.bean;

/** The one-time unlock cipher of a B lock (rest/tool/lock). */
public class Secret {

    /**
     * This is one-time, so each unlock needs a new one.
     */
    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
