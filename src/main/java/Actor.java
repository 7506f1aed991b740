/**
 * A character of the game world: the player (index 0) and the eight others, each drawn through its
 * sprite. In a location the player steps from cell to cell with the arrow keys (Input.keyMasks:
 * right, up, left, down), the target next to it is picked by GameCanvas.handleTap, and select walks
 * to that target and starts its activity (scene 11). The others stand where the location's table in
 * Input.tables puts them: (character, column, row) triples. The statics hold the registry of actors and the player's appearance: the part indices
 * (slots), part sheet ids (values), part colours (hues), colour indices (tags), skin colour
 * (colorIndex, colorSet), body set (mapIndex) and name (mapName).
 */
public class Actor {
    /**
     * Index 0 is the player; activeIndex picks the actor that refreshDepth moves and that setMode
     * treats as controlled.
     */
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
    public Widget sprite, resource, backWidget, builder, secondary, portrait, bubble, view, state;
    /**
     * One grid cell in each direction, in the order of Input.keyMasks: a column step is 8 px
     * across and 4 px down, and a row step is 8 px across and 4 px up, matching the cell formula
     * in place.
     */
    private static final int[] STEP_X = {8, 8, -8, -8}, STEP_Y = {4, -4, -4, 4};
    /**
     * level is -1 when the current location's table has no triple for this actor; shownX and
     * shownY hold the last position given to the sprite.
     */
    private int level, targetX, targetY, shownX, shownY;
    private boolean active, walking;
    private Actor partner;

    private Actor(int kind) {
        this.kind = kind;
        // Flag 2 starts set for everyone but the player, and refreshDepth recomputes it each
        // frame.
        setFlag(2, kind != 0);
        // resource starts as the same widget as sprite; reset points it back there.
        sprite = resource = new Widget();
        // The player's sprite is a figure holding the values and tags arrays that exist at
        // creation time.
        if (kind == 0)
            sprite.init(16572, values, null, tags, 0);
        else
            sprite.load(16572);
        secondary = new Widget(0x3FC4);
        backWidget = new Widget(0x40BC);
        builder = new Widget();
        portrait = new Widget(968);
        // The portrait frame follows the kind, so the player's is 87 and the last character's is
        // 95.
        portrait.setFrame(88 + kind - 1);
        view = sprite;
    }

    /** Creates the player and the eight characters at the given position. */
    public static void createActors(int x, int y) {
        actors = new Actor[9];
        for (int i = 0; i < actors.length; i++) {
            // All nine start at the same point; place later moves the others to their table cells.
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
        // The layer uses the appearance arrays with actionAllowed as its variant.
        layer.init(0x3CFC, values, null, tags, actionAllowed);
        return layer;
    }

    /** Pairs the character with its counterpart of the other body set. */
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

    /**
     * 0 idle, 1 pose, 2 placed at the start of a location, 3 walking to the target in currentTarget when
     * set in the location view (in an activity, 3 is only a pose).
     */
    public void setMode(int mode) {
        // Computed before the branches, so any other mode, or mode 3 outside the location view,
        // ends a walk.
        walking = mode == 3 && GameCanvas.inLocationView();
        if (mode == 2) {
            sprite.addToWorld();
            // The controlled actor keeps its current position; the others take the cell from the
            // table.
            if (this != actors[activeIndex])
                place();
        } else if (walking) {
            byte[] target = GameCanvas.currentTarget;
            // A second byte of 0 means the target is an actor indexed by the third byte; otherwise
            // the third byte indexes GameCanvas.panels.
            if (target[1] == 0) {
                targetX = actors[target[2]].posX;
                targetY = actors[target[2]].posY;
            } else {
                targetX = GameCanvas.panels[target[2]].x;
                targetY = GameCanvas.panels[target[2]].y;
            }
        }
    }

    private void place() {
        byte[] table = Input.tables[GameCanvas.currentLevel];
        level = -1;
        // The table is scanned in triples with no break, so a later triple for the same kind wins.
        // Triple (kind, 2, 1) gives posX = baseX + (1 << 3) = baseX + 8 and posY = baseY + (3 <<
        // 2) = baseY + 12.
        for (int i = 0; i + 2 < table.length; i += 3)
            if (table[i] == kind) {
                level = GameCanvas.currentLevel;
                posX = GameCanvas.baseX + (table[i + 1] - table[i + 2] << 3);
                posY = GameCanvas.baseY + (table[i + 1] + table[i + 2] << 2);
            }
        setFlag(2, level >= 0);
    }

    /** Steps the player one walkable cell per arrow press (and per key repeat); select uses the target. */
    private void control() {
        // Without key repeat only keys newly down this frame count; with it, every held key steps
        // again each frame.
        int pressed = GameCanvas.keys & (GameCanvas.keyRepeat ? -1 : ~GameCanvas.prevKeys);
        for (int d = 0; d < 4; d++)
            if ((pressed & Input.keyMasks[d]) != 0) {
                // A blocked step leaves the position unchanged, but the target is still picked
                // again from it.
                if (GameCanvas.isPixelWalkable(posX + STEP_X[d], posY + STEP_Y[d])) {
                    posX += STEP_X[d];
                    posY += STEP_Y[d];
                }
                GameCanvas.handleTap(posX, posY);
            }
        // A newly pressed key in this mask starts the walk, and only if a target has already been
        // picked.
        if ((GameCanvas.keys & ~GameCanvas.prevKeys & 0x208020) != 0 && GameCanvas.currentTarget != null)
            setMode(3);
    }

    /** Walks towards the target, two pixels a frame, and starts the activity within a cell of it. */
    private void walk() {
        int dx = targetX - posX, dy = targetY - posY;
        // Arrival means within 8 px across and 4 px down of the target, so dx = 10 keeps walking.
        if (Math.abs(dx) <= 8 && Math.abs(dy) <= 4) {
            walking = false;
            GameCanvas.instance.switchScene(11);
            return;
        }
        // x moves at most 2 px and y at most 1 px per frame, keeping the grid's 2:1 slope. With dx
        // = 20 and dy = -6, each frame moves +2, -1 until y arrives.
        posX += Math.max(-2, Math.min(2, dx));
        posY += Math.max(-1, Math.min(1, dy));
    }

    /** Sets the mode of the actor's state widget (0 morning, 1 evening, 2 showing, 3 plain). */
    public void setState(int mode) {
        // The state widget is created on first use with four modes.
        if (state == null)
            create(4);
        state.setMode(mode);
    }

    public void setPose(int pose) {
        sprite.setAnimation(pose);
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setVisible(int visible) {
        // Visible 0 sets widget flag 1, which drawAll skips.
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
        return walking;
    }

    /** The location the actor is in; a partner with the player (flag 256) is where the player is. */
    public int getLevel() {
        return hasFlag(256) ? actors[activeIndex].level : level;
    }

    public boolean isAt(int level) {
        return getLevel() == level;
    }

    public void stop() {
        walking = false;
        sprite.setAnimation(0);
    }

    public void reset() {
        stop();
        resource = sprite;
        // Only flags 4 and 128 are cleared; others such as 2 and 256 stay.
        flags &= ~(4 | 128);
    }

    public void release() {
        sprite.release();
    }

    /**
     * Runs the actor's frame in the location view: the player walks or takes keys while the view is
     * on top, and an actor in the location joins the drawables.
     */
    public void refreshDepth() {
        // Only the controlled actor moves, and its level follows the current location every frame.
        if (this == actors[activeIndex]) {
            level = GameCanvas.currentLevel;
            if (walking)
                walk();
            else if (!frozen && GameCanvas.inLocationView())
                control();
        }
        boolean here = getLevel() == GameCanvas.currentLevel;
        // Flag 2 is set only for actors other than the controlled one that are in this location.
        setFlag(2, here && this != actors[activeIndex]);
        // The sprite is moved only when the position has changed.
        if (posX != shownX || posY != shownY)
            sprite.setPosition(shownX = posX, shownY = posY);
        sprite.setFlag(1, !here);
        if (here)
            GameCanvas.sortedActors[GameCanvas.actorCount++] = this;
    }

    /** The next message queued for this character, formatted, or null when there is none. */
    public String nextText() {
        // A negative slot means no message is queued for this kind.
        int slot = GameCanvas.findMessage(kind);
        if (slot < 0)
            return null;
        String text = GameCanvas.formatText(GameCanvas.getStringResource(GameCanvas.messageTextIds[slot]), kind,
                GameCanvas.messageArgs[slot], 0);
        // The message is removed after formatting, so each one is returned only once.
        GameCanvas.removeMessage(slot);
        return text;
    }
}
