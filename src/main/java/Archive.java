/*
 * Loads resource bytes by id from the application's classpath and keeps one Archive object per id,
 * so opening an id twice returns the same object. open only registers the id; load reads the bytes
 * on first use. releaseAll drops the bytes but keeps the objects, so the next load reads them
 * again. getGroup skips the cache and parses a list of 32-bit ids. read returns null both for a
 * missing resource and for a failed read, so callers test data for null.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * An entry of the game's archive: the images, sprite sheets and sounds that the game opens by id.
 * Each entry is the resource "/archive/ID" of the suite; a group lists the ids of its entries as
 * 32-bit numbers in the resource "/archive/groupID".
 */
public class Archive {
    /**
     * The search is linear; the array doubles when full.
     */
    private static Archive[] opened = new Archive[64];
    private static int openedCount;

    public final int id;
    public byte[] data;
    public int[] entryIds;

    private Archive(int id) {
        this.id = id;
    }

    /** Returns the entry with this id; its bytes are read by load(). */
    public static Archive open(int id) {
        for (int i = 0; i < openedCount; i++)
            if (opened[i].id == id)
                return opened[i];
        if (openedCount == opened.length) {
            Archive[] grown = new Archive[openedCount * 2];
            System.arraycopy(opened, 0, grown, 0, openedCount);
            opened = grown;
        }
        return opened[openedCount++] = new Archive(id);
    }

    /** Returns the group with this id, its entry ids read into entryIds. */
    public static Archive getGroup(int id) {
        Archive group = new Archive(id);
        byte[] list = read("/archive/group" + id);
        // Trailing bytes beyond a multiple of four are ignored, and a missing list gives an empty
        // group.
        group.entryIds = new int[list == null ? 0 : list.length / 4];
        for (int i = 0; i < group.entryIds.length; i++)
            group.entryIds[i] = GameCanvas.readInt(list, i * 4);
        return group;
    }

    /** Drops the bytes of every opened entry; they are read again on the next load(). */
    public static void releaseAll() {
        for (int i = 0; i < openedCount; i++)
            opened[i].data = null;
    }

    public void load() {
        if (data == null)
            data = read("/archive/" + id);
    }

    private static byte[] read(String name) {
        InputStream in = Archive.class.getResourceAsStream(name);
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // Reading stops when read returns -1 or 0.
            for (int n; (n = in.read(chunk)) > 0;)
                out.write(chunk, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // A failed read is treated like a missing resource.
            return null;
        }
    }
}
