/*
 * Turns a text description of game data into binary resource files: three group files of
 * length-prefixed entries, plus one file per archive line. main reads the lines as a small state
 * machine. A header line stores the pending entry in a TreeMap by id and switches between table,
 * raw and archive modes. Each line in between becomes a string, a run of bytes, or one archive
 * file. After the last line the pending entry is stored too, then each group file is built from
 * its id range with varint length prefixes. The helpers bytes and varint encode numbers for both
 * the entries and the archive files.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Builds the game's resource files from src/main/data/resources.txt into the classes folder: the
 * groups "0", "1" and "2" (entries 0-50, 51-61, 62-80) that GameCanvas.loadResources reads, and the
 * Archive entries "archive/ID".
 *
 * In the data file a line "[ID table]" starts a table entry whose following lines are its strings,
 * and "[ID raw]" starts a raw entry whose following lines hold bytes: a number is one byte, "w:N" two
 * bytes and "i:N" four bytes (big-endian), "K*TOKEN" repeats a token, "text" gives its Latin-1 bytes.
 * A string that starts with "#" or "\\" is written with a "\\" before it.
 * Ids without an entry are empty. After "[archive]" each line is "image ID WIDTH HEIGHT" (a blank
 * PNG), "sound ID" (a short silent WAV), "group ID ID..." (a list of entry ids) or "data ID TOKEN..."
 * (raw bytes). "#" starts a comment line.
 */
public class MakeResources {
    /**
     * Group g holds the ids from GROUP_START[g] up to, but not including, GROUP_START[g + 1], so
     * the last value is one past the final id 80.
     */
    static final int[] GROUP_START = {0, 51, 62, 81};

    public static void main(String[] args) throws IOException {
        // args[0] is the data file and args[1] the output folder; the lines are read as UTF-8,
        // while the strings are later encoded as Latin-1.
        List<String> lines = Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8);
        File out = new File(args[1]);
        // The archive folder must exist before archiveLine writes into it; mkdirs also creates the
        // output folder itself.
        new File(out, "archive").mkdirs();
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        // An id of -1 means no entry is pending, both before the first header and after
        // "[archive]", so the stores at a header and at the end skip it.
        int id = -1;
        boolean table = false, archive = false;
        List<byte[]> strings = new ArrayList<>();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (String line : lines) {
            // Comment lines are skipped in every section, inside table entries too, which is why a
            // string that begins with "#" needs the escape.
            if (line.startsWith("#"))
                continue;
            // Only exact headers match, such as "[12 table]", "[7 raw]" or "[archive]"; any other
            // bracketed line is treated as data of the current section.
            if (line.matches("\\[(\\d+ (table|raw)|archive)\\]")) {
                // The previous entry must be stored before the header overwrites table, strings
                // and raw; a later header with the same id replaces the earlier entry in the map.
                if (id >= 0)
                    entries.put(id, entry(table, strings, raw));
                // "[12 raw]" gives head {"12", "raw"} and "[archive]" gives {"archive"}; head[1]
                // is read only when the section is not the archive.
                String[] head = line.substring(1, line.indexOf(']')).split(" ");
                archive = head[0].equals("archive");
                id = archive ? -1 : Integer.parseInt(head[0]);
                table = !archive && head[1].equals("table");
                // strings and raw are reused for every entry; entry() copies their bytes into a
                // new array, so clearing them here leaves stored entries intact.
                strings.clear();
                raw.reset();
            } else if (archive) {
                archiveLine(line.trim(), out);
            } else if (table) {
                // Only one leading backslash is removed, so "\\#x" becomes "#x"; a blank line in a
                // table becomes an empty string, unlike in raw and archive sections, where blanks
                // write nothing.
                strings.add((line.startsWith("\\") ? line.substring(1) : line).getBytes(StandardCharsets.ISO_8859_1));
            } else {
                bytes(line, raw);
            }
        }
        // The last entry has no header after it, so it is stored here.
        if (id >= 0)
            entries.put(id, entry(table, strings, raw));
        for (int group = 0; group < 3; group++) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (int n = GROUP_START[group]; n < GROUP_START[group + 1]; n++) {
                // An id with no entry becomes the single byte 1, the same as a raw entry with no
                // payload.
                byte[] entry = entries.getOrDefault(n, new byte[] {1});
                // Entries sit back to back, each preceded by its varint length and with no count
                // in front; group 0 is simply 51 such records.
                varint(entry.length, file);
                file.write(entry);
            }
            write(new File(out, String.valueOf(group)), file.toByteArray());
        }
    }

    /** The type byte and payload: 3 and a counted table of counted strings, or 1 and raw bytes. */
    static byte[] entry(boolean table, List<byte[]> strings, ByteArrayOutputStream raw) {
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        if (table) {
            entry.write(3);
            // The string count and each string length use the same varint encoding as the group
            // files.
            varint(strings.size(), entry);
            for (byte[] s : strings) {
                varint(s.length, entry);
                entry.write(s, 0, s.length);
            }
        } else {
            entry.write(1);
            entry.write(raw.toByteArray(), 0, raw.size());
        }
        return entry.toByteArray();
    }

    /**
     * Big-endian base 128: 7-bit groups from high to low, every byte but the last with bit 0x80
     * set. 300 stops the scan at shift 7 (300 >>> 7 is 2) and writes 0x82 0x2C. Zero writes the
     * single byte 0, and a negative value takes five bytes.
     */
    static void varint(int value, ByteArrayOutputStream out) {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0)
            shift -= 7;
        for (; shift > 0; shift -= 7)
            out.write(0x80 | ((value >>> shift) & 0x7f));
        out.write(value & 0x7f);
    }

    static void bytes(String line, ByteArrayOutputStream out) {
        // The lookahead splits only on whitespace that is followed by an even number of quote
        // characters, i.e. whitespace outside quoted text, so "\"two words\"" stays one token; a
        // quote cannot be escaped.
        for (String token : line.trim().split("\\s+(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            // A blank line trims to "" and splits into one empty token, which is skipped.
            if (token.isEmpty())
                continue;
            int times = 1;
            int star = token.indexOf('*');
            // A count applies only when the star is not the first character and the token is not
            // quoted: "3*w:1" writes 00 01 three times, and a quoted "a*b" keeps its star.
            if (star > 0 && !token.startsWith("\"")) {
                times = Integer.parseInt(token.substring(0, star));
                token = token.substring(star + 1);
            }
            for (int k = 0; k < times; k++) {
                if (token.startsWith("\"")) {
                    // The first and last characters are dropped as the quotes; the text between
                    // them is written as Latin-1 bytes.
                    byte[] text = token.substring(1, token.length() - 1).getBytes(StandardCharsets.ISO_8859_1);
                    out.write(text, 0, text.length);
                } else if (token.startsWith("w:")) {
                    int v = Integer.parseInt(token.substring(2));
                    // ByteArrayOutputStream.write keeps only the low 8 bits, so w:258 gives 01 02;
                    // plain numbers are cut the same way, e.g. "-1" and "255" both give FF.
                    out.write(v >> 8);
                    out.write(v);
                } else if (token.startsWith("i:")) {
                    int v = Integer.parseInt(token.substring(2));
                    // The i: value is written high byte first.
                    for (int s = 24; s >= 0; s -= 8)
                        out.write(v >> s);
                } else {
                    out.write(Integer.parseInt(token));
                }
            }
        }
    }

    /**
     * Each non-blank line writes one file named by its second field; group files get the prefix
     * "group", the name Archive.getGroup reads.
     */
    static void archiveLine(String line, File out) throws IOException {
        if (line.isEmpty())
            return;
        // Every kind needs an id field, and image needs a width and a height as well.
        String[] f = line.split("\\s+");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String name = f[1];
        switch (f[0]) {
        case "image":
            // A new TYPE_INT_ARGB image has all pixels zero, so the PNG is fully transparent at
            // the given size.
            ImageIO.write(new BufferedImage(Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    BufferedImage.TYPE_INT_ARGB), "png", data);
            break;
        case "sound":
            silentWav(data);
            break;
        case "group":
            name = "group" + f[1];
            for (int i = 2; i < f.length; i++)
                bytes("i:" + f[i], data);
            break;
        case "data":
            // Everything after the id field goes through bytes, so quoted text there keeps its
            // spaces.
            bytes(line.substring(line.indexOf(f[1]) + f[1].length()), data);
            break;
        default:
            // An unknown kind stops the build, with the whole line in the message.
            throw new IOException("unknown archive line: " + line);
        }
        write(new File(out, "archive/" + name), data.toByteArray());
    }

    /** A tenth of a second of silence: 8 kHz, 8-bit mono PCM. */
    static void silentWav(ByteArrayOutputStream out) {
        // 800 one-byte samples at 8000 Hz last 0.1 s.
        int samples = 800;
        bytes("\"RIFF\"", out);
        // The RIFF size counts what follows this field: 4 bytes "WAVE", 24 for the fmt chunk and 8
        // for the data header make 36, plus the samples.
        le(36 + samples, out);
        // The number 32 is a space byte, which completes the four-character chunk id "fmt ".
        bytes("\"WAVEfmt\" 32", out);
        le(16, out);
        // Little-endian shorts: format 1 (PCM), then 1 channel.
        out.write(1); out.write(0); out.write(1); out.write(0);
        le(8000, out);
        // Byte rate = 8000 samples × 1 channel × 1 byte.
        le(8000, out);
        // Block align 1, then 8 bits per sample.
        out.write(1); out.write(0); out.write(8); out.write(0);
        bytes("\"data\"", out);
        le(samples, out);
        // 8-bit PCM samples are unsigned, so 128 is the midpoint, i.e. silence.
        for (int i = 0; i < samples; i++)
            out.write(128);
    }

    /**
     * Low byte first, the WAV byte order, unlike the big-endian bytes tokens.
     */
    static void le(int v, ByteArrayOutputStream out) {
        for (int s = 0; s < 32; s += 8)
            out.write(v >> s);
    }

    /**
     * An existing file is overwritten; the parent folder must already exist.
     */
    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(data);
        }
    }
}
