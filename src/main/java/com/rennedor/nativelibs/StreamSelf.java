/*
 * Two static ints of shared state, which the tests expect a lost connection to reset to zero.
 */
package com.rennedor.nativelibs;

/**
 * The state of the device's stream; a new connection starts it afresh.
 */
public class StreamSelf {
    public static int version;
    public static int index;
}
