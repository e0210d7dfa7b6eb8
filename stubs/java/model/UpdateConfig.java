// Stand-in for UpdateAppUtils (model.UpdateConfig): how an update is carried out.
package model;

public class UpdateConfig {

    private String apkSaveName;
    private boolean force;

    /** File name (without ".apk") the downloaded package is saved under. */
    public String getApkSaveName() {
        return apkSaveName;
    }

    public void setApkSaveName(String apkSaveName) {
        this.apkSaveName = apkSaveName;
    }

    /** A forced update offers no "later" and cannot be dismissed. */
    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
