/*
 * Holds only a log tag constant and defines no behaviour.
 */
package com.rennedor.config;

public class AlbumNotifyHelper {
    public static final String TAG = "AlbumNotifyHelper";
}
