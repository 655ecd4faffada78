package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the MIDlet from the JAD in MicroEmulator's headless host, with its record stores in
 * memory, and then runs its frames by hand in place of the frame timer, as FrameTimerTask does:
 * processFrame, then paint. The game's classes come from MicroEmulator's MIDlet class loader, so
 * they are reached by reflection.
 */
final class Host {
    /**
     * Key codes as the game's keyPressed and keyReleased receive them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final Common common;
    Object midlet;
    Object game;
    private Object graphics;

    Host() throws Exception {
        this("monkeyapp.jad");
    }

    Host(String jad) throws Exception {
        // The Headless object is made only for its Common emulator, which is read from a private
        // field.
        common = (Common) field(new Headless(), "emulator");
        // Record stores are kept in memory.
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "com.ea.nfsmw2.MonkeyApp", "--propertiesjad",
                jad));
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
                false), J2SEDevice.class);
        // A 176x220 off-screen image gives paint a Graphics to draw on.
        graphics = Image.createImage(176, 220).getGraphics();
        start();
    }

    /** Starts the MIDlet again on the same record stores, as a player restarting it. */
    void start() throws Exception {
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // The singleton's frame timer is cancelled below, so only frames this class runs move the
        // game.
        game = type("FixedMath").getMethod("getInstance").invoke(null);
        ((Timer) field(game, "timerInstance")).cancel();
        // the same opponents every run
        set(game, "random", new java.util.Random(1));
        Thread.sleep(50);
    }

    /** Waits until the display has run the events queued so far, and those they queue in turn. */
    void settle() throws Exception {
        final Display display = Display.getDisplay((MIDlet) midlet);
        final CountDownLatch done = new CountDownLatch(1);
        // The outer call runs after the events already queued, and the inner one after any events
        // those queue.
        display.callSerially(() -> display.callSerially(done::countDown));
        // The result of await is ignored, so after one second settle returns even if the events
        // have not run.
        done.await(1, TimeUnit.SECONDS);
    }

    void stop() throws Exception {
        MIDletBridge.getMIDletAccess((MIDlet) midlet).destroyApp(true);
    }

    Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass("unnamed." + name);
    }

    static Object field(Object owner, String name) throws Exception {
        // A Class as owner means a static field, read with a null receiver.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field found = null;
        // The nearest class declaring the name wins, so a subclass field hides one of the same
        // name above it.
        for (; found == null && type != null; type = type.getSuperclass()) {
            for (Field f : type.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    found = f;
                }
            }
        }
        // With no such field anywhere in the chain, found is still null here and this line throws
        // NullPointerException.
        found.setAccessible(true);
        return found.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // Unlike field, this looks only at the object's own class and cannot set a static field.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Calls the method of that name whose parameter count matches. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                // Methods are matched by name and argument count only; of two overloads with equal
                // counts, whichever getDeclaredMethods lists first is called.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof Class ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    int mode() throws Exception {
        // mode is a byte field; the Byte is unboxed and widened to int.
        return (Byte) field(game, "mode");
    }

    /**
     * The game's clock advances only by ms, so each test chooses the time a frame takes.
     */
    void frame(int ms) throws Exception {
        call(game, "processFrame", ms);
        call(game, "paint", graphics);
    }

    void frames(int count, int ms) throws Exception {
        for (int i = 0; i < count; i++) {
            frame(ms);
        }
    }

    /** A key pressed and released within one frame. */
    void press(int key) throws Exception {
        // Both events are queued before the frame, so the game sees press and release within one
        // frame.
        call(game, "keyPressed", key);
        call(game, "keyReleased", key);
        frame(50);
    }

    void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    void hold(int key, boolean down) throws Exception {
        // No frame runs, so the event waits in the key queue until the next frame.
        call(game, down ? "keyPressed" : "keyReleased", key);
    }

    /** Text of id in the current language. */
    String text(int id) throws Exception {
        return call(type("FixedMath"), "getText", id).toString();
    }

    /** A first start through the main menu into the race, past its countdown. */
    static Host inRace(int car, int world, int level) throws Exception {
        Host host = new Host();
        host.toMainMenu();
        host.pickRace(car, world, level);
        // 31 frames of 100 ms each give 3100 ms of race time.
        host.frames(31, 100);
        return host;
    }

    /**
     * From the main menu through the car list (car steps to the right), the world list and the
     * level list into the race, and waits for its loading.
     */
    void pickRace(int car, int world, int level) throws Exception {
        press(FIRE);
        for (int i = 0; i < car; i++) {
            press(RIGHT);
        }
        press(FIRE);
        for (int i = 0; i < world; i++) {
            press(DOWN);
        }
        press(FIRE);
        startLevel(level);
    }

    /** From the level list into the race, and waits for its loading. */
    void startLevel(int level) throws Exception {
        for (int i = 0; i < level; i++) {
            press(DOWN);
        }
        press(FIRE);
        awaitLoad();
    }

    void awaitLoad() throws Exception {
        Object race = field(game, "animator");
        // Waits at most 100 × 20 ms = 2 s and then goes on even if loading has not completed.
        for (int i = 0; i < 100 && !(Boolean) call(race, "completed"); i++) {
            Thread.sleep(20);
        }
        frame(100);
    }

    /**
     * Drives as a player: full throttle, steering round the cars ahead and back towards the middle of the road, until the
     * race leaves screen 0 or the frames run out.
     */
    void drive(int maxFrames) throws Exception {
        hold(UP, true);
        int steering = 0;
        for (int i = 0; i < maxFrames && mode() == 0; i++) {
            Object race = field(game, "animator");
            Object player = field(race, "player");
            int x = (Integer) field(player, "x");
            int target = 0;
            // The last free lane wins, so the middle is preferred, then −52000 over 52000; if none
            // is free, target stays 0.
            for (int lane : new int[] {52000, -52000, 0}) {
                boolean free = true;
                for (Object other : (Object[]) field(race, "racers")) {
                    int ahead = (Integer) field(other, "z") - (Integer) field(player, "z");
                    // A racer blocks a lane only if it is ahead by 1 to 15 << 16 = 983040 in z and
                    // within 24000 of the lane in x.
                    free &= other == player || ahead <= 0 || ahead > 15 << 16 || Math.abs((Integer) field(other, "x") - lane) > 24000;
                }
                target = free ? lane : target;
            }
            // The 6000-wide dead band on each side of the target stops the steering flicking
            // between LEFT and RIGHT every frame.
            int wanted = x > target + 6000 ? LEFT : x < target - 6000 ? RIGHT : 0;
            // Key events are sent only when the steering changes, so a direction stays held across
            // frames instead of being pressed again.
            if (wanted != steering) {
                if (steering != 0) {
                    hold(steering, false);
                }
                if (wanted != 0) {
                    hold(wanted, true);
                }
                steering = wanted;
            }
            frame(100);
        }
        // Every key is released so that none stays held into the results or later menus.
        hold(UP, false);
        if (steering != 0) {
            hold(steering, false);
        }
        frame(100);
    }

    /** From a first start to the main menu: the first language, sound off, the splash chain. */
    void toMainMenu() throws Exception {
        if (mode() == 30) {
            press(FIRE);
        }
        press(RIGHT_SOFT);
        // The splash counts each long frame in full, so three 3100 ms frames give the splash chain
        // 9300 ms.
        frames(3, 3100);
    }
}
