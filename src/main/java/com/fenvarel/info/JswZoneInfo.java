package com.fenvarel.info;

import com.fenvarel.ifaces.IJswSubDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * A zone of the gateway: id, name and its devices. The natural order is ascending id.
 */
public class JswZoneInfo implements Comparable<JswZoneInfo> {

    private int id;
    private String name = "";
    private final List<IJswSubDevice> devList = new ArrayList<>();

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

    /**
     * The zone's devices; a mutable list.
     */
    public List<IJswSubDevice> getDevList() {
        return devList;
    }

    @Override
    public int compareTo(JswZoneInfo other) {
        return Integer.compare(id, other.id);
    }
}
