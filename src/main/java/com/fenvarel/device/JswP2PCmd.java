package com.fenvarel.device;

import com.fenvarel.enums.GeneralResultEnum;
import com.fenvarel.exception.JswGeneralException;
import com.p2p.net.P2PNet;
import com.p2p.pppp_api.JswGatewayBase;
import com.p2p.pppp_api.JswP2PGatewayReadResult;
import com.syrevio.util.AESCodec;

/**
 * Frames gateway messages on a P2P channel. Each message is a 24-byte little-endian header, then
 * the body:
 * <pre>
 *  0 int command      4 int count (records; the sender's flag)   8 int error code
 * 12 int data size (plain payload bytes)   16 int encrypted (1/0)   20 int body size
 * </pre>
 * An encrypted body is the payload zero-padded to a multiple of 16 and AES-128 encrypted (AESCodec)
 * with the first 16 bytes of the session key; a plain body is the payload itself.
 */
public class JswP2PCmd {

    public static final int HEADER_SIZE = 24;
    private static final int BODY_TIMEOUT = 5000;

    /** Reads exactly size bytes within timeoutMs; returns size or a P2PNet error. */
    public interface ByteSource {
        int read(byte[] buf, int off, int size, int timeoutMs);
    }

    public static byte[] buildFrame(boolean encrypt, byte[] key, int command, int count, int errCode, byte[] data, int dataLength) {
        byte[] body = new byte[0];
        if (dataLength > 0) {
            if (encrypt) {
                byte[] plain = new byte[(dataLength + 15) / 16 * 16];
                System.arraycopy(data, 0, plain, 0, dataLength);
                body = new byte[plain.length];
                AESCodec.AES_Encrypt(128, plain, plain.length, key, 16, body);
            } else {
                body = new byte[dataLength];
                System.arraycopy(data, 0, body, 0, dataLength);
            }
        }
        byte[] frame = new byte[HEADER_SIZE + body.length];
        int[] head = {command, count, errCode, dataLength, encrypt && dataLength > 0 ? 1 : 0, body.length};
        for (int i = 0; i < head.length; i++) {
            JswGatewayBase.setBytesOfInt(frame, i * 4, head[i]);
        }
        System.arraycopy(body, 0, frame, HEADER_SIZE, body.length);
        return frame;
    }

    /**
     * Reads one message into result. Throws TIMEOUT when no header arrived within timeoutMs, and
     * DISCONNECTED when the session is gone or a body does not follow its header.
     */
    public static void readFrame(ByteSource in, byte[] key, JswP2PGatewayReadResult result, int timeoutMs) throws JswGeneralException {
        byte[] head = new byte[HEADER_SIZE];
        int ret = in.read(head, 0, HEADER_SIZE, timeoutMs);
        if (ret == P2PNet.ERROR_TIMEOUT) {
            throw new JswGeneralException(GeneralResultEnum.TIMEOUT);
        } else if (ret < 0) {
            throw new JswGeneralException(GeneralResultEnum.DISCONNECTED, "read error " + ret);
        }
        int dataSize = JswGatewayBase.bytesToInt(head, 12, 4);
        int bodySize = JswGatewayBase.bytesToInt(head, 20, 4);
        byte[] body = new byte[bodySize];
        if (bodySize > 0 && in.read(body, 0, bodySize, BODY_TIMEOUT) != bodySize) {
            throw new JswGeneralException(GeneralResultEnum.DISCONNECTED, "body missing");
        }
        if (JswGatewayBase.bytesToInt(head, 16, 4) == 1) {
            byte[] plain = new byte[bodySize];
            AESCodec.AES_Decrypt(128, body, bodySize, key, 16, plain);
            body = plain;
        }
        result.getHeader().setCommand(JswGatewayBase.bytesToInt(head, 0, 4));
        result.getHeader().setCount(JswGatewayBase.bytesToInt(head, 4, 4));
        result.getHeader().setErrCode(JswGatewayBase.bytesToInt(head, 8, 4));
        result.setData(body, dataSize);
    }

    /**
     * Reads one message of the session on the channel into result; waits at most timeoutMs for it.
     * The last argument is not used by this transport.
     */
    public void readGatewayData(final int handle, byte[] sessionKey, final byte channel, JswP2PGatewayReadResult result, int timeoutMs, boolean unused) throws JswGeneralException {
        readFrame(new ByteSource() {
            @Override
            public int read(byte[] buf, int off, int size, int timeout) {
                return P2PNet.read(handle, channel, buf, off, size, timeout);
            }
        }, sessionKey, result, timeoutMs);
    }

    /**
     * Sends one request; the payload is encrypted with the session key when encrypt is true.
     */
    public synchronized void sendGatewayData(boolean encrypt, int handle, byte[] sessionKey, byte channel, int command, int flag, byte[] data, int dataLength) throws JswGeneralException {
        byte[] frame = buildFrame(encrypt, sessionKey, command, flag, 0, data, dataLength);
        int ret = P2PNet.write(handle, channel, frame, 0, frame.length);
        if (ret < 0) {
            throw new JswGeneralException(GeneralResultEnum.DISCONNECTED, "write error " + ret);
        }
    }
}
