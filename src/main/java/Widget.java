/*
 * One class covers sheets, figures, level panels and fonts. A static world list holds the widgets
 * added by addToWorld or readFrom. drawAll sorts that list by depth in place and paints every
 * widget not hidden by flag 1. Frames load from the Archive on the first draw; load, setLayer,
 * init and release discard them, so the next draw loads them again. All text uses one small
 * proportional platform font in the colour chosen by the font init, and drawWrapped both measures
 * and splits text into pages.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Something the game draws: a sprite sheet from the Archive, a figure composed of part sheets, a
 * panel of a location, or a text font. A sheet is a PNG whose frames are square cells side by
 * side. Panels read from a level and actor sprites are kept in the world list, which updateAll
 * advances and drawAll paints by depth.
 */
public class Widget {
    /**
     * Indexed by the variant in the font form of init.
     */
    private static final int[] FONT_COLORS = {0x000000, 0x303030, 0xFFFFFF, 0x808080};
    /**
     * The list doubles when full, and drawAll reorders it in place.
     */
    private static Widget[] world = new Widget[64];
    private static int worldCount;

    public int x, y, offsetX, offsetY, depth, flags, kind, index, alpha = 255, delay, keyValue, value,
            rows, height, mode, animMode;
    public byte[] data, bounds, extraData;
    public byte flagA, flagB, flagC;
    public Image[] frames;
    /**
     * A sheetId of -1 gives no frames; layer is added to the sheet id to pick the archive entry; a
     * fontColor of -1 draws in black.
     */
    private int sheetId = -1, layer, fontColor = -1;
    private int[] partIds;
    private byte[] colors;

    public Widget() {
    }

    public Widget(int id) {
        sheetId = id;
    }

    /** A copy of sheet id drawn through a colour map (the grey sheet of the menus). */
    public Widget(int id, Object unused, Object unused2, byte[] map) {
        this(id);
        colors = map;
    }

    public static void updateAll() {
        for (int i = 0; i < worldCount; i++)
            world[i].update();
    }

    /** Paints the world list from the lowest depth up, leaving out hidden widgets (flag 1). */
    public static void drawAll(Graphics g, int layer) {
        // Insertion sort is stable, so equal depths keep their previous order, and it stays cheap
        // when the order barely changes between frames.
        for (int i = 1; i < worldCount; i++)
            for (int j = i; j > 0 && world[j - 1].depth > world[j].depth; j--) {
                Widget w = world[j];
                world[j] = world[j - 1];
                world[j - 1] = w;
            }
        for (int i = 0; i < worldCount; i++)
            if (!world[i].hasFlag(1))
                world[i].draw(g);
    }

    /** The target bar is drawn by the location view itself; nothing more is kept for it. */
    public static void setCaption(String text) {
    }

    public static int lineCount(String text) {
        int lines = 1;
        // Counts '|' separators plus one: "a|b|c" gives 3, and an empty string gives 1.
        for (int i = text.indexOf('|'); i >= 0; i = text.indexOf('|', i + 1))
            lines++;
        return lines;
    }

    void addToWorld() {
        // A widget already in the list is not added twice.
        for (int i = 0; i < worldCount; i++)
            if (world[i] == this)
                return;
        if (worldCount == world.length) {
            Widget[] grown = new Widget[worldCount * 2];
            System.arraycopy(world, 0, grown, 0, worldCount);
            world = grown;
        }
        world[worldCount++] = this;
    }

    public void release() {
        for (int i = 0; i < worldCount; i++)
            if (world[i] == this) {
                // The last widget moves into the freed slot, so the list order changes.
                world[i] = world[--worldCount];
                world[worldCount] = null;
            }
        // Dropping the frames makes a later draw load them again.
        frames = null;
    }

    public void loadFrames() {
        if (sheetId < 0) {
            frames = new Image[0];
            return;
        }
        // The archive entry is the sheet id plus the layer.
        Archive entry = Archive.open(sheetId + layer);
        entry.load();
        if (entry.data == null) {
            frames = new Image[0];
            return;
        }
        Image sheet = Image.createImage(entry.data, 0, entry.data.length);
        // Frames are squares as tall as the sheet: 96×32 gives 3 frames, a sheet narrower than it
        // is tall gives one frame (the whole sheet), and any leftover width is ignored.
        int size = sheet.getHeight();
        frames = new Image[Math.max(1, sheet.getWidth() / size)];
        if (frames.length == 1)
            frames[0] = sheet;
        else
            for (int i = 0; i < frames.length; i++)
                frames[i] = Image.createImage(sheet, i * size, 0, size, size, 0);
    }

    public void load(int id) {
        sheetId = id;
        frames = null;
    }

    public void setLayer(int layer) {
        this.layer = layer;
        frames = null;
    }

    /** A figure: the template sheet id with three part sheets and their colour indices. */
    public void init(int id, int[] parts, Object unused, byte[] colorIndices, int variant) {
        sheetId = id;
        partIds = parts;
        colors = colorIndices;
        mode = variant;
        frames = null;
    }

    /** A text font: variant 0 black, 1 dark, 2 white, 3 grey. */
    public void init(int fontId, int variant) {
        sheetId = fontId;
        // The variant indexes FONT_COLORS, so only 0 to 3 are valid.
        fontColor = FONT_COLORS[variant];
    }

    public void apply(byte[] palette) {
        colors = palette;
    }

    public void setPart(int part, int id, byte color) {
        if (partIds == null)
            partIds = new int[3];
        partIds[part] = id;
        // The colour is passed as both arguments; setPartColor stores only the first.
        setPartColor((byte) part, color, color);
    }

    public void setSkin(byte color) {
        setPartColor((byte) 1, color, color);
    }

    public void setPartColor(byte part, byte color, byte skin) {
        if (colors == null)
            colors = new byte[4];
        if (part < colors.length)
            colors[part] = color;
    }

    /** Shows animation a; a sheet without animation data shows frame a. */
    public void setAnimation(int animation) {
        index = animation;
    }

    public void setFrame(int frame) {
        index = frame;
    }

    public void play(int animation, boolean loop) {
        animMode = loop ? 1 : 0;
        setAnimation(animation);
    }

    public void update() {
        update(GameCanvas.frameDelta);
    }

    /** Advances the animation; the sheets hold one frame per animation, so the frame stays. */
    public void update(int millis) {
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setFlag(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public void setState(int state) {
        this.value = state;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /** Reads a panel of a level (kind, position, offsets, data) and returns the offset after it. */
    public int readFrom(byte[] level, int offset) {
        // Layout: kind byte, 32-bit sheet id, two unsigned 16-bit coordinates, signed offset
        // bytes, flags byte, length byte and data, i.e. 13 header bytes. A panel at offset o with
        // 3 data bytes returns o + 16.
        kind = level[offset++];
        sheetId = GameCanvas.readInt(level, offset);
        x = GameCanvas.readUnsignedShort(level, offset + 4);
        y = GameCanvas.readUnsignedShort(level, offset + 6);
        offsetX = level[offset + 8];
        offsetY = level[offset + 9];
        flags = level[offset + 10] & 0xff;
        offset += 11;
        data = new byte[level[offset++] & 0xff];
        System.arraycopy(level, offset, data, 0, data.length);
        // Every panel read joins the world list.
        addToWorld();
        return offset + data.length;
    }

    public void draw(Graphics g) {
        drawFrame(g, index, x, y, (hasFlag(32) ? 1 : 0) + (hasFlag(64) ? 2 : 0));
    }

    /** Draws one frame centred on (x, y). */
    public void drawFrame(Graphics g, int frame, int x, int y, int flip) {
        if (frames == null)
            loadFrames();
        if (frames.length == 0)
            return;
        // The index wraps: frame -5 with 3 frames gives abs(-5) % 3 = 2.
        Image image = frames[Math.abs(frame) % frames.length];
        g.drawImage(image, x, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    public int stringWidth(String text) {
        return font().stringWidth(text);
    }

    public int offsetOf(String text, int start, int end) {
        return font().substringWidth(text, start, end - start);
    }

    public void drawString(Graphics g, String text, int x, int y, int style, int anchor) {
        drawSubstring(g, text, 0, text.length(), x, y, style, anchor);
    }

    /** Draws text with its baseline at y; anchor 1 centres it, 8 right-aligns it. */
    public void drawSubstring(Graphics g, String text, int start, int length, int x, int y, int style, int anchor) {
        drawLine(g, text, start, length, x, y, anchor, Graphics.BASELINE);
    }

    private void drawLine(Graphics g, String text, int start, int length, int x, int y, int anchor, int vertical) {
        g.setFont(font());
        // The caller's colour is restored afterwards.
        int color = g.getColor();
        g.setColor(fontColor < 0 ? 0 : fontColor);
        // Only the HCENTER and RIGHT bits of the anchor are read; centring wins if both are set.
        int h = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER
                : (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT;
        g.drawSubstring(text, start, length, x, y, vertical | h);
        g.setColor(color);
    }

    public int drawWrapped(Graphics g, String text, int x, int y, int width, int height, int lineHeight, int anchor) {
        drawWrapped(g, text, 0, text.length(), x, y, width, height, lineHeight, anchor);
        // Returns the number of lines drawn, not the offset of the next page.
        return lines;
    }

    /**
     * Set by the long form of drawWrapped and read by the short form.
     */
    private int lines;

    /**
     * Draws text from start to end, from the top at y, in lines of at most width pixels, '|'
     * starting a new line, until height is full. Returns the offset where the next page starts, or -1 when all of it fitted.
     * With 0x10000 in the anchor nothing is drawn, only measured.
     */
    public int drawWrapped(Graphics g, String text, int start, int end, int x, int y, int width, int height,
            int lineHeight, int anchor) {
        Font font = font();
        lines = 0;
        int pos = start;
        while (pos < end) {
            // The first line is always laid out, even when height is less than lineHeight, so each
            // page moves on. With lineHeight 12 and height 30, two lines fit, then the offset is
            // returned.
            if ((lines + 1) * lineHeight > height && lines > 0)
                return pos;
            int lineEnd = pos, lastSpace = -1;
            while (lineEnd < end && text.charAt(lineEnd) != '|') {
                // The width is measured including the next character, but the first character is
                // always taken, so one very wide character still moves on.
                if (font.substringWidth(text, pos, lineEnd + 1 - pos) > width && lineEnd > pos)
                    break;
                if (text.charAt(lineEnd) == ' ')
                    lastSpace = lineEnd;
                lineEnd++;
            }
            // When the width runs out the line breaks at the last space after its start; a word
            // wider than the line is cut where the width ends.
            if (lineEnd < end && text.charAt(lineEnd) != '|' && lastSpace > pos)
                lineEnd = lastSpace;
            if ((anchor & 0x10000) == 0)
                drawLine(g, text, pos, lineEnd - pos, x, y + lines * lineHeight, anchor, Graphics.TOP);
            lines++;
            // The '|' or space at the break is skipped, so the next line does not start with it.
            pos = lineEnd < end && (text.charAt(lineEnd) == '|' || text.charAt(lineEnd) == ' ') ? lineEnd + 1 : lineEnd;
        }
        return -1;
    }

    private static Font font() {
        // Every text method measures and draws with this same font.
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
