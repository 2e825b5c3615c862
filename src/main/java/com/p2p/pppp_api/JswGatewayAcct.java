package com.p2p.pppp_api;

/**
 * Payload of command 59 (change password), 64 bytes of zero-padded text: oldSecPwd 0-15,
 * newSecPwd 16-31, oldAdminPwd 32-47, newAdminPwd 48-63. A null password is sent as "".
 */
public class JswGatewayAcct extends JswGatewayBase {

    public static final int LEN_HEAD = 64;

    public static byte[] getData(String oldSecPwd, String newSecPwd, String oldAdminPwd, String newAdminPwd) {
        byte[] re = new byte[LEN_HEAD];
        String[] pwds = {oldSecPwd, newSecPwd, oldAdminPwd, newAdminPwd};
        for (int i = 0; i < pwds.length; i++) {
            setBytesOfString(re, i * 16, pwds[i] == null ? "" : pwds[i], 16);
        }
        return re;
    }
}
