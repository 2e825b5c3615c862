package com.p2p.pppp_api;

/**
 * Header of one gateway message as read by p2pcmd: command number, record count and error code.
 */
public class JswP2PGatewayHeader {

    private int command;
    private int count;
    private int errCode;

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }
}
