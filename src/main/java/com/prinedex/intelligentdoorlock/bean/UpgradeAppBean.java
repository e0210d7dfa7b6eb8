/*
 * Holds one release record: a status code, the package name, an int version code, the file
 * location and release notes.
 */
package com.prinedex.intelligentdoorlock.bean;

/** The latest release of a package, app or lock firmware (rest/apptenant/viewByPackageName). */
public class UpgradeAppBean {

    private int code;
    private String packageName;
    /**
     * An int, so comparing it with an installed version is a numeric comparison; 0 when absent.
     */
    private int versionCode;
    /**
     * Kept as the string sent; this class neither downloads nor checks it.
     */
    private String file;
    private String note;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
