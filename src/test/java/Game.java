/*
 * Runs the real game inside MicroEmulator for the tests. start launches the headless emulator, and
 * running then picks the newly started Midlet out of MIDletBridge's context map. From then on the
 * Game holds that MIDlet and the GameCanvas class taken from the MIDlet's own class loader. Every
 * read, write and call goes through reflection on that class, so it reaches the statics the
 * running game uses. Each key press is synchronised with the game's frame loop by polling the
 * canvas's keys field, and the wait methods poll fields in 10 ms steps.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game started the way the phone starts it: its MIDlet run by MicroEmulator (headless, memory
 * record stores) from the built classes with the suite's descriptor, under the emulator's MIDlet
 * class loader. Keys go in through the phone's display; the game's state is read back by name.
 */
final class Game {
    /**
     * Key codes as the emulator's display receives them; press maps each one through
     * GameCanvas.keyToMask, and tests pass digit and '*' keys as their char values.
     */
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, LEFT_SOFT = -1, RIGHT_SOFT = -4;

    final Object midlet;
    final Class<?> canvas;

    private Game(Object midlet) throws Exception {
        this.midlet = midlet;
        // Loaded and initialised through the MIDlet's class loader, so this Class and its static
        // fields are the ones the running game uses.
        canvas = Class.forName("GameCanvas", true, midlet.getClass().getClassLoader());
    }

    /** Starts the game, answers its sound question and opens the main menu's list. */
    static Game toMainMenu(boolean sound) throws Exception {
        Game game = start();
        // Scene 31 is where the sound question is asked; FIRE on the first answer turns sound on,
        // and the DOWN for sound=false picks the second answer.
        game.waitForScene(31);
        if (!sound)
            game.press(DOWN);
        game.press(FIRE);
        // Scene 1 is the main menu; the second FIRE opens its list, which mainMenuState 2 marks.
        game.waitForScene(1);
        game.press(FIRE);
        game.waitFor("mainMenuState", 2);
        return game;
    }

    static Game start() throws Exception {
        // Runs the emulator with the default device's keys, the suite's descriptor and the built
        // classes, naming Midlet as the class to start.
        Headless.main(new String[] {"--device", "org/microemu/device/default/keys.xml", "--propertiesjad",
                "target/game.jad", "--appclasspath", "target/classes", "Midlet"});
        return running(null);
    }

    /** Starts the game again on the same phone, which keeps its record stores. */
    Game restart() throws Exception {
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return running(midlet);
    }

    private static Game running(Object before) throws Exception {
        Field contexts = MIDletBridge.class.getDeclaredField("midletContexts");
        contexts.setAccessible(true);
        Object found = null;
        // Looks for a Midlet other than the previous instance that already has display access; if
        // several qualify, the last one seen wins, and if none does, the constructor throws on the
        // null midlet.
        for (Object midlet : ((Map<?, ?>) contexts.get(null)).keySet())
            if (midlet.getClass().getName().equals("Midlet") && midlet != before && MIDletBridge.getMIDletAccess(
                    (javax.microedition.midlet.MIDlet) midlet).getDisplayAccess() != null)
                found = midlet;
        return new Game(found);
    }

    /** A field of GameCanvas, or of another game class as "Class.field". */
    Object get(String name) throws Exception {
        Class<?> owner = canvas;
        // Only a dot after the first character counts, so "Actor.slots" splits into class Actor
        // and field slots, with the class loaded by the game's loader.
        if (name.indexOf('.') > 0) {
            owner = Class.forName(name.substring(0, name.indexOf('.')), true, canvas.getClassLoader());
            name = name.substring(name.indexOf('.') + 1);
        }
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // Static fields need no receiver; instance fields are read from the object held in
        // GameCanvas's instance field, fetched by a recursive call.
        return field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : get("instance"));
    }

    void set(String name, Object value) throws Exception {
        Field field = canvas.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is always null, so only static fields of GameCanvas can be set.
        field.set(null, value);
    }

    Object call(String name, Object... args) throws Exception {
        // Takes the first declared method whose name and argument count match; parameter types are
        // not compared, and invoke unboxes boxed arguments.
        for (Method method : canvas.getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null
                        : get("instance"), args);
            }
        throw new NoSuchMethodException(name);
    }

    /** The scene on top of the scene stack. */
    int scene() throws Exception {
        // screenStack holds scene ids, and stackTop indexes its top entry.
        return ((int[]) get("screenStack"))[(Integer) get("stackTop")];
    }

    /** Presses the key until the scene is on top, at most twenty times. */
    void pressUntil(int keyCode, int scene) throws Exception {
        // Checks before each press and sleeps 100 ms after it, so a scene change that takes a
        // moment is not overshot; waitForScene then fails if twenty presses did not get there.
        for (int i = 0; i < 20 && scene() != scene; i++) {
            press(keyCode);
            Thread.sleep(100);
        }
        waitForScene(scene);
    }

    /** Waits until a field holds the value, failing after ten seconds. */
    void waitFor(String field, Object value) throws Exception {
        // 1000 polls of 10 ms. The comparison uses equals on boxed values, so the type must match
        // the field: a byte field needs (byte) 3, and a short needs (short) 25.
        for (int i = 0; i < 1000 && !value.equals(get(field)); i++)
            Thread.sleep(10);
        if (!value.equals(get(field)))
            throw new AssertionError(field + " " + value + " expected, is " + get(field));
    }

    /** Waits until the scene is on top, failing after ten seconds. */
    void waitForScene(int scene) throws Exception {
        for (int i = 0; i < 1000 && scene() != scene; i++)
            Thread.sleep(10);
        if (scene() != scene)
            throw new AssertionError("scene " + scene + " expected, top is " + scene());
    }

    /** Presses and releases a key, each held until a frame of the game has taken it in. */
    void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
        // keyToMask gives the bit the game keeps in keys. Waiting for that bit to set and then
        // clear means a frame has taken in both the press and the release before the next key goes
        // in.
        int mask = (Integer) call("keyToMask", keyCode);
        display.keyPressed(keyCode);
        waitForKeys(mask, mask);
        display.keyReleased(keyCode);
        waitForKeys(mask, 0);
    }

    private void waitForKeys(int mask, int state) throws Exception {
        // Up to 200 polls of 10 ms, returning without failing if the state never comes; the extra
        // 20 ms lets the frame act on the key.
        for (int i = 0; i < 200 && ((Integer) get("keys") & mask) != state; i++)
            Thread.sleep(10);
        Thread.sleep(20);
    }

    void stop() throws Exception {
        // Ends the MIDlet through its own destroyApp(true), looking up Midlet with the game's
        // loader so that the method matches the instance.
        Class.forName("Midlet", true, canvas.getClassLoader()).getMethod("destroyApp", boolean.class).invoke(midlet, true);
    }
}
