package com.prinedex.intelligentdoorlock.bean;

import java.util.List;

/** The people of a room still to be written to the lock (rest/roommanager/search). */
public class PersonnelSynchronizationBean {

    /**
     * Null when the reply has no list. An empty list means nobody is left to write to the lock.
     */
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /** One person to synchronise: the uid to write and its kind. */
    public static class ListBean {

        private int id;
        private String uid;
        /**
         * type reads 0 when absent, so a missing kind can't be told from kind 0.
         */
        private int type;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
