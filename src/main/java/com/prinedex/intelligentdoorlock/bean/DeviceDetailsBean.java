/*
 * Holds one lock's details as plain fields: identifiers, MAC address, member figures and bind
 * date.
 */
package com.prinedex.intelligentdoorlock.bean;

/** The details of one lock (rest/device/view). */
public class DeviceDetailsBean {

    /**
     * Kept as free text; nothing here checks its value.
     */
    private String type;
    private String uid;
    private String uuid;
    private String mac;
    /**
     * The int fields stay 0 when the reply omits them, which cannot be told apart from a real 0.
     */
    private int userNo;
    private int memberType;
    /**
     * Kept as the string sent; no date parsing or format check happens here.
     */
    private String bindDate;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getUserNo() {
        return userNo;
    }

    public void setUserNo(int userNo) {
        this.userNo = userNo;
    }

    public int getMemberType() {
        return memberType;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public String getBindDate() {
        return bindDate;
    }

    public void setBindDate(String bindDate) {
        this.bindDate = bindDate;
    }
}
