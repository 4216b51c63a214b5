package com.service.manager.tunnel;

import java.io.IOException;
import java.io.OutputStream;

public class TunnelUtils {

    /**
     * Replaces [host], [port], [host_port] (host:port) and [crlf] (CR LF) in the payload.
     */
    public static String formatCustomPayload(String host, int port, String payload) {
        return payload.replace("[host_port]", host + ":" + port).replace("[host]", host)
                .replace("[port]", String.valueOf(port)).replace("[crlf]", "\r\n");
    }

    /**
     * Writes each part of data that holds [split] on its own and returns false. Otherwise writes
     * nothing and returns true, so that the caller writes the data whole.
     */
    public static boolean injectSplitPayload(String data, OutputStream out) throws IOException {
        if (!data.contains("[split]"))
            return true;
        for (String part : data.split("\\[split\\]")) {
            out.write(part.getBytes());
            out.flush();
        }
        return false;
    }
}
