/*
 * Tests GameCanvas's key queue directly, without a running MIDlet. Keys are queued as masks with a
 * pressed flag and only take effect when updateKeys runs a frame. Phone.init sets up the emulator
 * device first, and each test clears the queue and fixes frameDelta at 40 ms, so hold times are
 * counted in frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class KeyQueueTest {
    /**
     * The mask keyToMask gives for the UP key code -59.
     */
    private static final int UP = 1 << 17;

    @Before
    public void setUp() throws Exception {
        Phone.init();
        GameCanvas.clearKeys();
        GameCanvas.frameDelta = 40;
    }

    private static void frame() {
        GameCanvas.updateKeys(true);
    }

    private static int newlyPressed() {
        // Bits set in this frame that were not set in the last one.
        return GameCanvas.keys & ~GameCanvas.prevKeys;
    }

    @Test
    public void pressIsNewOnlyInItsFirstFrameAndRepeatsWhileHeld() {
        GameCanvas.queueKey(GameCanvas.keyToMask(-59), 1);
        frame();
        assertEquals(UP, newlyPressed());
        assertTrue(GameCanvas.keyRepeat);
        frame();
        assertEquals(0, newlyPressed());
        assertEquals(UP, GameCanvas.keys);
        assertFalse(GameCanvas.keyRepeat);
        // Each frame adds 40 ms of holding; the loop and the one extra frame carry the hold past
        // the 500 ms repeat delay, so keyRepeat turns on again.
        for (int held = 80; held < 500; held += 40)
            frame();
        frame();
        assertTrue("repeats after 500 ms", GameCanvas.keyRepeat);
        GameCanvas.queueKey(GameCanvas.keyToMask(-59), 0);
        frame();
        assertEquals(0, GameCanvas.keys);
    }

    @Test
    public void pressAndReleaseInOneFrameShowTheKeyForThatFrameOnly() {
        GameCanvas.queueKey(GameCanvas.keyToMask(-59), 1);
        GameCanvas.queueKey(GameCanvas.keyToMask(-59), 0);
        // Even with press and release queued together, the key shows as new in the first frame and
        // is gone only in the next.
        GameCanvas.updateKeys(false);
        assertEquals(UP, newlyPressed());
        GameCanvas.updateKeys(false);
        assertEquals(0, GameCanvas.keys);
    }

    @Test
    public void unmappedKeyIsDropped() {
        assertEquals(0, GameCanvas.keyToMask('a'));
        GameCanvas.queueKey(GameCanvas.keyToMask('a'), 1);
        // An unmapped key gives mask 0, and queueKey adds nothing, so head and tail stay equal.
        assertEquals(GameCanvas.queueHead, GameCanvas.queueTail);
        frame();
        assertEquals(0, GameCanvas.keys);
    }
}
