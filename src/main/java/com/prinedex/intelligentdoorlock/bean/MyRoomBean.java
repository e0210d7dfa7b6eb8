/*
 * Holds a room view: its name, the signed-in user's right code, its locks and its members, with
 * each list entry as a nested bean.
 */
package com.prinedex.intelligentdoorlock.bean;

import java.util.List;

/** A room with its locks and its people, and the signed-in user's rights there (rest/room/view). */
public class MyRoomBean {

    private String name;
    /**
     * This is a String, while each member's authCode is an int, so comparing the two needs a
     * conversion.
     */
    private String authCode;
    /**
     * Both lists are null until set, so callers must check them before iterating.
     */
    private List<DevicesBean> devices;
    private List<MembersBean> members;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public List<DevicesBean> getDevices() {
        return devices;
    }

    public void setDevices(List<DevicesBean> devices) {
        this.devices = devices;
    }

    public List<MembersBean> getMembers() {
        return members;
    }

    public void setMembers(List<MembersBean> members) {
        this.members = members;
    }

    /** One lock of the room. */
    public static class DevicesBean {

        private int id;
        private String type;
        /**
         * Room name and logo are copied onto every lock entry, even though all locks here belong
         * to this room.
         */
        private String roomName;
        private String roomLogo;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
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
    }

    /** One person of the room; authCode 0 tenant, 1 administrator, 2 landlord. */
    public static class MembersBean {

        /**
         * Member id; 0 when not set.
         */
        private int id;
        private String name;
        /**
         * Stays 0 when the reply omits it, which reads as tenant, so a missing code cannot be told
         * apart from a real tenant.
         */
        private int authCode;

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

        public int getAuthCode() {
            return authCode;
        }

        /**
         * Values outside 0 to 2 are stored as they come; nothing here checks the range.
         */
        public void setAuthCode(int authCode) {
            this.authCode = authCode;
        }
    }
}
