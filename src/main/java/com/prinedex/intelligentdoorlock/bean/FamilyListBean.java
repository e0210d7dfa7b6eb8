/*
 * Holds one page of families with their address, logo, room count and lock count, plus one local
 * selection flag per entry.
 */
package com.prinedex.intelligentdoorlock.bean;

import java.util.List;

/** One page of the families the user belongs to (rest/company/searchByStaff). */
public class FamilyListBean {

    /**
     * Holds only one page; null until set.
     */
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /** One family; {@code tyoe} marks the one chosen on the home screen (local only, not sent by the server). */
    public static class ListBean {

        private int id;
        private String name;
        private String address;
        private String logo;
        /**
         * Counts as reported; they are not worked out from any room or lock list in this class.
         */
        private int roomNum;
        private int deviceNum;
        /**
         * False for every entry when parsed, so the caller marks the chosen family itself and must
         * clear the flag on the others to keep at most one selected.
         */
        private boolean tyoe;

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

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getLogo() {
            return logo;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public int getRoomNum() {
            return roomNum;
        }

        public void setRoomNum(int roomNum) {
            this.roomNum = roomNum;
        }

        public int getDeviceNum() {
            return deviceNum;
        }

        public void setDeviceNum(int deviceNum) {
            this.deviceNum = deviceNum;
        }

        public boolean isTyoe() {
            return tyoe;
        }

        /**
         * Only changes this entry; other entries keep their flags.
         */
        public void setTyoe(boolean tyoe) {
            this.tyoe = tyoe;
        }
    }
}
