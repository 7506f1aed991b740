/*
 * Sets up MicroEmulator's default device once per JVM, with memory record stores, for tests that
 * use GameCanvas without a running MIDlet.
 */
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Sets up MicroEmulator's default phone, so the game's classes can use fonts and images. */
final class Phone {
    private static boolean ready;

    static synchronized void init() throws Exception {
        // Later calls return at once; initParams reaches the Common inside a fresh Headless
        // through its private emulator field.
        if (ready)
            return;
        Headless headless = new Headless();
        java.lang.reflect.Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        ((Common) emulator.get(headless)).initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        ready = true;
    }
}
