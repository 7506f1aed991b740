/**
 * The data of a figure part from the Archive: the RGB palette of the part (u8 length, bytes) and the
 * sheet ids of its shades (u8 count, 32-bit ids).
 */
public class PartData {
    public byte[] palette;
    public int[] ids;
    private byte[] bytes;

    /**
     * Only the bytes are fetched here; unpack must run before palette or ids are read.
     */
    public static PartData load(int id) {
        PartData part = new PartData();
        Archive entry = Archive.open(id);
        entry.load();
        part.bytes = entry.data;
        return part;
    }

    public void unpack() {
        // With a palette of 6 bytes, the count is at offset 7 and the first id at offset 8.
        palette = new byte[bytes[0] & 0xff];
        System.arraycopy(bytes, 1, palette, 0, palette.length);
        int at = 1 + palette.length;
        ids = new int[bytes[at++] & 0xff];
        for (int i = 0; i < ids.length; i++, at += 4)
            ids[i] = GameCanvas.readInt(bytes, at);
    }
}
