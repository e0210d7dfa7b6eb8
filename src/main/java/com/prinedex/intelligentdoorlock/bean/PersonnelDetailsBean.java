/*
 * Holds one room member's name, note, avatar, role code and stay dates as plain fields.
 */
package com.prinedex.intelligentdoorlock.bean;

/** One person of a room: profile, role and stay (rest/roommanager/view). */
public class PersonnelDetailsBean {

    private String name;
    private String note;
    private String avatar;
    /**
     * Int role code that stays 0 when absent; its range is not checked here.
     */
    private int authCode;
    /**
     * Both dates are kept as the strings sent; nothing here parses them or checks that the stay
     * begins before it ends.
     */
    private String beginDate;
    private String endDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getAuthCode() {
        return authCode;
    }

    public void setAuthCode(int authCode) {
        this.authCode = authCode;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
