/** Key masks of the four walking directions and the key tables read from resource 66. */
public class Input {
    /**
     * Indexed by direction; Actor.control tests each mask against the pressed keys.
     */
    public static int[] keyMasks;
    public static byte[][] tables;
}
