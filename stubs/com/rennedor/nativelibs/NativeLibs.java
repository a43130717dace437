/*
 * Stand-in for the device's native library, which can't be had here: it asks the device over its
 * command port instead.
 */
package com.rennedor.nativelibs;

public class NativeLibs {

    /**
     * The board info of the device at ip, as JSON text with "ssid_head", or an empty string when
     * the device does not answer.
     */
    public static String nativeCmdGetBoardInfo(String ip) {
        String reply = CmdSocket.request(ip, "boardinfo");
        return reply == null ? "" : reply;
    }
}
