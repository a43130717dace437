/*
 * Runs the app under Robolectric and, for about five seconds, prints the home screen's status,
 * battery, minutes and start-button texts whenever they change. Each pass idles the main looper so
 * that posted status messages reach the screen. The DeviceStandIn is created after the first pass,
 * so the screen starts with no device answering, and it is closed at the end.
 */
package com.rennedor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.rennedor.john.hdwifi.R;
import com.rennedor.nativelibs.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the app in Robolectric, switches the device stand-in on once the home
 * screen shows, and prints what the home screen shows as the device answers.
 * -Ddevice="MODEL BATTERY [STATUS_BITS]" sets the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The default "P5 80" means model P5 at 80 percent with no status bits; a third word adds
        // the bits.
        String[] device = System.getProperty("device", "P5 80").split(" ");
        Host.radiosOn();
        HomePagerActivity home = Host.launch();
        DeviceStandIn standIn = null;
        String shown = "";
        // 50 passes of 100 ms each give the roughly five-second run.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = "status: " + text(home, R.id.tv_tips) + " | battery: " + text(home, R.id.tv_battery)
                    + " | minutes: " + text(home, R.id.tv_min) + " | start button: " + text(home, R.id.tv_start);
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
            if (standIn == null) {
                standIn = new DeviceStandIn(device[0], Integer.parseInt(device[1]), device.length > 2 ? device[2] : null);
            }
            Thread.sleep(100);
        }
        standIn.close();
    }

    private static CharSequence text(HomePagerActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText();
    }
}
