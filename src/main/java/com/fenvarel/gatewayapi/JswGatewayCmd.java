package com.fenvarel.gatewayapi;

/**
 * One request to the gateway, run by JswCmdHandler on its own thread.
 */
public abstract class JswGatewayCmd {
    public abstract void run();
}
