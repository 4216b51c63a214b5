/*
 * Tunnel kinds recorded by VpnStatus; NONE when none is set.
 */
package com.logger;

public enum VPNMode {
    NONE, SSH, OPENVPN, V2RAY
}
