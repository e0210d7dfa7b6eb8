/*
 * Holds a phone-number search reply: a list of matching users, each with an id, a display name and
 * an avatar.
 */
package com.prinedex.intelligentdoorlock.bean;

import java.util.List;

/** The users found by phone number, to add one to a room (rest/hoteluser/search). */
public class AddPersonnelBean {

    /**
     * Null until set, so callers must check it before iterating.
     */
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /** One user found. */
    public static class ListBean {

        /**
         * Stays 0 when the reply lacks it, since ints default to 0.
         */
        private int id;
        private String name;
        private String avatar;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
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
    }
}
