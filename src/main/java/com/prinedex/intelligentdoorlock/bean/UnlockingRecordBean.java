/*
 * Holds a lock's unlocking records, each a set of strings giving who opened it, when, by what
 * means and with what result.
 */
package com.prinedex.intelligentdoorlock.bean;

import java.util.List;

/** The unlocking records of a lock (rest/devicerecord/search). */
public class UnlockingRecordBean {

    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /** One unlocking: who, when, how and whether it worked ("失败" when not). */
    public static class ListBean {

        /**
         * Every field is a String, so dates and kinds are shown as sent and are not parsed here.
         */
        private String userName;
        private String addDate;
        private String type;
        /**
         * A failed attempt is marked by the text 失败; this class does not interpret any other
         * value.
         */
        private String state;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getAddDate() {
            return addDate;
        }

        public void setAddDate(String addDate) {
            this.addDate = addDate;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }
    }
}
