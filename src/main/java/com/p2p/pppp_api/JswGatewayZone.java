package com.p2p.pppp_api;

import com.fenvarel.ifaces.IJswSubDevice;
import com.fenvarel.info.JswZoneInfo;

/**
 * 36-byte zone header: id 0-1 (short), count 2-3 (short), name 4-35 (zero-padded). In reply 39
 * and in the full zone data of command 38 the header is followed by count 4-byte device ids.
 * Command 38 with count -1 and no ids removes the zone. Start (36) and stop (37) send the id as 4
 * bytes.
 */
public class JswGatewayZone extends JswGatewayBase {

    public static final int LEN_HEAD = 36;
    private String name = "";
    private short id;
    private short count;

    public JswGatewayZone() {
        super();
    }

    public JswGatewayZone(String name, short id, short count) {
        super();
        this.name = name;
        this.id = id;
        this.count = count;
    }

    public JswGatewayZone(JswZoneInfo info) {
        this(info.getName(), (short) info.getId(), (short) info.getDevList().size());
    }

    public static byte[] toFullZoneData(JswZoneInfo info) {
        JswGatewayZone zone = new JswGatewayZone(info);
        byte[] re = new byte[LEN_HEAD + zone.count * 4];
        System.arraycopy(zone.getData(), 0, re, 0, LEN_HEAD);
        int i = LEN_HEAD;
        for (IJswSubDevice dev : info.getDevList()) {
            setBytesOfInt(re, i, dev.getSerialId());
            i += 4;
        }
        return re;
    }

    public byte[] getData() {
        byte[] re = new byte[LEN_HEAD];
        setBytesOfShort(re, 0, this.id);
        setBytesOfShort(re, 2, this.count);
        setBytesOfString(re, 4, this.name, 32);
        return re;
    }

    public byte[] getIdData() {
        byte[] re = new byte[4];
        setBytesOfInt(re, 0, this.id);
        return re;
    }

    public boolean setData(byte[] data, int start) {
        if (data == null || data.length < start + LEN_HEAD) {
            return false;
        }
        this.id = bytesToShort(data, start, 2);
        this.count = bytesToShort(data, start + 2, 2);
        this.name = bytesToString(data, start + 4, 32);
        return true;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
