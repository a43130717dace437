/*
 * Starts the device poll once, when the process's application object is created, and keeps static
 * fields that the poll and the screens read and write across activities.
 */
package com.rennedor.config;

import android.app.Application;

import com.rennedor.nativelibs.CmdSocket;

/**
 * The application: holds the state that the screens share with the device link.
 */
public class Apps extends Application {
    // Created with the class, so a screen can set its handler before onCreate has run.
    public static CmdSocket cmdSocket = new CmdSocket();
    // The device's address, read by cmdSocket before each poll.
    public static String gIpAddr;
    public static boolean mLowPower10;
    public static boolean mCharging;
    // Messages 40 since the home screen last reset it, which it does at the tenth.
    public static int mReturnHome;

    @Override
    public void onCreate() {
        super.onCreate();
        // The poll runs for the life of the process but sends nothing until a screen calls
        // setHandler.
        cmdSocket.start(this);
    }
}
