/*
 * Tests under Robolectric how the home screen shows what the device reports. Either the
 * DeviceStandIn answers the real CmdSocket poll, or status() hands message 39 straight to the
 * screen's private handler. After each test the device is switched off and the default locale
 * reset, because later tests share both. Side effects are checked by reading the screen's statics,
 * the Apps and StreamSelf fields, and the SwitchConfig preferences.
 */
package com.rennedor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.rennedor.config.Apps;
import com.rennedor.config.SwitchConfig;
import com.rennedor.john.hdwifi.R;
import com.rennedor.nativelibs.CmdSocket;
import com.rennedor.nativelibs.DeviceStandIn;
import com.rennedor.nativelibs.StreamSelf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only one DeviceStandIn is live at a time, because device() closes the old one before making
     * another.
     */
    private DeviceStandIn device;

    @After
    public void switchDeviceOff() throws Exception {
        device(null, 0, null);
        // minutesLeftByModelFamily changes the default locale, so it is put back here.
        Locale.setDefault(Locale.US);
    }

    /** Switches the device stand-in to another model, or off when model is null. */
    private void device(String model, int battery, String bits) throws Exception {
        if (device != null) {
            device.close();
        }
        device = model == null ? null : new DeviceStandIn(model, battery, bits);
    }

    private HomePagerActivity home() {
        Host.radiosOn();
        HomePagerActivity home = Host.launch();
        // Set after the launch, which may hand messages to an earlier test's screen.
        HomePagerActivity.index1 = 0;
        return home;
    }

    private static String text(HomePagerActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Hands the screen what the command socket posts until done, for 5 s at most. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms give the 5 s limit, and the loop stops as soon as done holds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Message 39 as the command socket sends it, handled at once. */
    private static void status(HomePagerActivity home, int battery, Integer bits) throws Exception {
        // The handler field is private, so it is reached by reflection; dispatchMessage then runs
        // the message at once on this thread instead of queuing it.
        Field field = HomePagerActivity.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(home);
        // Set the way poll sets it for a reply with or without status bits.
        CmdSocket.newEquipment = bits != null;
        Message msg = handler.obtainMessage(39, battery);
        msg.arg1 = bits == null ? 0 : bits;
        handler.dispatchMessage(msg);
    }

    private String storedModel() {
        return app.getSharedPreferences("SwitchConfig", Context.MODE_PRIVATE).getString("WifiName", null);
    }

    @Test
    public void answeringDeviceShowsConnectedBatteryMinutesAndCountsOnce() throws Exception {
        device("P5", 80, null);
        HomePagerActivity home = home();
        // index1 leaves 0 once the screen has handled the device's reply.
        idleUntil(() -> HomePagerActivity.index1 != 0);
        assertEquals("Connected", text(home, R.id.tv_tips));
        assertEquals(app.getColor(R.color.green1), ((TextView) home.findViewById(R.id.tv_tips)).getCurrentTextColor());
        assertEquals("Start", text(home, R.id.tv_start));
        assertEquals("80%", text(home, R.id.tv_battery));
        // 80 percent on a P5 gives 72 minutes; in minutesLeftByModelFamily, 50 percent gives 46
        // and, in boardInfoNotJsonOrMissing, 100 gives 90.
        assertEquals("72 min", text(home, R.id.tv_min));
        assertEquals("JesHome-P5", storedModel());
        assertEquals(6, HomePagerActivity.index1);
        // The connection count is expected only after a further second, so the test waits and
        // idles again.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, SwitchConfig.readSSid(app));
    }

    @Test
    public void tenthUnansweredPollShowsNotConnected() throws Exception {
        device("P5", 80, null);
        HomePagerActivity home = home();
        idleUntil(() -> text(home, R.id.tv_tips).equals("Connected"));
        device(null, 0, null);
        // Nonzero values, so the final check shows that the lost connection cleared them.
        StreamSelf.version = 3;
        StreamSelf.index = 4;
        // Starting at 8, the first unanswered poll takes it to 9 while the screen still reads
        // Connected, and the next one is the tenth, which shows Not connected and resets it.
        Apps.mReturnHome = 8;
        idleUntil(() -> Apps.mReturnHome != 8);
        assertEquals("Connected", text(home, R.id.tv_tips));
        idleUntil(() -> text(home, R.id.tv_tips).equals("Not connected"));
        assertEquals("Not connected", text(home, R.id.tv_tips));
        assertEquals("Connect", text(home, R.id.tv_start));
        assertEquals("— —", text(home, R.id.tv_battery));
        assertEquals("— —", text(home, R.id.tv_min));
        // All three are expected to be zero after the tenth unanswered poll.
        assertEquals(0, StreamSelf.version + StreamSelf.index + Apps.mReturnHome);
    }

    @Test
    public void minutesLeftByModelFamily() throws Exception {
        // model, language, status bits ("-" for none), battery, minutes
        String[][] cases = {{"P5", "en", "-", "50", "46"}, {"P4", "zh", "-", "100", "30"}, {"P4", "en", "-", "100", "65"},
                {"N1", "en", "-", "50", "22"}, {"T1", "en", "-", "100", "65"}, {"P1", "en", "-", "19", "14"},
                {"H5Pro", "en", "0", "100", "90"}, {"P4", "zh", "0", "19", "14"}, {"P4", "zh", "0", "100", "50"},
                {"T1", "en", "0", "100", "45"}, {"P2", "en", "0", "100", "65"}};
        for (String[] c : cases) {
            Integer bits = c[2].equals("-") ? null : Integer.valueOf(c[2]);
            device(c[0], 1, bits == null ? null : c[2]);
            // The language changes the result for some models: the P4 at 100 percent gives 30
            // minutes in zh but 65 in en.
            Locale.setDefault(new Locale(c[1]));
            HomePagerActivity home = home();
            status(home, Integer.parseInt(c[3]), bits);
            // The failure message names the case, for example "P4 zh - 100 30".
            assertEquals(String.join(" ", c), c[4] + " min", text(home, R.id.tv_min));
        }
    }

    @Test
    public void statusBitsChargingFullAndLowPower() throws Exception {
        device("P5", 50, "0");
        HomePagerActivity home = home();
        // Status bits 1 show Charging in both fields, and bits 3 then show Fully charged.
        status(home, 50, 1);
        assertEquals("Charging", text(home, R.id.tv_battery));
        assertEquals("Charging", text(home, R.id.tv_min));
        assertFalse(Apps.mCharging);
        status(home, 50, 3);
        assertEquals("Fully charged", text(home, R.id.tv_battery));
        Apps.mLowPower10 = false;
        // Bits 8 leave the percentage shown and are expected to set mCharging; bits 0 at 50
        // percent then set mLowPower10.
        status(home, 50, 8);
        assertEquals("50%", text(home, R.id.tv_battery));
        assertTrue(Apps.mCharging);
        assertFalse(Apps.mLowPower10);
        status(home, 50, 0);
        assertTrue(Apps.mLowPower10);
    }

    @Test
    public void boardInfoNotJsonOrMissing() throws Exception {
        device("P5", 100, null);
        HomePagerActivity home = home();
        status(home, 100, null);
        assertEquals("90 min", text(home, R.id.tv_min));

        // Not JSON: asked once, the stored model falls back, the shown one stays.
        device("", 100, null);
        // Reset so that the count reflects only the next status.
        HomePagerActivity.index1 = 0;
        status(home, 100, null);
        assertEquals(1, HomePagerActivity.index1);
        assertEquals("JesHome-P1", storedModel());
        assertEquals("90 min", text(home, R.id.tv_min));

        // No answer: asked again with the next status.
        device(null, 0, null);
        HomePagerActivity.index1 = 0;
        // With the preferences cleared, the check below shows that the fallback model is written
        // again even when nothing answers.
        app.getSharedPreferences("SwitchConfig", Context.MODE_PRIVATE).edit().clear().commit();
        status(home, 100, null);
        // index1 stays 0 because nothing answered, so the next status asks again.
        assertEquals(0, HomePagerActivity.index1);
        assertEquals("JesHome-P1", storedModel());
    }
}
