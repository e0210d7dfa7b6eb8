/*
 * Stores the signed-in user as one JSON string under a single SharedPreferences key, which is read
 * back and parsed on every getUserBean call.
 */
package com.prinedex.intelligentdoorlock.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SPUtils;

/** The signed-in user (login reply), kept in SharedPreferences across restarts. */
public class UserBean {

    /**
     * Old saved JSON only fills properties whose names still match, so renaming a field drops that
     * value for users who are already signed in.
     */
    private static final String KEY = "user_bean";

    private String userToken;
    private String phone;
    private String name;
    private String avatar;
    private String note;

    /** The saved user, or null when nobody is signed in. */
    public static UserBean getUserBean() {
        String json = SPUtils.getInstance().getString(KEY);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Any parse failure gives null, the same result as nobody signed in.
            return JSON.parseObject(json, UserBean.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Saves the user; null forgets the saved one. */
    public static void saveUserBean(UserBean userBean) {
        if (userBean == null) {
            // Passing null signs the user out by removing the key.
            clearUserBean();
            return;
        }
        // Each getUserBean call returns a fresh object, so edits to it last only after being
        // passed back here.
        SPUtils.getInstance().put(KEY, JSON.toJSONString(userBean));
    }

    public static void clearUserBean() {
        SPUtils.getInstance().remove(KEY);
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
