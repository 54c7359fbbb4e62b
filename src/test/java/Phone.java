import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** The large 240x320 phone of MicroEmulator, headless, driving GameMIDlet frame by frame. */
public final class Phone
{
    static Common common;
    static GameMIDlet midlet;
    static ChessCanvas canvas;
    static Image screen;

    static synchronized void boot() {
        if (common != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return Phone.class.getResourceAsStream(n); }
            public boolean platformRequest(String u) { return false; }
        };
        common = new Common(context);
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "memory"})),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        MIDletBridge.setCurrentMIDlet(common.getLauncher());
        screen = Image.createImage(240, 320);
    }

    /** Starts the MIDlet on an empty record store and stops its frame thread so tests feed frames. */
    static ChessCanvas start() {
        return start(new MemoryRecordStoreManager());
    }

    /** Starts on a record store kept in dir, which a later start reads back. */
    static ChessCanvas start(final File dir) {
        return start(new FileRecordStoreManager() {
            protected File getSuiteFolder() { return dir; }
        });
    }

    private static ChessCanvas start(RecordStoreManager store) {
        boot();
        if (midlet != null) {
            midlet.running = false;
            MIDletBridge.setCurrentMIDlet(common.getLauncher());
        }
        store.init(common);
        common.setRecordStoreManager(store);
        ChessCanvas.currentState = ChessCanvas.STATE_LOGO_1;
        ChessCanvas.selectedIndex = 0;
        ChessCanvas.animFrame = 0;
        ChessCanvas.paused = false;
        ChessCanvas.messageActive = false;
        ChessCanvas.textPosition = 0;
        ChessCanvas.chapter = 0;
        ChessCanvas.unlockedLevel = 0;
        ChessCanvas.musicOn = true;
        ChessCanvas.hintsOn = true;
        ChessCanvas.selectPrimary = true;
        GameEngine.phase = GameEngine.PHASE_NONE;
        SpriteManager.clearAll();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new GameMIDlet();
        try {
            MIDletBridge.getMIDletAccess(midlet).startApp();
            midlet.running = false;
            // the emulator shows the canvas on its own thread; let that and the last frame end first
            for (int i = 0; i < 200 && !midlet.canvas.isShown(); i++) {
                Thread.sleep(25);
            }
            Thread.sleep(250);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        MIDletBridge.setThreadMIDletContext(null);
        canvas = midlet.canvas;
        canvas.serviceRepaints();
        return canvas;
    }

    static void frames(int n) {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
        }
    }

    /** A key pressed and released, then one frame. */
    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        frames(1);
    }

    static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /** From the start to the main menu: the intro screens and the opening, then a key. */
    static void toMainMenu() {
        frames(115);
        key(ChessCanvas.KEY_FIRE);
    }

    static int rgb(int x, int y) {
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    /** Main menu -> start game -> mode -> start-or-load -> slot, confirmed; leaves the name grid or the loading screen. */
    static void openSlot(int mode, int slot) {
        key(ChessCanvas.KEY_FIRE);
        frames(1);
        for (int i = 0; i < mode; i++) {
            key(ChessCanvas.KEY_DOWN);
        }
        key(ChessCanvas.KEY_FIRE);
        key(ChessCanvas.KEY_FIRE);
        for (int i = 0; i < slot; i++) {
            key(ChessCanvas.KEY_DOWN);
        }
        key(ChessCanvas.KEY_FIRE);
        key(ChessCanvas.KEY_UP);
        key(ChessCanvas.KEY_FIRE);
    }

    /** Picks one glyph as the name and goes on from the name grid. */
    static void nameAndGo() {
        key(ChessCanvas.KEY_FIRE);
        key(ChessCanvas.KEY_SOFT_LEFT);
    }

    /** Runs frames until the state is reached, at most n. */
    static boolean until(byte state, int n) {
        for (int i = 0; i < n && ChessCanvas.currentState != state; i++) {
            frames(1);
        }
        return ChessCanvas.currentState == state;
    }
}
