package com.fenvarel.info;

import com.fenvarel.enums.WeekdayEnum;

/**
 * A schedule of a sub-device: a daily time range (start to end, hours and minutes) on the
 * weekdays it repeats, and whether it is active.
 */
public class JswSchedule {

    private int id;
    private int devId;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    private final boolean[] repeat = new boolean[7];
    private boolean active;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Serial id of the sub-device.
     */
    public int getDevId() {
        return devId;
    }

    public void setDevId(int devId) {
        this.devId = devId;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public boolean getRepeat(WeekdayEnum day) {
        return repeat[(int) day.getType()];
    }

    public void setRepeat(WeekdayEnum day, boolean on) {
        repeat[(int) day.getType()] = on;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * True when both times are valid (hour 0..23, minute 0..59) and the start is before the end.
     */
    public boolean isCorrectTimeRange() {
        return isTime(startHour, startMinute) && isTime(endHour, endMinute)
                && startHour * 60 + startMinute < endHour * 60 + endMinute;
    }

    private static boolean isTime(int hour, int minute) {
        return hour >= 0 && hour < 24 && minute >= 0 && minute < 60;
    }
}
