/*
 * Holds one gateway sub-device record and converts it to and from a fixed 124-byte little-endian
 * block. It is filled either from an IJswSubDevice, which also folds the device's list memberships
 * into one arm-status word, or by setData from received bytes. getData serialises it back in the
 * same field order. Both directions share the same offsets, so any field change must be made in
 * getData, setData and LEN_HEAD together.
 */
package com.p2p.pppp_api;

import com.fenvarel.ifaces.IJswSubDevice;

import java.util.Arrays;

public class JswGatewayDev extends JswGatewayBase {

    /**
     * Sum of the fields: 4 id + 32 name + 32 location + 32 camDid + 16 camPwd + four 2-byte shorts
     * = 124.
     */
    public static final int LEN_HEAD = 124;
    private String name = "";
    private String location = "";
    private int id;
    private String camDid = "";
    private String camPwd = "";
    private short model = 0;
    private short status = 0;
    private short armStatus = 0;
    private short ext1 = 0;

    public JswGatewayDev() {
    }

    public JswGatewayDev(IJswSubDevice jswSubDev) {
        super();

        // The type's numeric code is narrowed to short, and ext1 carries the room id; status is
        // not set here and stays 0.
        this.model = (short) jswSubDev.getType().getType();
        this.name = jswSubDev.getName();
        this.location = jswSubDev.getLocation();
        this.id = jswSubDev.getSerialId();

        this.camDid = jswSubDev.getCamDid();
        this.camPwd = jswSubDev.getCamPassword();
        this.ext1 = (short) jswSubDev.getRoomId();

        // Each list the device belongs to adds its P2PGatewayCmdType flag once, and the flags are
        // combined by addition into armStatus.
        short armSt = 0;
        if (jswSubDev.isInArmList()) {
            armSt += P2PGatewayCmdType.FLAG_ARM;
        }
        if (jswSubDev.isInPartArmList()) {
            armSt += P2PGatewayCmdType.FLAG_PARTARM;
        }
        if (jswSubDev.isInPanicList()) {
            armSt += P2PGatewayCmdType.FLAG_PANIC;
        }
        if (jswSubDev.isInRecordList()) {
            armSt += P2PGatewayCmdType.FLAG_RECORD;
        }
        this.armStatus = armSt;
    }

    public static int getLen() {
        return LEN_HEAD;
    }

    public byte[] getData() {

        byte[] re = new byte[LEN_HEAD];
        // String fields shorter than their slot need zero padding so the reader stops at the end
        // of the text.
        Arrays.fill(re, (byte) 0);

        int i = 0;

        setBytesOfInt(re, i, this.id);
        i += 4;

        setBytesOfString(re, i, this.name, 32);
        i += 32;

        setBytesOfString(re, i, this.location, 32);
        i += 32;

        setBytesOfString(re, i, this.camDid, 32);
        i += 32;

        setBytesOfString(re, i, this.camPwd, 16);
        i += 16;

        setBytesOfShort(re, i, this.model);
        i += 2;

        setBytesOfShort(re, i, this.status);
        i += 2;

        setBytesOfShort(re, i, this.armStatus);
        i += 2;

        setBytesOfShort(re, i, this.ext1);
        i += 2;

        return re;
    }

    /**
     * The same four little-endian bytes that open getData's block.
     */
    public byte[] getIdBytes() {
        byte[] re = new byte[4];

        setBytesOfInt(re, 0, this.id);

        return re;
    }

    public boolean setData(byte[] data, int start) {
        // Leaves every field unchanged when fewer than 124 bytes remain from start. Because start
        // can be any offset, records packed back to back in one buffer can be read one after
        // another.
        if (data == null || data.length < start + LEN_HEAD) {
            return false;
        }

        int i = start;

        this.id = bytesToInt(data, i, 4);
        i += 4;

        this.name = bytesToString(data, i, 32);
        i += 32;

        this.location = bytesToString(data, i, 32);
        i += 32;

        this.camDid = bytesToString(data, i, 32);
        i += 32;

        this.camPwd = bytesToString(data, i, 16);
        i += 16;

        this.model = bytesToShort(data, i, 2);
        i += 2;

        this.status = bytesToShort(data, i, 2);
        i += 2;

        this.armStatus = bytesToShort(data, i, 2);
        i += 2;

        this.ext1 = bytesToShort(data, i, 2);
        i += 2;

        // Strings come back cut at their first zero byte, so a name that filled all 32 bytes is
        // read in full.
        return true;

    }

    public short getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public int getId() {
        return id;
    }

    public short getArmStatus() {
        return armStatus;
    }

    public short getExt1() {
        return ext1;
    }

    public short getStatus() {
        return status;
    }

    public String getCamPwd() {
        return camPwd;
    }

    public String getCamDid() {
        return camDid;
    }

}
