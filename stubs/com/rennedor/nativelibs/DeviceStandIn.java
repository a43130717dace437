/*
 * Stand-in for the camera device: listens on the loopback address at the command port and answers
 * "status" and "boardinfo" from its arguments.
 * Run: java -cp target/classes com.rennedor.nativelibs.DeviceStandIn MODEL BATTERY [STATUS_BITS]
 * An empty MODEL answers "boardinfo" as a device without board info does.
 */
package com.rennedor.nativelibs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DeviceStandIn implements Runnable {
    private final String model;
    private final int battery;
    private final String statusBits;
    private final ServerSocket server;
    private final Thread thread = new Thread(this, "DeviceStandIn");

    public DeviceStandIn(String model, int battery, String statusBits) throws IOException {
        this.model = model;
        this.battery = battery;
        this.statusBits = statusBits;
        server = new ServerSocket(CmdSocket.PORT, 50, InetAddress.getLoopbackAddress());
        thread.start();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                String request = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                String reply;
                if ("status".equals(request)) {
                    reply = statusBits == null ? String.valueOf(battery) : battery + " " + statusBits;
                } else if ("boardinfo".equals(request) && !model.isEmpty()) {
                    reply = "{\"ssid_head\":\"JesHome-" + model + "\"}";
                } else {
                    reply = "error";
                }
                new PrintWriter(socket.getOutputStream(), true).println(reply);
            } catch (IOException e) {
                // closed, or the caller went away
            }
        }
    }

    /**
     * Returns once the port is free again.
     */
    public void close() throws IOException, InterruptedException {
        server.close();
        thread.join();
    }

    public static void main(String[] args) throws IOException {
        new DeviceStandIn(args[0], Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
    }
}
