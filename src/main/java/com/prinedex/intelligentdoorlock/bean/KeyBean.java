/*
 * One class holds every kind of lock key, told apart only by the type code, so the password,
 * fingerprint and card lists all hold KeyBean entries.
 */
package com.prinedex.intelligentdoorlock.bean;

/** One key stored in a lock: fingerprint (type 0), password (1) or card (2). */
public class KeyBean {

    /**
     * id, device and keyId are three separate ints kept as sent.
     */
    private int id;
    private int device;
    private int keyId;
    private String name;
    /**
     * Not checked against 0 to 2; other values are kept as they come.
     */
    private int type;
    private int passwordType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public int getKeyId() {
        return keyId;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPasswordType() {
        return passwordType;
    }

    public void setPasswordType(int passwordType) {
        this.passwordType = passwordType;
    }
}
