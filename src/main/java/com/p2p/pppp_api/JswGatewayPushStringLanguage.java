/*
 * Carries the language id as a raw int. setData reads it from a reply, and the int constructor
 * sets it for sending. getIdBytes encodes it, and getPushStringLanguageID converts it to the enum
 * on each call.
 */
package com.p2p.pppp_api;

import com.fenvarel.enums.PushStringLanguageEnum;

/**
 * 4-byte push string language record (reply 98, payload of command 99): languageID 0-3, the
 * gateway's language id (decoded by PushStringLanguageEnum.getInstance).
 */
public class JswGatewayPushStringLanguage extends JswGatewayBase {

    public static final int LEN_HEAD = 4;
    private int languageID;

    public JswGatewayPushStringLanguage() {
        super();
    }

    public JswGatewayPushStringLanguage(int languageID) {
        super();
        this.languageID = languageID;
    }

    /**
     * On a null or short buffer the method returns false and keeps the previous id.
     */
    public boolean setData(byte[] data) {
        if (data == null || data.length < LEN_HEAD) {
            return false;
        }
        this.languageID = bytesToInt(data, 0, 4);
        return true;
    }

    public PushStringLanguageEnum getPushStringLanguageID() {
        return PushStringLanguageEnum.getInstance(languageID);
    }

    public byte[] getIdBytes() {
        byte[] re = new byte[LEN_HEAD];
        setBytesOfInt(re, 0, this.languageID);
        return re;
    }
}
