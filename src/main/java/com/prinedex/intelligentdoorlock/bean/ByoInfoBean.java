package com.prinedex.intelligentdoorlock.bean;

import java.util.List;

/** The keys of a lock, for the fingerprint and card lists (rest/devicekey/search). */
public class ByoInfoBean {

    /**
     * Holds the same KeyBean entries as PasswordBean.
     */
    private List<KeyBean> list;

    public List<KeyBean> getList() {
        return list;
    }

    public void setList(List<KeyBean> list) {
        this.list = list;
    }
}
