/**
 * A character of the game world: the player (index 0) and the eight others, each drawn through its
 * sprite. The statics hold the registry of actors and the player's appearance: the part indices
 * (slots), part sheet ids (values), part colours (hues), colour indices (tags), skin colour
 * (colorIndex, colorSet), body set (mapIndex) and name (mapName).
 */
public class Actor {
    public static Actor[] actors;
    public static int activeIndex;
    public static int mode;
    public static long roundStartTime, roundEndTime;
    public static boolean dirty, paused, frozen, morning, evening, showing;
    public static byte[] slots, tags, colorSet;
    public static int[] values, hues;
    public static int colorIndex, mapIndex;
    public static String mapName;

    public int kind, posX, posY, slot, height, pageIndex, progress, goal, actionAllowed, flags;
    public boolean locked, repaint, finished;
    public Widget sprite, resource, backWidget, builder, primary2, secondary, widget, portrait, bubble, view, state;
    private int level, pose, visible;
    private boolean active;
    private Actor partner;

    private Actor(int kind) {
        this.kind = kind;
        sprite = resource = widget = primary2 = new Widget();
        if (kind == 0)
            sprite.init(16572, values, null, tags, 0);
        else
            sprite.load(16572);
        secondary = new Widget(0x3FC4);
        backWidget = new Widget(0x40BC);
        builder = new Widget();
        portrait = new Widget(968);
        portrait.setFrame(88 + kind - 1);
        view = sprite;
    }

    /** Creates the player and the eight characters at the given position. */
    public static void createActors(int x, int y) {
        actors = new Actor[9];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor(i);
            actors[i].posX = x;
            actors[i].posY = y;
        }
        activeIndex = 0;
    }

    /** Creates the actor's state widget with this many modes. */
    public void create(int modes) {
        state = new Widget();
        state.rows = modes;
    }

    public Widget createLayer() {
        Widget layer = new Widget();
        layer.init(0x3CFC, values, null, tags, actionAllowed);
        return layer;
    }

    public void link(Actor other) {
        partner = other;
        other.partner = this;
    }

    public void attachTo(Actor other) {
        sprite.setPosition(other.sprite.x, other.sprite.y);
    }

    public void setFlag(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public void setMode(int mode) {
        pose = mode;
        if (mode == 2)
            sprite.addToWorld();
    }

    public void setState(int state) {
        setMode(state);
    }

    public void setPose(int pose) {
        this.pose = pose;
        sprite.setAnimation(pose);
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setVisible(int visible) {
        this.visible = visible;
        sprite.setFlag(1, visible == 0);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /** Busy while walking to a target. */
    public boolean isBusy() {
        return pose == 3;
    }

    public int getLevel() {
        return level;
    }

    public boolean isAt(int level) {
        return this.level == level;
    }

    public void stop() {
        pose = 0;
        sprite.setAnimation(0);
    }

    public void reset() {
        stop();
        resource = sprite;
        flags &= ~(4 | 128);
    }

    public void release() {
        sprite.release();
    }

    /** Puts the actor among the drawables of the location when it is there. */
    public void refreshDepth() {
        if (level == GameCanvas.currentLevel && !sprite.hasFlag(1))
            GameCanvas.commands[GameCanvas.actorCount++] = this;
    }

    /** The next message queued for this character, formatted, or null when there is none. */
    public String nextText() {
        int slot = GameCanvas.findMessage(kind);
        if (slot < 0)
            return null;
        String text = GameCanvas.formatText(GameCanvas.getStringResource(GameCanvas.entityY[slot]), kind,
                GameCanvas.entityData[slot], 0);
        GameCanvas.removeMessage(slot);
        return text;
    }
}
