package com.fenvarel.event;

import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.fenvarel.enums.SubDeviceStatusEnum;

import java.util.Date;

/**
 * One event of a sub-device (gateway record or camera event). The natural order is newest first
 * (descending time), so a sorted list starts with the newest event.
 */
public class JswEventInfo implements Comparable<JswEventInfo> {

    private final JswSubDeviceModelEnum type;
    private String name;
    private String location;
    private final Date time;
    private SubDeviceStatusEnum subDeviceStatus = SubDeviceStatusEnum.UNKNOWN;
    private int subDeviceId;
    private int camIndex;

    /**
     * s (always "") is not kept.
     */
    public JswEventInfo(JswSubDeviceModelEnum type, String name, String location, String s, Date time) {
        this.type = type;
        this.name = name;
        this.location = location;
        this.time = time;
    }

    public JswSubDeviceModelEnum getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Date getTime() {
        return time;
    }

    public SubDeviceStatusEnum getSubDeviceStatus() {
        return subDeviceStatus;
    }

    /**
     * The raw status code of the device, decoded with the event's device type
     * (SubDeviceStatusEnum.getInstance(type, status)).
     */
    public void setEventStatus(int status) {
        subDeviceStatus = SubDeviceStatusEnum.getInstance(type == null ? 0 : (int) type.getType(), status);
    }

    /**
     * The status already decoded, as a sub-device holds it.
     */
    public void setSubDeviceStatus(SubDeviceStatusEnum status) {
        subDeviceStatus = status == null ? SubDeviceStatusEnum.UNKNOWN : status;
    }

    /** Does nothing: nothing reads the gateway state of an event, so it is not kept. */
    public void setArmStatus(short armStatus) {
    }

    public int getSubDeviceId() {
        return subDeviceId;
    }

    public void setSubDeviceId(int subDeviceId) {
        this.subDeviceId = subDeviceId;
    }

    /**
     * 0-based channel of a multi-channel camera (DWH/DWS).
     */
    public int getCamIndex() {
        return camIndex;
    }

    public void setCamIndex(int camIndex) {
        this.camIndex = camIndex;
    }

    @Override
    public int compareTo(JswEventInfo other) {
        return Long.compare(other.time.getTime(), time.getTime());
    }
}
