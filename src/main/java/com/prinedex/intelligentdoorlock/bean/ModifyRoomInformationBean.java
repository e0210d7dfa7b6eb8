/*
 * Holds the room name and member list sent back after a rename.
 */
package com.prinedex.intelligentdoorlock.bean;

import java.util.List;

/** The room as saved after a rename (rest/room/update). */
public class ModifyRoomInformationBean {

    private String name;
    /**
     * Elements are untyped Objects, so callers must inspect each one before use.
     */
    private List<Object> members;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Object> getMembers() {
        return members;
    }

    public void setMembers(List<Object> members) {
        this.members = members;
    }
}
