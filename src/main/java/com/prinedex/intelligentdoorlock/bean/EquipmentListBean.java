/*
 * Holds one page of a family's locks. Each entry pairs lock identifiers with the room the lock
 * sits in and a power figure, all taken as sent.
 */
package com.prinedex.intelligentdoorlock.bean;

import java.util.List;

/** One page of the locks of a family (rest/device/searchByStaff). */
public class EquipmentListBean {

    /**
     * Holds only the entries of one page; null until set.
     */
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /** One lock. */
    public static class ListBean {

        private int id;
        private String uuid;
        private String mac;
        /**
         * Free text; this class does not check or split it.
         */
        private String type;
        /**
         * The room fields are copies held on each lock entry, and changing a room elsewhere does
         * not update them.
         */
        private int roomId;
        private String roomName;
        /**
         * Kept as the string sent; nothing here loads or checks it.
         */
        private String roomLogo;
        /**
         * Whole-number power reading that stays 0 when absent, the same as a real 0.
         */
        private int powerNum;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getRoomId() {
            return roomId;
        }

        public void setRoomId(int roomId) {
            this.roomId = roomId;
        }

        public String getRoomName() {
            return roomName;
        }

        public void setRoomName(String roomName) {
            this.roomName = roomName;
        }

        public String getRoomLogo() {
            return roomLogo;
        }

        public void setRoomLogo(String roomLogo) {
            this.roomLogo = roomLogo;
        }

        public int getPowerNum() {
            return powerNum;
        }

        public void setPowerNum(int powerNum) {
            this.powerNum = powerNum;
        }
    }
}
