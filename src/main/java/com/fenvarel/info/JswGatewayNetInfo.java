package com.fenvarel.info;

/**
 * Network settings of the gateway (reply 57, command 56), as JswGatewayNet reads and writes them.
 * With DHCP on, the static fields are blank.
 */
public class JswGatewayNetInfo {

    private boolean dhcp;
    private String ip = "";
    private String dns = "";
    private String mask = "";
    private String gateway = "";

    public boolean isDHCP() {
        return dhcp;
    }

    public void setDHCP(boolean dhcp) {
        this.dhcp = dhcp;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getDns() {
        return dns;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }
}
