/*
 * Holds one gateway link (scenario) record and converts it to and from a 12-byte little-endian
 * block: id, enable, then two bytes whose meaning depends on the kind, then the target count. For
 * the gateway kind those two bytes carry sun type and time shift; otherwise they carry the on
 * flag. getData chooses by linkType, which only the scenario constructor sets. setData chooses by
 * comparing the parsed id to a fixed value, so both sides must agree on which records are gateway
 * ones.
 */
package com.p2p.pppp_api;

import android.util.Log;

import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.fenvarel.info.JswScenario;

import java.util.Arrays;

public class JswGatewayLink extends JswGatewayBase {

    /**
     * 4 id + 2 enable + 2 on-or-sun bytes + 4 targetCount = 12.
     */
    public static final int LEN_HEAD = 12;
    private int id;
    private short enable, on;

    private int timeShift;
    private int sunType;

    private int targetCount;

    /**
     * Null after the other two constructors, so getData then always writes the on flag.
     */
    private JswSubDeviceModelEnum linkType;

    public JswGatewayLink() {}

    /**
     * Stores enable and on as 1 or 0 shorts; isEnable and isOn treat any positive value as true.
     */
    public JswGatewayLink(int id,boolean enable, boolean isOn, short targetCount) {
        super();
        this.id =id;
        this.enable = enable ? (short)1:(short)0;
        this.on = isOn ? (short)1:(short)0;
        this.targetCount = targetCount;
    }

    public JswGatewayLink(JswScenario scenario, JswSubDeviceModelEnum type){
        super();

        this.linkType = type;

        this.id =scenario.getMainDevice().getSerialId();
        this.enable = scenario.isEnabled() ? (short)1:(short)0;

        // For the gateway kind, sun type and time shift replace the on flag, which stays 0.
        if (this.linkType == JswSubDeviceModelEnum.GATEWAY) {
            this.timeShift = scenario.getTimeShift();
            this.sunType = scenario.getSunType();
        } else {
            this.on= scenario.isON() ? (short)1:(short)0;
        }
        this.targetCount= scenario.getActionCount();
    }

    public byte[] getData() {

        byte[] re = new byte[LEN_HEAD];
        Arrays.fill(re, (byte) 0);

        int i = 0;

        setBytesOfInt(re, i, this.id);
        i += 4;

        setBytesOfShort(re, i, this.enable);
        i += 2;

        if (this.linkType == JswSubDeviceModelEnum.GATEWAY) {
            // Each value is cut to one byte: sunType goes at offset 6 (i) and timeShift at offset
            // 7, the positions setDataOfSunriseAndSunset reads.
            re[7] = (byte)this.timeShift;
            re[i]= (byte)this.sunType;
            Log.d("JswGatewayLink", "Update: timeShift= " + this.timeShift + ", sunType= " + this.sunType);
            i += 2;
        } else {
            setBytesOfShort(re, i, this.on);
            i += 2;
        }

        setBytesOfInt(re, i, this.targetCount);
        i += 4;

        return re;
    }

    public byte[] getIdBytes() {
        byte[] re = new byte[4];

        setBytesOfInt(re, 0, this.id);

        return re;
    }

    public boolean setData(byte[] data, int start) {
        if (data == null || data.length < start + LEN_HEAD) {
            return false;
        }

        int i = start;

        this.id = bytesToInt(data, i, 4);
        i += 4;

        this.enable = bytesToShort(data, i, 2);
        i += 2;

        // The layout is chosen by this fixed id rather than by linkType, which may be null here.
        if (this.id == 13572468) {
            setDataOfSunriseAndSunset(data, i);
            Log.d("JswGatewayLink", "GET: link id= " + this.id + ", enable= " + this.enable + ", on= " + this.on + ", targetCount= " + this.targetCount +
                    ", timeShift= " + this.timeShift + ", sunType= " + this.sunType);
            i += 2;
        } else {
            this.on = bytesToShort(data, i, 2);
            Log.d("JswGatewayLink", "GET: link id= " + this.id + ", enable= " + this.enable + ", on= " + this.on + ", targetCount= " + this.targetCount);
            i += 2;
        }

        // targetCount is read last in both branches, so the earlier log lines show its previous
        // value.
        this.targetCount = bytesToInt(data, i, 4);
        i += 4;

        return true;

    }

    public int getId() {
        return id;
    }

    public boolean isEnable() {
        return this.enable > 0;
    }

    public boolean isOn() {
        return this.on > 0;
    }

    public int getTargetCount() {
        return targetCount;
    }

    /**
     * Array elements are signed bytes, so a time-shift byte of 0xFE gives -2.
     */
    public void setDataOfSunriseAndSunset(byte[] data, int start) {
        this.timeShift = data[start + 1];
        this.sunType = data[start];
    }

    public int getTimeShift() { return this.timeShift; }

    public int getSunType() { return this.sunType; }
}
