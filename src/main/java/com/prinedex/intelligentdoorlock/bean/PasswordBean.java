package com.prinedex.intelligentdoorlock.bean;

import java.util.List;

/** The keys of a lock, for the password list (rest/devicekey/search). */
public class PasswordBean {

    /**
     * Holds the same KeyBean entries as ByoInfoBean.
     */
    private List<KeyBean> list;

    public List<KeyBean> getList() {
        return list;
    }

    public void setList(List<KeyBean> list) {
        this.list = list;
    }
}
