package com.prinedex.intelligentdoorlock.bean;

/** The reply to marking a person as synchronised to the lock (rest/roommanager/update). */
public class SynchronizationSucceededBean {
}
