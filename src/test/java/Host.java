/*
 * Starts MicroEmulator once per JVM without a window, so the game's MIDP calls find a device,
 * display, fonts and record store. The context serves resources from the test classpath and keeps
 * each platformRequest URL in requestedUrl. The descriptor gets an info URL and a version, which
 * the demo screen and the about credits read. Records live in memory only.
 */
import java.io.InputStream;
import java.util.ArrayList;

import org.microemu.DisplayComponent;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.EmulatorContext;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator set up headless, as its Headless launcher does, with records kept in memory, the
 * .jad's address of the full game, and the host's answer to platformRequest kept for the tests.
 */
final class Host {
    static String requestedUrl;
    private static Common emulator;

    static synchronized void start() {
        // Every Driver calls start, but the emulator is set up only on the first call;
        // synchronized stops two callers from both passing this check.
        if (emulator != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through Host's class, so they come from the classpath
                // the tests run on.
                return Host.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requestedUrl = url;
                // Returning false tells the MIDlet it need not exit before the request is handled;
                // the URL stays in requestedUrl for assertions.
                return false;
            }
        };
        emulator = new Common(context) {
            {
                // This instance initializer of the anonymous subclass fills the descriptor
                // attributes right after Common's constructor, before initParams runs.
                jad.getMainAttributes().putValue("MIDlet-Info-URL", "http://localhost/full-game");
                jad.getMainAttributes().putValue("MIDlet-Version", "1.0.0");
            }
        };
        ArrayList<String> params = new ArrayList<String>();
        params.add("--rms");
        // The memory record store writes nothing to disk.
        params.add("memory");
        // A default device entry with J2SEDevice as its class; start must finish before any
        // GameMIDlet exists, which is why Driver's constructor calls it first.
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
    }
}
