/*
 * Holds one sub-device record from the gateway. Its identity is its type and serial id, which are
 * set once in the constructor and have no setters. Its name, location, room and four list flags
 * can be edited. It also keeps the last status reported for it and its connection flags.
 * applyStatus stores the latest status, and toJswEventInfo copies it into a new event stamped with
 * the current time. isSame compares two records by identity only. connected and streaming are
 * volatile, so a value written on one thread is seen on another; the other fields are not.
 */
package com.fenvarel.device;

import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.fenvarel.enums.SubDeviceStatusEnum;
import com.fenvarel.event.JswEventInfo;
import com.fenvarel.ifaces.IJswSubDevice;
import com.p2p.pppp_api.JswGatewayEvent;

import java.util.Date;

/**
 * A device paired to the gateway, as the gateway's device tree describes it, with its last
 * reported status.
 */
public class JswSubDevice implements IJswSubDevice, Cloneable {

    /**
     * Together with serialId, this forms the identity that isSame compares. Neither field has a
     * setter, so both stay as the constructor set them.
     */
    private JswSubDeviceModelEnum type;
    private String name;
    private String location;
    private int serialId;
    private int roomId;
    private boolean inArmList;
    private boolean inPartArmList;
    private boolean inPanicList;
    private boolean inRecordList;
    private boolean lowBattery;
    /**
     * Starts as UNKNOWN and changes only through applyStatus; toJswEventInfo reports it unchanged.
     */
    private SubDeviceStatusEnum status = SubDeviceStatusEnum.UNKNOWN;
    private volatile boolean connected;
    private volatile boolean streaming;
    /**
     * The field starts as an empty string, and setCamDid and setCamPassword turn null into an
     * empty string, so getCamDid and getCamPassword never return null.
     */
    private String camDid = "";
    private String camPassword = "";

    public JswSubDevice(JswSubDeviceModelEnum type, String name, String location, int serialId) {
        this.type = type;
        // A null name or location becomes an empty string here. setName and setLocation store what
        // they are given without this check.
        this.name = name == null ? "" : name;
        this.location = location == null ? "" : location;
        this.serialId = serialId;
    }

    @Override
    public JswSubDeviceModelEnum getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public int getSerialId() {
        return serialId;
    }

    @Override
    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    @Override
    public boolean isInArmList() {
        return inArmList;
    }

    public void setInArmList(boolean b) {
        inArmList = b;
    }

    @Override
    public boolean isInPartArmList() {
        return inPartArmList;
    }

    public void setInPartArmList(boolean b) {
        inPartArmList = b;
    }

    @Override
    public boolean isInPanicList() {
        return inPanicList;
    }

    public void setInPanicList(boolean b) {
        inPanicList = b;
    }

    @Override
    public boolean isInRecordList() {
        return inRecordList;
    }

    public void setInRecordList(boolean b) {
        inRecordList = b;
    }

    public boolean isLowBattery() {
        return lowBattery;
    }

    public void setLowBattery(boolean lowBattery) {
        this.lowBattery = lowBattery;
    }

    /**
     * Keeps the reported status for toJswEventInfo. LOW_BATTERY also sets the low-battery flag.
     */
    public void applyStatus(SubDeviceStatusEnum status) {
        // lowBattery is set to true here and nowhere else in this class. A later status of another
        // kind leaves it true until setLowBattery(false) is called.
        if (status == SubDeviceStatusEnum.LOW_BATTERY) {
            lowBattery = true;
        }
        this.status = status;
    }

    /** Does nothing: applyStatus already holds what the event says, and the record is reused. */
    public void setGatewayEvent(JswGatewayEvent event) {
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public boolean isStreaming() {
        return streaming;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    @Override
    public String getCamDid() {
        return camDid;
    }

    public void setCamDid(String camDid) {
        this.camDid = camDid == null ? "" : camDid;
    }

    @Override
    public String getCamPassword() {
        return camPassword;
    }

    public void setCamPassword(String camPassword) {
        this.camPassword = camPassword == null ? "" : camPassword;
    }

    /**
     * The same device of the gateway: same type and serial id.
     */
    public boolean isSame(JswSubDevice other) {
        // Name, location and flags are ignored, so a renamed device still matches its earlier
        // record. A null other gives false.
        return other != null && other.type == type && other.serialId == serialId;
    }

    @Override
    public JswEventInfo toJswEventInfo() {
        // The event carries the time it is built, not the time the status arrived. The fourth
        // argument is an empty string.
        JswEventInfo info = new JswEventInfo(type, name, location, "", new Date());
        info.setSubDeviceStatus(status);
        info.setSubDeviceId(serialId);
        return info;
    }

    @Override
    public JswSubDevice clone() {
        try {
            // Object.clone makes a shallow copy: the strings and the type and status references
            // are shared with the original.
            return (JswSubDevice) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
