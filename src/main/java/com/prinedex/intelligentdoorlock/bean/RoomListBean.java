/*
 * Holds one page of a family's rooms, each with ids, a name, a logo and a lock count.
 */
package com.prinedex.intelligentdoorlock.bean;

import java.util.List;

/** One page of the rooms of a family (rest/room/searchByStaff). */
public class RoomListBean {

    /**
     * Only this page's rooms; null until set.
     */
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /** One room. */
    public static class ListBean {

        private int id;
        /**
         * An int id kept as sent; the class does not link it to any other bean.
         */
        private int company;
        private String name;
        /**
         * Stored as the string sent; nothing here loads or checks it.
         */
        private String logo;
        /**
         * A count as reported, not worked out from a list of locks; 0 when absent.
         */
        private int deviceNum;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getCompany() {
            return company;
        }

        public void setCompany(int company) {
            this.company = company;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLogo() {
            return logo;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public int getDeviceNum() {
            return deviceNum;
        }

        public void setDeviceNum(int deviceNum) {
            this.deviceNum = deviceNum;
        }
    }
}
