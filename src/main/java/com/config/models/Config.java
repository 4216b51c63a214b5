package com.config.models;

import java.util.Arrays;
import java.util.List;

/**
 * The selected connection config.
 */
public class Config {
    public static final String V2RAY = "V2RAY";
    public static final String V2RAY_PROXY = "V2RAY_PROXY";
    public static final String V2RAY_SSL_PROXY = "V2RAY_SSL_PROXY";
    /**
     * The mode names in the order of their numbers: 1-4 SSH tunnel, 5-7 OpenVPN, 8 and above v2ray.
     */
    private static final List<String> MODES = Arrays.asList("SSH_DIRECT", "SSH_PROXY", "SSH_SSL",
            "SSH_SSL_PROXY", "OVPN", "OVPN_PROXY", "OVPN_SSL", V2RAY, V2RAY_PROXY, V2RAY_SSL_PROXY);

    private String config_mode = "";

    public String getConfig_mode() {
        return config_mode;
    }

    /**
     * The mode's number, or 0 for a name that isn't a mode.
     */
    public int getConfigMode() {
        return MODES.indexOf(config_mode) + 1;
    }
}
