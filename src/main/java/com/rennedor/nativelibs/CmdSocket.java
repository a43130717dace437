/*
 * Polls the device over TCP on a background daemon thread and hands the results to a screen's
 * Handler. start creates the thread only once, and run calls poll every second. poll skips the
 * round until setHandler has supplied a handler, then reads the Wi-Fi gateway into Apps.gIpAddr,
 * sends "status" through request, and posts message 39 or 40. handler and context are volatile
 * because the main thread writes them and the poll thread reads them.
 */
package com.rennedor.nativelibs;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;

import com.rennedor.config.Apps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The device's command socket. Once a second it asks the device for its status and posts message
 * 39 (obj = battery percent, arg1 = status bits) while the device answers, or 40 when it does not,
 * to the handler set last.
 */
public class CmdSocket implements Runnable {
    // The device's command port: one request line, one reply line, then the connection closes.
    public static final int PORT = 6670;
    /**
     * In milliseconds; it bounds both the connect and the read, so one round takes at most about
     * twice this before the one-second sleep.
     */
    private static final int TIMEOUT = 800;
    // True when the last status reply held status bits.
    public static volatile boolean newEquipment;
    private volatile Handler handler;
    private volatile Context context;
    /**
     * Guarded by start's lock, so two start calls cannot create two threads.
     */
    private Thread thread;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Starts the poll once; a later call only changes the context that the Wi-Fi lease is read from.
     */
    public synchronized void start(Context context) {
        this.context = context.getApplicationContext();
        if (thread == null) {
            thread = new Thread(this, "CmdSocket");
            // As a daemon, this thread does not on its own keep the process's JVM running.
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public void run() {
        while (true) {
            poll();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the loop.
                return;
            }
        }
    }

    private void poll() {
        // Read once, so a setHandler call during the round cannot split one round between two
        // handlers.
        Handler target = handler;
        if (target == null) {
            return;
        }
        // The device is the Wi-Fi access point, so it is the gateway of the phone's lease.
        DhcpInfo dhcpInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        // A gateway of 0 means there is no lease, so gIpAddr becomes null; request then returns
        // null at once, which posts 40.
        Apps.gIpAddr = dhcpInfo == null || dhcpInfo.gateway == 0 ? null : Formatter.formatIpAddress(dhcpInfo.gateway);
        String reply = request(Apps.gIpAddr, "status");
        // Accepts "80" or "80 3", meaning one number optionally followed by a space and a second
        // number. Anything else, including an empty line or end of stream, counts as no answer.
        if (reply == null || !reply.matches("\\d+( \\d+)?")) {
            target.sendEmptyMessage(40);
            return;
        }
        String[] parts = reply.split(" ");
        // For "80 3", obj is the Integer 80 and arg1 is 3; for "80", arg1 stays 0 and newEquipment
        // becomes false.
        Message msg = target.obtainMessage(39, Integer.valueOf(parts[0]));
        newEquipment = parts.length > 1;
        if (newEquipment) {
            msg.arg1 = Integer.parseInt(parts[1]);
        }
        target.sendMessage(msg);
    }

    /**
     * Sends one request line to the device at ip and returns its reply line, or null when it does
     * not answer.
     */
    public static String request(String ip, String command) {
        if (ip == null) {
            return null;
        }
        // try-with-resources closes the socket on every path, including when connecting or reading
        // times out.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, PORT), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            OutputStream out = socket.getOutputStream();
            out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Only the first line is read; a reply slower than TIMEOUT throws
            // SocketTimeoutException, an IOException, and so gives null.
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
