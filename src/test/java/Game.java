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
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, LEFT_SOFT = -1, RIGHT_SOFT = -4;

    final Object midlet;
    final Class<?> canvas;

    private Game(Object midlet) throws Exception {
        this.midlet = midlet;
        canvas = Class.forName("GameCanvas", true, midlet.getClass().getClassLoader());
    }

    static Game start() throws Exception {
        Headless.main(new String[] {"--device", "org/microemu/device/default/keys.xml", "--propertiesjad",
                "target/game.jad", "--appclasspath", "target/classes", "Midlet"});
        Field contexts = MIDletBridge.class.getDeclaredField("midletContexts");
        contexts.setAccessible(true);
        Object found = null;
        for (Object midlet : ((Map<?, ?>) contexts.get(null)).keySet())
            if (midlet.getClass().getName().equals("Midlet") && MIDletBridge.getMIDletAccess(
                    (javax.microedition.midlet.MIDlet) midlet).getDisplayAccess() != null)
                found = midlet;
        return new Game(found);
    }

    /** A field of GameCanvas, or of another game class as "Class.field". */
    Object get(String name) throws Exception {
        Class<?> owner = canvas;
        if (name.indexOf('.') > 0) {
            owner = Class.forName(name.substring(0, name.indexOf('.')), true, canvas.getClassLoader());
            name = name.substring(name.indexOf('.') + 1);
        }
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : get("instance"));
    }

    void set(String name, Object value) throws Exception {
        Field field = canvas.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    Object call(String name, Object... args) throws Exception {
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
        return ((int[]) get("screenStack"))[(Integer) get("stackTop")];
    }

    /** Waits until the scene is on top, failing after ten seconds. */
    void waitForScene(int scene) throws Exception {
        for (int i = 0; i < 1000 && scene() != scene; i++)
            Thread.sleep(10);
        if (scene() != scene)
            throw new AssertionError("scene " + scene + " expected, top is " + scene());
    }

    /**
     * Presses and releases a key, held for a few frames; a frame counts at least 40 ms of game
     * time, so a hold of 60 ms stays under the 500 ms of game time after which a key repeats.
     */
    void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(60);
        display.keyReleased(keyCode);
        Thread.sleep(60);
    }

    void stop() throws Exception {
        Class.forName("Midlet", true, canvas.getClassLoader()).getMethod("destroyApp", boolean.class).invoke(midlet, true);
    }
}
